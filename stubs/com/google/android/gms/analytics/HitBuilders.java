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

		/** build() */
		public Map<String, String> a() {
			return build();
		}
	}

	public static class ScreenViewBuilder extends HitBuilder {
		public ScreenViewBuilder() {
			map.put("&t", "screenview");
		}
	}

	/** AppViewBuilder: the same screen view hit. */
	public static class a_2 extends ScreenViewBuilder {
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			map.put("&t", "event");
		}

		/** setCategory */
		public EventBuilder a(String category) {
			map.put("&ec", category);
			return this;
		}

		/** setAction */
		public EventBuilder b(String action) {
			map.put("&ea", action);
			return this;
		}

		/** setLabel */
		public EventBuilder c(String label) {
			map.put("&el", label);
			return this;
		}
	}

	public static class b_2 extends EventBuilder {
	}
}
