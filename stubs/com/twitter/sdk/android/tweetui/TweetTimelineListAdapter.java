// Stand-in for Twitter Kit's TweetTimelineListAdapter: loads a timeline and shows each tweet as a text row.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

public class TweetTimelineListAdapter extends BaseAdapter {
	private final Context context;
	private final List<Tweet> tweets = new ArrayList<Tweet>();

	TweetTimelineListAdapter(Context context, SearchTimeline timeline) {
		this.context = context;
		timeline.next(null, new Callback<TimelineResult<Tweet>>() {
			@Override
			public void success(Result<TimelineResult<Tweet>> result) {
				tweets.clear();
				tweets.addAll(result.data.items);
				notifyDataSetChanged();
			}

			@Override
			public void failure(TwitterException exception) {
			}
		});
	}

	@Override
	public int getCount() {
		return tweets.size();
	}

	@Override
	public Tweet getItem(int position) {
		return tweets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return tweets.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each row is a plain TextView of name, @screen name and text, where Twitter Kit's adapter
		// shows each tweet in a tweet view.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		Tweet tweet = tweets.get(position);
		row.setText(tweet.name + " @" + tweet.screenName + ": " + tweet.text);
		return row;
	}

	public static class Builder {
		private final Context context;
		private SearchTimeline timeline;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTimeline(SearchTimeline timeline) {
			this.timeline = timeline;
			return this;
		}

		public TweetTimelineListAdapter build() {
			return new TweetTimelineListAdapter(context, timeline);
		}
	}
}
