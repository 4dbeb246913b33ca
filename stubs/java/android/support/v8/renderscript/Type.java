// Stand-in for the support RenderScript Type: the renderer cannot be had here; a marker only.
package android.support.v8.renderscript;

public class Type {
}
