// Stand-in for Twitter Kit's TwitterSession: a signed-in user.
package com.twitter.sdk.android.core;

public class TwitterSession extends Session<TwitterAuthToken> {
	public final String userName;

	public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
		super(authToken, userId);
		this.userName = userName;
	}
}
