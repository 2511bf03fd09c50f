/*
 * Shows the law text and the privacy text, both from HTML string resources, in one scroll view,
 * with two tab-like buttons that scroll to each section. A pre-draw listener records each text
 * view's top once layout has run, and the buttons scroll to those stored offsets. A selected
 * button has white text on the navigation bar colour. changeStyle swaps both buttons' styles, and
 * each click handler calls it only when its own button is not already selected. The toolbar setup
 * casts to MainActivity, so only that activity can host this fragment.
 */
package calnorex.abeasy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LawFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LawFragment extends Fragment {
    private Button btn_law;
    private Button btn_privacy;
    private ScrollView  scrollView;
    private LinearLayout linear_content;
    private TextView txt_law;
    private TextView txt_privacy;
    /**
     * Filled by the pre-draw listener: index 0 holds the law view's top and index 1 the privacy
     * view's top. Both read 0 until the first draw.
     */
    private int[] pointYs;//两个textview的y坐标
    /**
     * Set after the first pre-draw pass so the offsets are captured once and then kept.
     */
    private boolean hasMeasure = false;

    public LawFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_law, container, false);
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.law_title);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        btn_law = (Button) view.findViewById(R.id.btn_law);
        btn_privacy = (Button) view.findViewById(R.id.btn_pravicy);
        scrollView = (ScrollView) view.findViewById(R.id.scroll);
        linear_content = (LinearLayout) view.findViewById(R.id.linear_content);
        txt_law = (TextView) view.findViewById(R.id.law);
        // Html.fromHtml turns the markup in the string resource into styled text.
        txt_law.setText(Html.fromHtml(getString(R.string.law)));
        txt_privacy = (TextView) view.findViewById(R.id.privacy);
        txt_privacy.setText(Html.fromHtml(getString(R.string.privacy)));


        pointYs = new int[3];

        // Start state: privacy is styled unselected (gray text on the overlay background), and the
        // law button gets the navigation bar background while keeping the text colour from its
        // layout.
        btn_law.setBackground(getResources().getDrawable(R.color.white));
        btn_law.setBackground(getResources().getDrawable(R.color.navigationbar));
        btn_privacy.setTextColor(getResources().getColor(R.color.gray_normal));
        btn_privacy.setBackground(getResources().getDrawable(R.color.black_overlay));
        ViewTreeObserver observer = txt_law.getViewTreeObserver();
        // getTop is only valid after layout, so the offsets are read in the first pre-draw pass.
        // Returning true lets the draw go ahead.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!hasMeasure) {
                    txt_law.getMeasuredHeight();
                    pointYs[0] = txt_law.getTop();
                    pointYs[1] = txt_privacy.getTop();
                    hasMeasure = true;
                }
                return true;
            }
        });

        btn_law.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap swaps both buttons' styles unless the tapped one is already selected (white
                // text, see changeStyle), so the highlight stays on the section shown.
                if (getResources().getColor(R.color.white) != btn_law.getCurrentTextColor()) {
                    changeStyle();
                }
                // Scrolls so the law section's top reaches the top of the scroll view. Before the
                // first draw the stored offset is still 0.
                scrollView.smoothScrollTo(0, pointYs[0]);
            }
        });

        btn_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the law button: restyle only if privacy is not yet selected, then scroll
                // to the privacy offset.
                if (getResources().getColor(R.color.white) != btn_privacy.getCurrentTextColor()) {
                    changeStyle();
                }
                scrollView.smoothScrollTo(0, pointYs[1]);
            }
        });
        return view;
    }

    public static LawFragment newInstance() {
        LawFragment fragment = new LawFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Toggles each button on its own: white text becomes gray on the overlay, and anything else
     * becomes white on the navigation bar colour. When exactly one button is selected, this moves
     * the selection to the other.
     */
    private void changeStyle() {
        if (getResources().getColor(R.color.white) == btn_law.getCurrentTextColor()) {
            btn_law.setTextColor(getResources().getColor(R.color.gray_normal));
            btn_law.setBackground(getResources().getDrawable(R.color.black_overlay));
        } else {
            btn_law.setTextColor(getResources().getColor(R.color.white));
            btn_law.setBackground(getResources().getDrawable(R.color.navigationbar));
        }
        if (getResources().getColor(R.color.white) == btn_privacy.getCurrentTextColor()) {
            btn_privacy.setTextColor(getResources().getColor(R.color.gray_normal));
            btn_privacy.setBackground(getResources().getDrawable(R.color.black_overlay));
        } else {
            btn_privacy.setTextColor(getResources().getColor(R.color.white));
            btn_privacy.setBackground(getResources().getDrawable(R.color.navigationbar));
        }

    }

}
