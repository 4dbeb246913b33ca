// Stand-in for the support RenderScript Element: the renderer cannot be had here; a marker only.
package android.support.v8.renderscript;

public class Element {

	public static Element U8_4(RenderScript rs) {
		return new Element();
	}
}
