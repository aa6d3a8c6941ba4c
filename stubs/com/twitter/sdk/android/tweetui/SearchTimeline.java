// Stand-in for Twitter Kit's SearchTimeline: asks the web API replacement for the tweets matching its query.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** GET <web_api_url>search_tweets.php?q=<query>, answered with {"tweets":[{"id","text","name","screen_name","created_at"}]}. */
public class SearchTimeline {
	public final String query;

	SearchTimeline(String query) {
		this.query = query;
	}

	/** The first (and only) page of matching tweets. */
	public void next(Long minPosition, final Callback<TimelineResult<Tweet>> callback) {
		// The minPosition argument is ignored and every call returns the whole result list from
		// search_tweets.php under web_api_url, unlike Twitter Kit, which pages results from the
		// Twitter search API.
		final Context context = Twitter.getInstance().getContext();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String base = context.getString(context.getResources().getIdentifier("web_api_url", "string", context.getPackageName()));
					final List<Tweet> tweets = load(base + "search_tweets.php?q=" + URLEncoder.encode(query, "UTF-8"));
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.success(new Result<TimelineResult<Tweet>>(new TimelineResult<Tweet>(tweets)));
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.failure(new TwitterException(String.valueOf(e.getMessage())));
						}
					});
				}
			}
		}).start();
	}

	private static List<Tweet> load(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new TwitterException("search_tweets.php answered HTTP " + connection.getResponseCode());
			}
			List<Tweet> tweets = new ArrayList<Tweet>();
			InputStream in = connection.getInputStream();
			for (JsonNode t : new ObjectMapper().readTree(in).path("tweets")) {
				tweets.add(new Tweet(t.path("id").asLong(), t.path("text").asText(), t.path("name").asText(),
						t.path("screen_name").asText(), t.path("created_at").asText()));
			}
			return tweets;
		} finally {
			connection.disconnect();
		}
	}

	public static class Builder {
		private String query;

		public Builder query(String query) {
			this.query = query;
			return this;
		}

		public SearchTimeline build() {
			if (query == null) {
				throw new IllegalStateException("query must not be null");
			}
			return new SearchTimeline(query);
		}
	}
}
