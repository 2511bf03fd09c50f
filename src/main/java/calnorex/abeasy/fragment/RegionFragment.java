/*
 * Lets the user pick a country as the first level of a country, state and city region picker,
 * listing the countries from PullCountryUtil in a RecyclerView. The `state` argument holds the
 * current region as space-separated names. When that region is non-empty, its first name appears
 * in a header row and is dropped from the list, and tapping the header reopens the deepest level
 * that region reached. Tapping a country either pushes StateFragment or passes the country name
 * straight to MainActivity.reFreshUserInfoRegion, and isRegist is forwarded unchanged to each next
 * step.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.Country;
import calnorex.abeasy.model.State;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.PullCountryUtil;
import calnorex.abeasy.view.RecycleCountryViewHolder;

import java.util.List;

public class RegionFragment extends Fragment{
    private RecyclerView countryRecyclerView;
    private List<Country> countries;
    private CountryAdapter countryAdapter;
    private TextView txt_region,txt_country;
    private LinearLayout linear_choose_address;
    private View view_gray;
    /**
     * Stores the region under the key `state` and the isRegist flag in the arguments, which
     * initToolbar reads back; the region must not be null, because initToolbar calls toString on
     * it.
     */
    public static RegionFragment newInstance(String region, boolean isRegist) {
        RegionFragment fragment = new RegionFragment();
        Bundle args = new Bundle();
        args.putCharSequence("state", region);
        args.putBoolean("isRegist",isRegist);
        fragment.setArguments(args);
        return fragment;
    }

    Common mCommonKits;
    InputMethodManager mInputMethodManager;
    private CalnoRexAPIService mCalnoRexAPIService;
public interface onSelectCountry{
    void onSelectCountry();
}
    private View view;
    public RegionFragment() {
        // Required empty public constructor
    }



/**
 * Requires MainActivity as host, since the API service is built from its Retrofit instance through
 * a cast.
 */
public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    mCommonKits = new Common(getActivity());
    mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
    mInputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);}

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_country, container, false);
        initToolbar(view);
        return view;
    }
    /**
     * Copied from the arguments in initToolbar and passed on to StateFragment, CityFragment and
     * reFreshUserInfoRegion.
     */
    private boolean isRegist=false;
    /**
     * Binds every view, installs the toolbar as MainActivity's action bar with an up arrow, parses
     * the region argument, loads the country list and wires the header click; it runs only after
     * the layout is inflated.
     */
    private void initToolbar(View view){
        countryRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_country);
        txt_region = (TextView)view.findViewById(R.id.txt_region);
        txt_country = (TextView)view.findViewById(R.id.txt_country);
        countryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        Toolbar toolbar=(Toolbar)view.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.choose_country);
        linear_choose_address = (LinearLayout)view.findViewById(R.id.linear_choose_address);
        view_gray=view.findViewById(R.id.view_gray);
        ((MainActivity)getActivity()).setSupportActionBar(toolbar);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String region= getArguments().getCharSequence("state").toString();
        isRegist = getArguments().getBoolean("isRegist");
        final String[] regionArr;
        String[] regionParts=null;
        int regionPartCount=0;
        // A region like "A B C" splits on single spaces into three parts; the first part is the
        // country shown in the header and left out of the list, and the part count chooses the
        // header action. An empty region hides view_gray and the header and lists every country.
        if (!TextUtils.isEmpty(region)){
            regionParts=region.split(" ");
            regionPartCount=regionParts.length;
            view_gray.setVisibility(View.VISIBLE);
            linear_choose_address.setVisibility(View.VISIBLE);
            txt_country.setText(regionParts[0]);
            txt_region.setText("已选区域");
loadCountry(regionParts[0]);
        }else {
            view_gray.setVisibility(View.GONE);
            linear_choose_address.setVisibility(View.GONE);
            loadCountry("");
        }

        // Copied into final locals so the anonymous listener can capture them; with an empty
        // region, regionArr stays null and the count stays 0, which matches no branch.
        regionArr=regionParts;
        final int finalRegionLen=regionPartCount;
        linear_choose_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // One part means only a country was chosen, so the header just goes back; "A
                    // B" opens StateFragment for country A with B preselected; "A B C" opens
                    // CityFragment for A, its state B and city C.
                    if (finalRegionLen==1){
                        getActivity().onBackPressed();

                    }else if (finalRegionLen==2){
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.fragmentContainer, StateFragment.newInstance(findCountryByName(regionArr[0]),regionArr[1],isRegist),
                                        StateFragment
                                                .class.getSimpleName())
                                .addToBackStack(RegionFragment
                                        .class.getSimpleName())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commit();
                    } else if (finalRegionLen==3){
                        final Country chooseCountry = findCountryByName(regionArr[0]);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .add(R.id.fragmentContainer,
                                        CityFragment.newInstance(chooseCountry,
                                                findStateByStateName(chooseCountry,regionArr[1]),regionArr[2],isRegist),
                                        CityFragment.class.getSimpleName())
                                .addToBackStack(CityFragment
                                        .class.getSimpleName())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .commit();

                    }

            }
        });
    }
    /**
     * Returns the first state whose name equals stateName, or null when none matches;
     * TextUtils.equals treats two nulls as equal.
     */
    public State findStateByStateName(Country country,String stateName){
        final List<State> states=country.getStateList();
        for (State state:states){
            if (TextUtils.equals(state.getName(),stateName)){
                return state;
            }
        }
        return null;
    }
    /**
     * Reloads the country list and removes the first entry named chooseCountry, so the current
     * country shows only in the header; an empty name keeps every country, and a new adapter
     * replaces any earlier one.
     */
    public void loadCountry(String chooseCountry) {
            countries = PullCountryUtil.listCountries(getContext());
                if (!TextUtils.isEmpty(chooseCountry)) {
                    // The loop breaks right after the removal, so iteration never goes on over the
                    // list it has just changed.
                    for (final Country country : countries) {
                        if (TextUtils.equals(country.getName(), chooseCountry)) {
                            countries.remove(country);
                            break;
                        }
                    }
                }
        countryAdapter = new CountryAdapter(countries);
        countryRecyclerView.setAdapter(countryAdapter);
    }
