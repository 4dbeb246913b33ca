// Stand-in for the support RenderScript Allocation: the renderer cannot be had here; it holds the
// bitmap it was made from (or, for an output, the one the script gave it) and copies its pixels out.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

	public static final int USAGE_SCRIPT = 1;

	public enum MipmapControl { MIPMAP_NONE }

	Bitmap bitmap;

	public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
		Allocation a = new Allocation();
		a.bitmap = b;
		return a;
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
		return createFromBitmap(rs, b);
	}

	/**
	 * Unlike RenderScript, allocates nothing and ignores the type; the output holds no bitmap
	 * until the blur's forEach hands it the input's.
	 */
	public static Allocation createTyped(RenderScript rs, Type type) {
		return new Allocation();
	}

	public Type getType() {
		return new Type();
	}

	public void copyTo(Bitmap b) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		b.setPixels(px, 0, w, 0, 0, w, h);
	}
}
