// Stand-in for Fabric (io.fabric.sdk.android.Fabric, under the name the app's code uses):
// it starts the kits it is given.
package b.a.a.a;

import android.content.Context;

public class c_2 {
	/** Fabric.with(context, kits...) */
	public static void a(Context context, Kit... kits) {
		for (Kit kit : kits) {
			kit.onStart(context);
		}
	}

	/** A kit that Fabric starts. */
	public abstract static class Kit {
		protected abstract void onStart(Context context);
	}
}
