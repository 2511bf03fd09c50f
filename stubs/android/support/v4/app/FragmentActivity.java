// Stand-in for the Android Support Library (not served by any reachable registry): FragmentActivity; its support
// manager wraps the framework fragment manager, which the Activity itself drives.
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity extends Activity {
    private FragmentManager mSupportManager;

    public FragmentManager getSupportFragmentManager() {
        if (mSupportManager == null) {
            mSupportManager = new FragmentManager(getFragmentManager());
        }
        return mSupportManager;
    }

    /** Back pops the fragment back stack first, as the support FragmentActivity does. */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().isStateSaved() || !getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    /** Fragments are recreated by the app itself, so their framework state is not kept. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.remove("android:fragments");
    }
}