/**
 * Searches the list returned by PullCountryUtil rather than the `countries` field, from which
 * loadCountry removed the chosen country. Returns null for an empty name, a null or empty list, or
 * no match.
 */
public Country findCountryByName(String name){
    List<Country> countryList=PullCountryUtil.listCountries(getContext());
    if (countryList!=null&&countryList.size()>0&&!TextUtils.isEmpty(name)){
        for (Country country:countryList){
            if (TextUtils.equals(country.getName(),name)){
                return country;
            }
        }
    }

    return null;
}
    public class CountryAdapter extends RecyclerView.Adapter<RecycleCountryViewHolder>{
        private List<Country> countryList;
        private int position;

        public CountryAdapter(List<Country> countries) {
            this.countryList = countries;
        }

        @Override
        public RecycleCountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_country_list_item,parent,false);
            return RecycleCountryViewHolder.newInstance(v,parent.getContext());
        }

        @Override
        public void onBindViewHolder(RecycleCountryViewHolder holder, int position) {
            this.position=position;
            final Country currentCountry=countryList.get(position);
            holder.BindCountry(currentCountry);
            holder.setOnItemClickListener(new RecycleCountryViewHolder.OnItemClickListener() {
                @Override
                public void onItemClickListener(Country country) {
                    // A country counts as having states only if its list is non-empty and the
                    // first state has a name; StateFragment then opens with no preselected state,
                    // otherwise the country name alone becomes the chosen region.
                    if (country.getStateList().size()>0&&country.getStateList().get(0).getName()!=null){
                        getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragmentContainer,
                        StateFragment.newInstance(country,"",isRegist),
                        StateFragment.class.getSimpleName())
                        .addToBackStack(RegionFragment.class.getSimpleName())
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
                    }else {
                        ((MainActivity)getActivity()).reFreshUserInfoRegion(country.getName(),isRegist);
                    }

                }
            });

        }
        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of failing.
            return countryList==null?0:countryList.size();
        }
    }
}
