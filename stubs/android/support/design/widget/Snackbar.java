// Stand-in for the Android Support Library (not served by any reachable registry): Snackbar; a message bar at the
// bottom of the window content (or of the outermost FrameLayout above the view), removed after its duration.
package android.support.design.widget;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final TextView mAction;
    private final int mDuration;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;
        int padding = (int) (14 * parent.getResources().getDisplayMetrics().density);
        mView = new LinearLayout(parent.getContext());
        mView.setBackgroundColor(0xFF323232);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        TextView message = new TextView(parent.getContext());
        message.setText(text);
        message.setTextColor(Color.WHITE);
        message.setPadding(padding, padding, padding, padding);
        mView.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mAction = new TextView(parent.getContext());
        mAction.setPadding(padding, padding, padding, padding);
        mAction.setVisibility(View.GONE);
        mView.addView(mAction);
    }

    /**
     * Only FrameLayouts count as a parent here, the content view first and otherwise the outermost
     * one. The support Snackbar also stops at a CoordinatorLayout.
     */
    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = null;
        while (view != null) {
            if (view instanceof FrameLayout) {
                parent = (ViewGroup) view;
                if (view.getId() == android.R.id.content) {
                    break;
                }
            }
            ViewParent viewParent = view.getParent();
            view = viewParent instanceof View ? (View) viewParent : null;
        }
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar(parent, text, duration);
    }

    /**
     * The action is always shown and the listener always called. The support Snackbar hides the
     * action when the text is empty or the listener is null.
     */
    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        mAction.setText(text);
        mAction.setVisibility(View.VISIBLE);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        return this;
    }

    public Snackbar setActionTextColor(int color) {
        mAction.setTextColor(color);
        return this;
    }

    public void show() {
        // Each call adds another bar at once, with no animation. The support Snackbar queues bars
        // so only one shows at a time.
        mParent.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Any duration other than the two named ones lasts 2750 ms here, where the support
        // Snackbar treats a positive value as milliseconds.
        if (mDuration != LENGTH_INDEFINITE) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, mDuration == LENGTH_SHORT ? 1500 : 2750);
        }
    }

    private void dismiss() {
        mParent.removeView(mView);
    }
}
