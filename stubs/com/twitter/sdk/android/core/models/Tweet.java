// Stand-in for Twitter Kit's Tweet model: the fields the web API replacement returns for a tweet.
package com.twitter.sdk.android.core.models;

public class Tweet {
	public final long id;
	public final String text;
	public final String name;
	public final String screenName;
	public final String createdAt;

	public Tweet(long id, String text, String name, String screenName, String createdAt) {
		this.id = id;
		this.text = text;
		this.name = name;
		this.screenName = screenName;
		this.createdAt = createdAt;
	}
}
