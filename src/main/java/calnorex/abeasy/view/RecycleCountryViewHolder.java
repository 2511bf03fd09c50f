/*
 * Row holder for a country list, built like the city and state holders. BindCountry keeps the
 * Country and shows its name. The row layout's click handler passes along whichever Country is
 * stored when the tap happens.
 */
package calnorex.abeasy.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.model.Country;

/**
 * 国家 选择视图的的viewholder
 */
public class RecycleCountryViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TextView txt_country;
    private LinearLayout linear_country_item;
    /**
     * Null until BindCountry runs, so a tap before the first bind reports null.
     */
    private Country country;

    public interface OnItemClickListener {
        void onItemClickListener(Country c);
    }


    /**
     * Item holder for a country list.
     */
    public RecycleCountryViewHolder(View item_Country, Context context) {
        super(item_Country);
        this.context = context;
        txt_country = (TextView) item_Country.findViewById(R.id.txt_country);
        linear_country_item = (LinearLayout) item_Country.findViewById(R.id.linear_country_item);
    }

    public static RecycleCountryViewHolder newInstance(View parent, Context context) {
        return new RecycleCountryViewHolder(parent, context);
    }

    /**
     * Stores the item first, so the already attached click handler reports this country from now
     * on.
     */
    public void BindCountry(Country country) {
        this.country = country;
        txt_country.setText(country.getName());
    }

    /**
     * Each call installs a new handler on the row layout and replaces the one before it.
     */
    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        linear_country_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClickListener(country);
            }
        });
    }
}
