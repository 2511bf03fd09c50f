/*
 * Keeps one shared progress dialog in a static field. create builds and configures a new dialog
 * and stores it there. showProgress shows that dialog if one exists and is hidden. closeProgress
 * dismisses a showing dialog and clears the field, so create must be called again before the next
 * showProgress has any effect.
 */
package calnorex.abeasy.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import calnorex.abeasy.R;

public class CircleProgressBar extends Dialog {

    /**
     * Replaced on every create; null before the first create and after closeProgress has dismissed
     * a showing dialog.
     */
    private static CircleProgressBar sCircleProgressBar;

    private CircleProgressBar(Context context) {
        super(context);
        // The window background is made transparent so only what the global_progress layout draws
        // is seen.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }

    private CircleProgressBar(Context context, int theme) {
        super(context, theme);
    }

    private CircleProgressBar(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {

        super(context, cancelable, cancelListener);
    }


    public static CircleProgressBar create(Context context, boolean isCancelAble) {

        sCircleProgressBar = new CircleProgressBar(context);

        sCircleProgressBar.setCancelable(isCancelAble);

        sCircleProgressBar.setCanceledOnTouchOutside(isCancelAble);
        // The title is removed before setContentView, because Android requires window features to
        // be requested before content is added.
        sCircleProgressBar.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sCircleProgressBar.setContentView(R.layout.global_progress);

        return sCircleProgressBar;
    }


    public static void showProgress() {
        if (null != sCircleProgressBar && !sCircleProgressBar.isShowing()) {
            sCircleProgressBar.show();
        }
    }

    public static void closeProgress() {
        if (null != sCircleProgressBar && sCircleProgressBar.isShowing()) {
            sCircleProgressBar.dismiss();
            sCircleProgressBar = null;
        }
    }
}
