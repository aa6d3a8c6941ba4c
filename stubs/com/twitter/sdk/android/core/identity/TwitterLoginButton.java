// Stand-in for Twitter Kit's TwitterLoginButton: a click signs a local user in and completes the callback.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button implements View.OnClickListener {
	private Callback<TwitterSession> callback;

	public TwitterLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Twitter");
		setOnClickListener(this);
	}

	public void setCallback(Callback<TwitterSession> callback) {
		this.callback = callback;
	}

	/** No sign-in activity runs here: the local user is signed in at once. */
	@Override
	public void onClick(View v) {
		TwitterSession session = new TwitterSession(new TwitterAuthToken("local-token", "local-secret"), 1L, "local_user");
		Twitter.getSessionManager().setActiveSession(session);
		if (callback != null) {
			callback.success(new Result<TwitterSession>(session));
		}
	}

	/** Sign-in completes on click, so no sign-in activity result ever arrives to be handled. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
