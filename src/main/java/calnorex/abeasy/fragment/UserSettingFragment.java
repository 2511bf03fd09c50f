/*
 * Base for settings fragments that lets them open a drawer from its end side and pop the
 * activity's back stack.
 */
package calnorex.abeasy.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

public abstract class UserSettingFragment extends Fragment {

    public void showDrawLayout(DrawerLayout mDrawerLayout) {
        mDrawerLayout.openDrawer(Gravity.END);
    }

    public void Back() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
