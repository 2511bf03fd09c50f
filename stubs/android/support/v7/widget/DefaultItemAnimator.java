// Stand-in for the Android Support Library (not served by any reachable registry): DefaultItemAnimator; rows change without animation here.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
