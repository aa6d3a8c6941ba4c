// Stand-in for Google Analytics v4's HitBuilders: builds the hit maps the app asks for (&t, &ec, &ea, &el).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class HitBuilder {
		protected final Map<String, String> map = new HashMap<String, String>();

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder {
		public ScreenViewBuilder() {
			map.put("&t", "screenview");
		}
	}

	/** The older name of the screen view hit. */
	public static class AppViewBuilder extends ScreenViewBuilder {
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			map.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			map.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			map.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			map.put("&el", label);
			return this;
		}
	}
}
