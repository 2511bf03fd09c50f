/*
 * Lists the cities of one state and reports the chosen place to MainActivity. newInstance packs
 * country, state, current city and the registration flag into the arguments; onCreateView finds
 * the views through initToolbar, then loadCities reads those arguments, fills the list and shows a
 * row for the current city when one is given. Tapping that row or any city calls
 * reFreshUserInfoRegion with a short label, a full label and the flag. The host activity must be a
 * MainActivity, since every step casts to it.
 */
package calnorex.abeasy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import calnorex.abeasy.model.City;
import calnorex.abeasy.model.Country;
import calnorex.abeasy.model.State;
import calnorex.abeasy.view.RecycleCityViewHolder;

import java.util.List;

public class CityFragment extends Fragment {
    private RecyclerView    cityRecyclerView;
    private CityAdapter     cityAdapter;
    private String          chooseCity;
    private State           state;
    private TextView        txt_city;
    private Country         country;
    private View            view;
    private boolean         isRegist = false;
    private LinearLayout    linear_choose_city;
    private View            view_chooseCity;

    /**
     * The framework recreates fragments through this empty constructor, so arguments must come
     * from newInstance.
     */
    public CityFragment()
    {

    }

    public static CityFragment newInstance(Country country, State state, String chooseCity, boolean isRegist)
    {
        CityFragment   fragment = new CityFragment();
        Bundle args = new Bundle();
        args.putCharSequence("chooseCity",chooseCity);
        args.putSerializable("state", state);
        args.putSerializable("country",country);
        // isRegist is handed back unchanged to reFreshUserInfoRegion.
        args.putBoolean("isRegist", isRegist);
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_city, container, false);
        // initToolbar must run first, because loadCities uses the views it finds.
        initToolbar(view);
        loadCities();
        return view;
    }

    private void initToolbar(View view)
    {
        cityRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_city);
        cityRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        linear_choose_city = (LinearLayout)view.findViewById(R.id.linear_choose_city);
        view_chooseCity = view.findViewById(R.id.linear_choose_city);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.tool_bar_main);
        txt_city = (TextView)view.findViewById(R.id.txt_city);
        // The toolbar takes the activity's action bar with an up arrow that the activity handles.
        toolbar.setTitle(R.string.choose_country);
        ((MainActivity)getActivity()).setSupportActionBar(toolbar);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }
    private void loadCities()
    {
        country = (Country) getArguments().getSerializable("country");
        // chooseCity must be present in the arguments; an empty string hides the current-city row.
        chooseCity = getArguments().getCharSequence("chooseCity").toString();
        state = (State) getArguments().getSerializable("state");
        isRegist = getArguments().getBoolean("isRegist");
        // Binds the state's own city list, and the adapter treats a null list as empty.
        cityAdapter = new CityAdapter(state.getCityList());
        cityRecyclerView.setAdapter(cityAdapter);
        if(!TextUtils.isEmpty(chooseCity))
        {
            linear_choose_city.setVisibility(View.VISIBLE);
            view_chooseCity.setVisibility(View.VISIBLE);
            txt_city.setText(chooseCity);
        }
        else
        {
            linear_choose_city.setVisibility(View.GONE);
            view_chooseCity.setVisibility(View.GONE);
        }
        linear_choose_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For countries other than "中国" the short label is country plus city, for "中国" it
                // is state plus city; the full label always joins country, state and city with
                // spaces. With country A, state B and city C that gives "A C" and "A B C", or "B
                // C" and "中国 B C".
                if(!TextUtils.equals(country.getName(), "中国"))
                {
                    ((MainActivity)getActivity()).reFreshUserInfoRegion(country.getName() +" "+ chooseCity
                            , country.getName() +" "+state.getName()+" "+ chooseCity,isRegist);
                }
                else
                {
                    ((MainActivity)getActivity()).reFreshUserInfoRegion(state.getName() +" "+ chooseCity
                            , country.getName() +" "+state.getName()+" "+ chooseCity,isRegist);
                }
            }
        });
    }

    public class CityAdapter extends RecyclerView.Adapter<RecycleCityViewHolder>
    {
        private List<City> cityList;
        private int position;

        public CityAdapter(List<City> cityList)
        {
            this.cityList = cityList;
        }

        @Override
        public RecycleCityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_city_list_item, parent, false);
            return RecycleCityViewHolder.newInstance(v, parent.getContext());
        }

        @Override
        public void onBindViewHolder(RecycleCityViewHolder holder, int position) {
            this.position = position;
            City currentCity = cityList.get(position);
            holder.BindCity(currentCity);
            // A fresh listener is set on every bind, so a recycled holder reports the city now
            // bound to it.
            holder.setOnItemClickListener(new RecycleCityViewHolder.OnItemClickListener() {
                @Override
                public void onItemClickListener(City city) {
                    // Builds the same two labels as the current-city row, using the tapped city
                    // instead of chooseCity.
                    if(!TextUtils.equals(country.getName(), "中国"))
                    {
                        ((MainActivity)getActivity()).reFreshUserInfoRegion(country.getName() +" " + city.getName()
                                , country.getName() +" "+state.getName()+" "+ city.getName(),isRegist);
                    }
                    else
                    {
                        ((MainActivity)getActivity()).reFreshUserInfoRegion(state.getName() +" " + city.getName()
                                , country.getName() +" "+state.getName()+" "+ city.getName(),isRegist);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A state without a city list shows an empty list.
            return cityList == null ? 0 : cityList.size();
        }
    }
}
