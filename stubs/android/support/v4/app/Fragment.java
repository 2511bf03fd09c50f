// Stand-in for the Android Support Library (not served by any reachable registry): the support Fragment, riding on a
// framework android.app.Fragment (Impl) whose manager runs the lifecycle, back stack, child managers and results.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    final Impl mImpl = new Impl();
    private FragmentManager mChildManager;

    public Fragment() {
        mImpl.mFragment = this;
    }

    static Fragment of(android.app.Fragment fragment) {
        return fragment instanceof Impl ? ((Impl) fragment).mFragment : null;
    }

    public FragmentActivity getActivity() {
        return (FragmentActivity) mImpl.getActivity();
    }

    public Context getContext() {
        return mImpl.getContext();
    }

    public Resources getResources() {
        return mImpl.getResources();
    }

    public String getString(int resId) {
        return mImpl.getString(resId);
    }

    public View getView() {
        return mImpl.getView();
    }

    public Bundle getArguments() {
        return mImpl.getArguments();
    }

    public void setArguments(Bundle args) {
        mImpl.setArguments(args);
    }

    public FragmentManager getChildFragmentManager() {
        if (mChildManager == null) {
            mChildManager = new FragmentManager(mImpl.getChildFragmentManager());
        }
        return mChildManager;
    }

    public Fragment getParentFragment() {
        return of(mImpl.getParentFragment());
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        mImpl.setHasOptionsMenu(hasMenu);
    }

    public void startActivity(Intent intent) {
        mImpl.startActivity(intent);
    }

    /**
     * The code goes straight to the framework fragment. Codes beyond the lower 16 bits are not
     * rejected here, as the support Fragment does with IllegalArgumentException.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        mImpl.startActivityForResult(intent, requestCode);
    }

    public void onAttach(Context context) {
        onAttach((Activity) getActivity());
    }

    public void onAttach(Activity activity) {
    }

    /**
     * Never called, because Impl does not forward onInflate. The support library calls it for
     * fragments inflated from a layout's fragment tag.
     */
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /** The framework fragment the manager holds; it hands every callback on to its support fragment. */
    public static class Impl extends android.app.Fragment {
        Fragment mFragment;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mFragment.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mFragment.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return mFragment.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            mFragment.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            mFragment.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            mFragment.onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
            mFragment.onStop();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mFragment.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mFragment.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mFragment.onDetach();
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
            mFragment.onLowMemory();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            mFragment.onSaveInstanceState(outState);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            mFragment.onCreateOptionsMenu(menu, inflater);
        }
    }
}
