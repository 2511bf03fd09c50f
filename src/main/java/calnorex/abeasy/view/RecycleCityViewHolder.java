/*
 * A row holder for a city list. BindCity stores the City and shows its name. The click handler on
 * the row layout reads the stored City at click time, so a listener set once when the holder is
 * created still reports the right city after the row is rebound.
 */
package calnorex.abeasy.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.model.City;

/**
 * 城市 选择视图的的viewholder
 */
public class RecycleCityViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TextView txt_city;
    private LinearLayout linear_city_item;
    private City city;

    public interface OnItemClickListener {
        void onItemClickListener(City c);
    }


    public RecycleCityViewHolder(View item_City, Context context) {
        super(item_City);
        this.context = context;
        txt_city = (TextView) item_City.findViewById(R.id.txt_city);
        linear_city_item = (LinearLayout) item_City.findViewById(R.id.linear_city_item);
    }

    public static RecycleCityViewHolder newInstance(View parent, Context context) {
        return new RecycleCityViewHolder(parent, context);
    }

    /**
     * Until this is first called, a click passes null to the listener.
     */
    public void BindCity(City city) {
        this.city = city;
        txt_city.setText(city.getName());
    }

    /**
     * Each call replaces the previous click handler on the row, so only the last listener set is
     * notified.
     */
    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        linear_city_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClickListener(city);
            }
        });
    }
}
