/*
 * Fills the whole screen with a gray background and draws a white outlined circle centred on the
 * screen. Screen width and height are read once at construction and used for both measuring and
 * drawing. A runnable advances a rotation angle and asks for a redraw on a fixed 20 ms beat.
 */
package calnorex.abeasy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import calnorex.abeasy.R;

public class MyRadarView extends FrameLayout {

    private Paint mPaintNormal;
    private Paint mPaintCircle;
    private Handler handler = new Handler();
    private int start;
    private Matrix matrix;
    private int w;
    private int h;

    public MyRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        // Setting a background also clears FrameLayout's default skip-draw state, so onDraw below
        // is actually called.
        setBackgroundResource(R.color.title_gray_below);
        w = context.getResources().getDisplayMetrics().widthPixels;
        h = context.getResources().getDisplayMetrics().heightPixels;
    }

    private void initPaint() {
        mPaintNormal = new Paint();
        mPaintNormal.setColor(Color.parseColor("#ffffff"));
        mPaintNormal.setStrokeWidth(3);
        mPaintNormal.setAntiAlias(true);
        mPaintNormal.setStyle(Paint.Style.STROKE);
        mPaintCircle = new Paint();
        mPaintCircle.setColor(0x9D00FF00);
        mPaintCircle.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored; the view always asks for the full screen size
        // captured in the constructor.
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw( Canvas canvas) {
        // Radius is 7/20 of the screen width. For example, on a screen 1080 px wide the radius is
        // 378 px and the centre is (540, h/2).
        canvas.drawCircle(w/2, h/2, w*7/20, mPaintNormal);
        super.onDraw(canvas);
    }

    /**
     * Each run adds 2 degrees, builds a rotation about the screen centre, invalidates the view and
     * reposts itself 20 ms later. That is 180 runs, or about 3.6 s, per full turn.
     */
    private Runnable r = new Runnable() {
        @Override
        public void run() {
            start+=2;
            matrix= new Matrix();
            matrix.postRotate(start,w/2,h/2);
            MyRadarView.this.invalidate();
            handler.postDelayed(r,20);
        }
    };
}
