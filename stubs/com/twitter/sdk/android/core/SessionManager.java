// Stand-in for Twitter Kit's session manager: keeps the active session in the app's preferences.
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds one session only; Twitter Kit's manager also keeps sessions by user id.
 */
public class SessionManager {
	private final SharedPreferences prefs;

	public SessionManager(Context context) {
		prefs = context.getSharedPreferences("twittersdk_session", Context.MODE_PRIVATE);
	}

	public TwitterSession getActiveSession() {
		if (!prefs.contains("user_id")) return null;
		return new TwitterSession(new TwitterAuthToken(prefs.getString("token", null), prefs.getString("secret", null)),
				prefs.getLong("user_id", 0), prefs.getString("user_name", null));
	}

	public void setActiveSession(TwitterSession session) {
		prefs.edit().putLong("user_id", session.getId()).putString("user_name", session.userName)
				.putString("token", session.getAuthToken().token).putString("secret", session.getAuthToken().secret).apply();
	}

	public void clearActiveSession() {
		prefs.edit().clear().apply();
	}
}
