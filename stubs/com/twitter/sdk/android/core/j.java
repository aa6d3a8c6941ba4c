// Stand-in for Twitter Kit's Session (under the name the app's code uses): an auth token and a user id.
package com.twitter.sdk.android.core;

public class j<T> {
	/** authToken */
	public final T a;
	public final long id;

	public j(T authToken, long id) {
		this.a = authToken;
		this.id = id;
	}
}
