/*
 * A frame that inflates an empty-data layout (an image above a text) into itself and starts
 * hidden; static methods then change that image, text and the inner view's visibility. The view
 * references are static, so every construction overwrites them. The static methods therefore act
 * only on the most recently built instance, and they throw NullPointerException if no instance has
 * been built yet.
 */
package calnorex.abeasy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import calnorex.abeasy.R;

/**
 * 自定义的空数据加载显示页面
 */
public class CommonNodataView extends FrameLayout {
    private Context context;
    private static View view;
    private static ImageView custom_nodata_img;
    private static TextView custom_nodata_tv;

    public CommonNodataView(Context context) {
        this(context, null);
    }

    public CommonNodataView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonNodataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {//加载初始布局
        view = LayoutInflater.from(context).inflate(R.layout.custom_nodata, null);
        addView(view);
        custom_nodata_img= (ImageView) view.findViewById(R.id.custom_nodata_img);
        custom_nodata_tv= (TextView) view.findViewById(R.id.custom_nodata_tv);
        // This hides the frame itself, while InVisitableCommonNoDataView hides the inflated child,
        // so the two states are separate.
        this.setVisibility(GONE);
    }

    /**
     * Only swaps the image resource and the message; the visibility of both the frame and the
     * child stays as it was.
     */
    public static void VisitableCommonNoDataView(Context context,int imgId,String msg){
        custom_nodata_img.setImageResource(imgId);
        custom_nodata_tv.setText(msg);
    }

    public static void InVisitableCommonNoDataView(){
        view.setVisibility(GONE);
    }
}
