/*
 * Base for chat screens: subclasses supply initView and setUpView, and the base caches the input
 * method service once the activity exists and uses it to hide the soft keyboard. hideSoftKeyboard
 * depends on that cache, so it can only run after onActivityCreated.
 */
package calnorex.abeasy.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public abstract class BaseChatFragment extends Fragment{
    protected static final String TAG = "BaseChatFragment";
    protected InputMethodManager inputMethodManager;
    protected Bundle fragmentArgs;
    protected int chatType;
    protected String toChatUsername;

    protected static final int REQUEST_CODE_MAP = 1;
    protected static final int REQUEST_CODE_CAMERA = 2;
    protected static final int REQUEST_CODE_LOCAL = 3;

    protected abstract void initView();
    protected abstract void setUpView();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    protected void hideSoftKeyboard() {
        // Does nothing when the window already starts with the keyboard hidden, or when no view
        // has focus to give a window token.
        if(getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if(getActivity().getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
