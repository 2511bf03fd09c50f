// Stand-in for the Android Support Library (not served by any reachable registry): AppCompatActivity; the support
// action bar is the framework's Toolbar action bar (the theme has no window action bar).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        // Each call wraps the bar in a new ActionBar, unlike AppCompat, which returns the same
        // instance.
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }
}
