// Stand-in for Twitter Kit's Twitter kit: started by Fabric with the app's auth config.
package com.twitter.sdk.android;

import android.content.Context;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

public class Twitter extends Fabric.Kit {
	private static Twitter instance;
	final TwitterAuthConfig authConfig;
	Context context;
	SessionManager sessionManager;

	public Twitter(TwitterAuthConfig authConfig) {
		this.authConfig = authConfig;
	}

	@Override
	protected void onStart(Context context) {
		this.context = context;
		this.sessionManager = new SessionManager(context);
		instance = this;
	}

	/**
	 * Null before onStart here, unlike Twitter Kit, which throws IllegalStateException then.
	 */
	public static Twitter getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public static SessionManager getSessionManager() {
		return instance.sessionManager;
	}

	public static void logOut() {
		getSessionManager().clearActiveSession();
	}
}
