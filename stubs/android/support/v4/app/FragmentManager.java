// Stand-in for the Android Support Library (not served by any reachable registry): FragmentManager over the
// framework android.app.FragmentManager.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = 1;

    private final android.app.FragmentManager mManager;

    FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }

    public Fragment findFragmentById(int id) {
        return Fragment.of(mManager.findFragmentById(id));
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.of(mManager.findFragmentByTag(tag));
    }

    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (android.app.Fragment fragment : mManager.getFragments()) {
            Fragment support = Fragment.of(fragment);
            if (support != null) {
                fragments.add(support);
            }
        }
        return fragments;
    }

    public void popBackStack() {
        mManager.popBackStack();
    }

    public void popBackStack(String name, int flags) {
        mManager.popBackStack(name, flags);
    }
}
