/*
 * Row holder for a state or province list, the same pattern as the city and country holders.
 * BindState remembers the State and puts its name in the text view. The row layout's handler hands
 * the listener the State stored at the moment of the tap.
 */
package calnorex.abeasy.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.model.State;

/**
 * 州 选择视图的的viewholder
 */
public class RecycleStateViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private TextView txt_state;
    private LinearLayout linear_state_item;
    /**
     * Stays null until BindState is first called, which is what a tap before binding would report.
     */
    private State state;

    public interface OnItemClickListener {
        void onItemClickListener(State c);
    }


    public RecycleStateViewHolder(View item_State, Context context) {
        super(item_State);
        this.context = context;
        txt_state = (TextView) item_State.findViewById(R.id.txt_state);
        linear_state_item = (LinearLayout) item_State.findViewById(R.id.linear_state_item);
    }

    public static RecycleStateViewHolder newInstance(View parent, Context context) {
        return new RecycleStateViewHolder(parent, context);
    }

    /**
     * After this, the existing click handler reports the new state with no need to set the
     * listener again.
     */
    public void BindState(State state) {
        this.state = state;
        txt_state.setText(state.getName());
    }

    /**
     * The handler goes on the row layout, not the text, so taps anywhere on the row count; a later
     * call replaces it.
     */
    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        linear_state_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClickListener(state);
            }
        });
    }
}
