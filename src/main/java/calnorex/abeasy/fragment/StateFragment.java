/*
 * Shows the states of one country as a list for choosing a region, with an optional row for a
 * previously chosen state. loadStates reads the arguments given to newInstance, fills the list and
 * makes that row open CityFragment for the chosen state. Tapping a list item either opens
 * CityFragment for that state in place of this screen or, when the state has no distinct cities,
 * passes "country state" straight to MainActivity together with the isRegist flag.
 */
package calnorex.abeasy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.Country;
import calnorex.abeasy.model.State;
import calnorex.abeasy.view.RecycleStateViewHolder;

import java.util.List;

public class StateFragment extends Fragment {

    /**
     * Filled from the arguments in loadStates; its state list backs the adapter.
     */
    private Country country;
    private String chooseState;
    private RecyclerView stateRecyclerView;
    private StateAdapter stateAdapter;
    private View view;
    private TextView txt_state;
    private LinearLayout linear_choose_state;

    private View view_chooseState;
    private TextView txt_region;
    private boolean isRegist = false;

    /**
     * chooseState must not be null, because loadStates calls toString() on it; an empty string
     * hides the chosen-state row. isRegist is passed unchanged to CityFragment and to
     * reFreshUserInfoRegion.
     */
    public static StateFragment newInstance(Country country, String chooseState, boolean isRegist) {
        StateFragment f = new StateFragment();
        Bundle args = new Bundle();
        args.putCharSequence("chooseState", chooseState);
        args.putSerializable("country", country);
        args.putBoolean("isRegist", isRegist);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_state, container, false);
        initToolbar(view);
        loadStates();
        return view;
    }


    /**
     * Binds every view used later and sets up the list and the toolbar; loadStates needs these
     * views bound first.
     */
    private void initToolbar(View view) {
        stateRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_state);
        linear_choose_state = (LinearLayout) view.findViewById(R.id.linear_choose_state);
        view_chooseState = view.findViewById(R.id.view_chooseState);
        txt_state = (TextView) view.findViewById(R.id.txt_state);
        txt_region = (TextView) view.findViewById(R.id.txt_region);
        stateRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.tool_bar_main);
        // The title comes from the country string resource, and the host must be MainActivity.
        toolbar.setTitle(R.string.choose_country);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    private void loadStates() {
        country = (Country) getArguments().getSerializable("country");
        chooseState = getArguments().getCharSequence("chooseState").toString();
        isRegist = getArguments().getBoolean("isRegist");
        // A non-empty previous choice shows the row and its divider with the state name; otherwise
        // both are gone.
        if (!TextUtils.isEmpty(chooseState)) {
            linear_choose_state.setVisibility(View.VISIBLE);
            view_chooseState.setVisibility(View.VISIBLE);
            txt_state.setText(chooseState);
        } else {
            linear_choose_state.setVisibility(View.GONE);
            view_chooseState.setVisibility(View.GONE);
        }
        stateAdapter = new StateAdapter(country.getStateList());
        stateRecyclerView.setAdapter(stateAdapter);

        linear_choose_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the cities of the previously chosen state, looked up by name; add keeps
                // this fragment underneath, so going back returns here.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragmentContainer, CityFragment.newInstance(country, findStateByStateName(country,
                                chooseState), chooseState,isRegist), CityFragment.class.getSimpleName())
                        .addToBackStack(CityFragment.class.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }
        });
    }

    /**
     * Scans linearly for the first state whose name equals stateName and returns null when none
     * matches; TextUtils.equals treats two nulls as equal.
     */
    public State findStateByStateName(Country country, String stateName) {
        List<State> states = country.getStateList();
        for (State state : states) {
            if (TextUtils.equals(state.getName(), stateName)) {
                return state;
            }
        }
        return null;
    }

    public class StateAdapter extends RecyclerView.Adapter<RecycleStateViewHolder> {
        private List<State> stateList;
        private int position;

        public StateAdapter(List<State> stateList) {
            this.stateList = stateList;
        }

        @Override
        public RecycleStateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycle_state_list_item, parent, false);
            return RecycleStateViewHolder.newInstance(v, parent.getContext());
        }

        @Override
        public void onBindViewHolder(RecycleStateViewHolder holder, int position) {
            this.position = position;
            State state = stateList.get(position);
            holder.BindState(state);
            // A new listener is set on every bind, so a recycled holder reports clicks for the
            // state it currently shows.
            holder.setOnItemClickListener(new RecycleStateViewHolder.OnItemClickListener() {
                @Override
                public void onItemClickListener(State state) {
                    // Cities open only when the list is non-empty and its first city is named
                    // differently from the state. A state "X" whose first city is also "X" is
                    // instead reported as the region "<country name> X".
                    if (state.getCityList().size() > 0 && !TextUtils.equals(state.getCityList().get(0).getName(), state.getName())) {
                        // Pops this fragment first so that the CityFragment takes its place
                        // instead of stacking above it.
                        // The activity is kept first, as getActivity() is null once this fragment has popped itself.
                        MainActivity activity = (MainActivity) getActivity();
                        activity.onBackPressed();
                        activity.getSupportFragmentManager()
                                .beginTransaction()
                                .add(R.id.fragmentContainer, CityFragment.newInstance(country, state, "",isRegist), CityFragment.class.getSimpleName())
                                .addToBackStack(CityFragment.class.getSimpleName())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commit();

                    } else {
                        ((MainActivity) getActivity()).reFreshUserInfoRegion(country.getName() + " " + state.getName(),isRegist);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list gives an empty adapter rather than an exception.
            return stateList == null ? 0 : stateList.size();
        }
    }

}
