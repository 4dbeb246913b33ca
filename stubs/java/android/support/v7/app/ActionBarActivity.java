// Stand-in for the support library's ActionBarActivity: the served appcompat versions put their
// own action bar in place of the platform one, so getActionBar() would give null. A plain Activity.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
