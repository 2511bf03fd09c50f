// Stand-in for the Android Support Library (not served by any reachable registry): DrawerLayout as a FrameLayout
// whose children with a horizontal layout_gravity are drawers, shown on open and hidden on close.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The back key is not handled, so an open drawer stays open. The support DrawerLayout closes it on
 * back.
 */
public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int STATE_IDLE = 0;

    private final List<DrawerListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private final int mEdgeSize;
    private int mLockMode;
    private float mDownX;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mEdgeSize = (int) (20 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (drawerSide(getChildAt(i)) != 0) {
                getChildAt(i).setVisibility(INVISIBLE);
            }
        }
    }

    public void addDrawerListener(DrawerListener listener) {
        mListeners.add(listener);
    }

    /**
     * A gravity with no matching drawer does nothing here, while the support DrawerLayout throws
     * IllegalArgumentException.
     */
    public void openDrawer(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View drawer = getChildAt(i);
            if (drawerSide(drawer) == side && drawer.getVisibility() != VISIBLE) {
                drawer.setVisibility(VISIBLE);
                for (DrawerListener listener : new ArrayList<>(mListeners)) {
                    // Drawers appear and vanish at once, so listeners see only offsets 1 and 0 and
                    // STATE_IDLE. They never get the dragging or settling steps the support
                    // DrawerLayout reports.
                    listener.onDrawerSlide(drawer, 1f);
                    listener.onDrawerOpened(drawer);
                    listener.onDrawerStateChanged(STATE_IDLE);
                }
            }
        }
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View drawer = getChildAt(i);
            if (drawerSide(drawer) != 0 && drawer.getVisibility() == VISIBLE) {
                drawer.setVisibility(INVISIBLE);
                for (DrawerListener listener : new ArrayList<>(mListeners)) {
                    listener.onDrawerSlide(drawer, 0f);
                    listener.onDrawerClosed(drawer);
                    listener.onDrawerStateChanged(STATE_IDLE);
                }
            }
        }
    }

    /** LOCK_MODE_LOCKED_CLOSED closes the drawers and keeps swipes from opening them; openDrawer still works. */
    public void setDrawerLockMode(int lockMode) {
        mLockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawers();
        }
    }

    /** Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for the content. */
    private int drawerSide(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        return gravity == LayoutParams.UNSPECIFIED_GRAVITY ? 0
                : Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    /** A tap outside an open drawer closes it; a swipe in from an edge opens that edge's drawer. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean open = false;
        boolean inside = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerSide(child) != 0 && child.getVisibility() == VISIBLE) {
                open = true;
                inside |= ev.getX() >= child.getLeft() && ev.getX() < child.getRight();
            }
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            if (open && !inside) {
                closeDrawers();
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !open && mLockMode != LOCK_MODE_LOCKED_CLOSED) {
            if (mDownX < mEdgeSize && ev.getX() - mDownX > mTouchSlop) {
                openDrawer(Gravity.LEFT);
                return true;
            }
            if (mDownX > getWidth() - mEdgeSize && mDownX - ev.getX() > mTouchSlop) {
                openDrawer(Gravity.RIGHT);
                return true;
            }
        }
        return false;
    }

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }
}
