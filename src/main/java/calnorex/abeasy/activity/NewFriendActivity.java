/*
 * Shows NewFriendsFragment, created new in createFragment, in the base activity's single container
 * without a toolbar.
 */
package calnorex.abeasy.activity;

import android.support.v4.app.Fragment;

import calnorex.abeasy.activity.base.SingleFragmentNoToolbarActivity;
import calnorex.abeasy.fragment.NewFriendsFragment;

public class NewFriendActivity extends SingleFragmentNoToolbarActivity {

    @Override
    protected Fragment createFragment() {
        return NewFriendsFragment.newInstance();
    }
}
