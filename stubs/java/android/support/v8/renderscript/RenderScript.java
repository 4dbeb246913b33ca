// Stand-in for the support RenderScript context: the renderer cannot be had here; it does nothing.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

	public static RenderScript create(Context context) {
		return new RenderScript();
	}

	public void destroy() {
	}
}
