/*
 * Shows the account-and-security screen: a toolbar with an up arrow and two rows that open the
 * change-mobile and reset-password screens. Each row replaces the shared fragmentContainer and
 * adds a back-stack entry named after this class, so Back, or the pop that UpdateMobileFragment
 * does after a successful change, returns here.
 */
package calnorex.abeasy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;

public class UserAccountSafeFragment extends Fragment{

    private RelativeLayout safe_password;
    private RelativeLayout safe_password_mobile;

    /**
     * 使用工厂方法得到新的实例，方便向内部传递参数
     */
    public static UserAccountSafeFragment newInstance() {
        // No argument bundle is set, so getArguments returns null for this fragment.
        return new UserAccountSafeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.userinfo_safe_password, container, false);

        // The fragment's own toolbar becomes the action bar; the host must be MainActivity, or
        // these casts throw.
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle("账号设置与安全");
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        safe_password_mobile= (RelativeLayout) v.findViewById(R.id.safe_password_mobile);
        safe_password_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing rather than adding removes this view while the child is shown; the tag
                // is the child's class name, so it can be found with findFragmentByTag.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, UpdateMobileFragment.newInstance(), UpdateMobileFragment.class.getSimpleName())
                        .addToBackStack(UserAccountSafeFragment.class.getSimpleName())
                        .commit();
            }
        });

        safe_password= (RelativeLayout) v.findViewById(R.id.safe_password);
        safe_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the mobile row, opening ResetPasswordFragment with its class
                // name as tag.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer, ResetPasswordFragment.newInstance(), ResetPasswordFragment.class.getSimpleName())
                        .addToBackStack(UserAccountSafeFragment.class.getSimpleName())
                        .commit();
            }
        });

        return v;
    }
}
