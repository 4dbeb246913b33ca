// Stand-in for the support RenderScript blur: the renderer cannot be had here; forEach gives the
// output the input's pixels unblurred.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

	Allocation input;

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		return new ScriptIntrinsicBlur();
	}

	/**
	 * The radius is ignored with no range check, whereas RenderScript throws for one not above 0
	 * or above 25.
	 */
	public void setRadius(float radius) {
	}

	public void setInput(Allocation a) {
		input = a;
	}

	public void forEach(Allocation out) {
		out.bitmap = input.bitmap;
	}
}
