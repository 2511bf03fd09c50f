// Stand-in for the Android Support Library (not served by any reachable registry): NavigationView; shows the
// header (app:headerLayout) above one row per visible item of its menu (app:menu).
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

public class NavigationView extends FrameLayout {
    private final LinearLayout mList;
    private final View mHeader;
    private Menu mMenu;
    private OnNavigationItemSelectedListener mListener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int headerLayout = 0;
        int menu = 0;
        // A null attrs throws here, but the support constructor accepts null. Only these two
        // attributes are read.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("headerLayout".equals(attrs.getAttributeName(i))) {
                headerLayout = attrs.getAttributeResourceValue(i, 0);
            } else if ("menu".equals(attrs.getAttributeName(i))) {
                menu = attrs.getAttributeResourceValue(i, 0);
            }
        }
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(mList);
        addView(scroll);
        mHeader = headerLayout == 0 ? null : LayoutInflater.from(context).inflate(headerLayout, mList, false);
        if (mHeader != null) {
            mList.addView(mHeader);
        }
        mMenu = new MenuBuilder(context) {
            @Override
            public void onItemsChanged(boolean structureChanged) {
                super.onItemsChanged(structureChanged);
                showItems();
            }
        };
        if (menu != 0) {
            new MenuInflater(context).inflate(menu, mMenu);
        }
        showItems();
    }

    /**
     * Whatever the index, this returns the one header from app:headerLayout, or null if there is
     * none. The support NavigationView returns the header at that index.
     */
    public View getHeaderView(int index) {
        return mHeader;
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }

    /** Rebuilds the rows below the header from the menu; runs whenever an item changes. */
    private void showItems() {
        if (mMenu == null) {
            return;
        }
        int first = mHeader == null ? 0 : 1;
        mList.removeViews(first, mList.getChildCount() - first);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < mMenu.size(); i++) {
            final MenuItem item = mMenu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding((int) (32 * density));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight((int) (48 * density));
            row.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener's result is dropped, so no item is ever shown as selected. In
                    // the support NavigationView, a true result selects the item.
                    if (mListener != null) {
                        mListener.onNavigationItemSelected(item);
                    }
                }
            });
            mList.addView(row);
        }
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
