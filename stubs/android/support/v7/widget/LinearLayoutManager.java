// Stand-in for the Android Support Library (not served by any reachable registry): LinearLayoutManager; the
// stand-in RecyclerView always lays its rows out as a vertical list.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
