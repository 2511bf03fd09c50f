package calnorex.abeasy.activity;

import android.support.v4.app.Fragment;

import calnorex.abeasy.activity.base.SingleFragmentNoToolbarActivity;
import calnorex.abeasy.fragment.FriendUserInfoFragment;

public class FriendUserInfoActivity extends SingleFragmentNoToolbarActivity {

    /**
     * The fragment reads the user id from its arguments, so the "ToFriendInfo" extra is copied
     * there.
     */
    @Override
    protected Fragment createFragment() {
        FriendUserInfoFragment fragment = FriendUserInfoFragment.newInstance();
        fragment.getArguments().putString("ToFriendInfo", getIntent().getStringExtra("ToFriendInfo"));
        return fragment;
    }
}
