/*
 * Runs the search screen: a three-page ViewPager holds the user, page and magazine result
 * fragments, with three tab labels and a sliding indicator bar placed by the width of a spacer
 * view. Both swipes and tab clicks end in activateTab, which dims the inactive labels and animates
 * the spacer so the bar sits under the chosen tab. Search text comes in through search and goes to
 * all three child fragments at once. When the fragment is created with a tab and text, the first
 * resume switches to that tab and puts the text into the host activity's input.
 */
package com.callerix.magg.fragment;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.callerix.magg.R;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.adapter.CustomPagerAdapter;
import com.callerix.magg.function.PhoneController;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.network.FirebaseLogEvent;

import java.util.List;
import java.util.Vector;

public class SearchFragment extends Fragment {

    // Tab
    public static final int USER_TAB = 0;
    /**
     * Like USER_TAB above, these equal the pager indices, which come from the order setPager adds
     * the child fragments.
     */
    public static final int PAGE_TAB = 1;
    public static final int MAGAZINE_TAB = 2;

    // 옆에 화면 선언
    public SearchUserFragment searchUserFragment;
    /**
     * Set in setPager during onCreateView and null until then, so search must not be called before
     * the view exists.
     */
    public SearchPageFragment searchPageFragment;
    public SearchMagazineFragment searchMagazineFragment;

    private View view;

    private TextView searchUserTab;
    private TextView searchPageTab;
    private TextView searchMagazineTab;
    /**
     * Spacer to the left of the indicator bar; its width is the bar's offset from the left edge of
     * the tab row.
     */
    private View searchBarPadding;
    private ViewPager searchPager;
    private CustomPagerAdapter searchPagerAdapter;

    private int screenWidth;

    /**
     * -1 means no starting tab was requested; onResume acts on the arguments only when this is not
     * -1 and the text is non-null.
     */
    private int searchingTab = -1;
    private String searchingText;

    /**
     * Makes the first onResume apply the requested tab and text once, not every time the fragment
     * comes back.
     */
    private boolean shownSearch = false;

    public SearchFragment() {
        // Required empty public constructor
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    /**
     * Stores the tab index and text under fixed keys, which onCreate reads back.
     */
    public static SearchFragment newInstance(int searchingTab, String searchingText) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt("magg searching tab tag", searchingTab);
        args.putString("magg searching text tag", searchingText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; if the tab key is missing, the value falls back to -1.
        if (getArguments() != null) {
            searchingTab = getArguments().getInt("magg searching tab tag", -1);
            searchingText = getArguments().getString("magg searching text tag");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_search, container, false);

        PhoneController.setupUI(getActivity(), view.findViewById(R.id.searchFragment));

        searchBarPadding = view.findViewById(R.id.searchBarPadding);

        searchUserTab = (TextView) view.findViewById(R.id.searchUserTab);
        searchPageTab = (TextView) view.findViewById(R.id.searchPageTab);
        searchMagazineTab = (TextView) view.findViewById(R.id.searchMagazineTab);
        searchPager = (ViewPager) view.findViewById(R.id.searchPager);

        // setBarPadding and setPager use the views found above, so they must run after the
        // findViewById calls.
        setBarPadding();
        setPager();
        setButtons();

        return view;
    }

    private void setPager() {
        searchUserFragment = SearchUserFragment.newInstance();
        searchPageFragment = SearchPageFragment.newInstance();
        searchMagazineFragment = SearchMagazineFragment.newInstance();

        List<Fragment> fragmentList = new Vector<>();
        fragmentList.add(searchUserFragment);
        fragmentList.add(searchPageFragment);
        fragmentList.add(searchMagazineFragment);

        searchPagerAdapter = new CustomPagerAdapter(getChildFragmentManager(), fragmentList);
        searchPager.setAdapter(searchPagerAdapter);
        // A limit equal to the page count keeps all three child fragments alive, so search can
        // update each one even while it is off screen.
        searchPager.setOffscreenPageLimit(fragmentList.size());
        searchPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                activateTab(i);

                if (i == USER_TAB) {
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("switch_search_user_tab");
                }
                else if (i == PAGE_TAB) {
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("switch_search_page_tab");
                }
                else if (i == MAGAZINE_TAB) {
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("switch_search_magazine_tab");
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * Sets the spacer's starting width so the bar is centred under the first tab before any tab is
     * chosen. Example: a 1080 px screen, 30 px side padding and a 60 px bar give (1080 - 60) / 3 =
     * 340 px per tab, then 340 - 60 = 280, then 280 / 2 = 140 px.
     */
    private void setBarPadding() {
        screenWidth = ScreenInfo.getScreenWidth(getActivity());

        int tabPadding = getResources().getDimensionPixelSize(R.dimen.search_tab_layout_height_side_padding);
        tabPadding = (screenWidth - tabPadding * 2) / 3;
        tabPadding -= getResources().getDimensionPixelSize(R.dimen.selected_bar_length);
        tabPadding /= 2;

        searchBarPadding.getLayoutParams().width = tabPadding;
    }

    private void setButtons() {
        searchUserTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restyles the tab right away; if the page changes, the pager then fires
                // onPageSelected, which runs activateTab again and logs the switch.
                activateTab(USER_TAB);
                searchPager.setCurrentItem(USER_TAB);
            }
        });

        searchMagazineTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activateTab(MAGAZINE_TAB);
                searchPager.setCurrentItem(MAGAZINE_TAB);
            }
        });

        searchPageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activateTab(PAGE_TAB);
                searchPager.setCurrentItem(PAGE_TAB);
            }
        });
    }

    private void setEditText(String text) {
        // Only a host whose simple class name is StackedActivity receives the text; if the
        // fragment is detached or the host is another class, nothing happens.
        if (getActivity() == null || !getActivity().getClass().getSimpleName().equals("StackedActivity")) {
            return;
        }
        ((StackedActivity) getActivity()).setInput(text);
    }

    /**
     * The offset is half the spare width inside one tab plus one tab width per tab index. The user
     * tab's width is used for every tab, so all three labels are taken to be equally wide.
     * Example: a 340 px tab and a 60 px bar give 140 for user, 480 for page and 820 for magazine.
     */
    private void activateTab(int page) {

        float alphaActivated = 1;
        float alphaStalled = 0.3f;

        if (page == USER_TAB) {
            searchUserTab.setAlpha(alphaActivated);
            searchPageTab.setAlpha(alphaStalled);
            searchMagazineTab.setAlpha(alphaStalled);

            int tabPadding = (searchUserTab.getWidth() - getResources().getDimensionPixelSize(R.dimen.selected_bar_length)) / 2;

            viewChangeWidthAnimation(searchBarPadding, tabPadding);
        }
        else if (page == PAGE_TAB) {
            searchUserTab.setAlpha(alphaStalled);
            searchPageTab.setAlpha(alphaActivated);
            searchMagazineTab.setAlpha(alphaStalled);

            int tabPadding = (searchUserTab.getWidth() - getResources().getDimensionPixelSize(R.dimen.selected_bar_length)) / 2;
            tabPadding += searchUserTab.getWidth();

            viewChangeWidthAnimation(searchBarPadding, tabPadding);
        }
        else if (page == MAGAZINE_TAB) {
            searchUserTab.setAlpha(alphaStalled);
            searchPageTab.setAlpha(alphaStalled);
            searchMagazineTab.setAlpha(alphaActivated);

            int tabPadding = (searchUserTab.getWidth() - getResources().getDimensionPixelSize(R.dimen.selected_bar_length)) / 2;
            tabPadding += searchUserTab.getWidth() * 2;

            viewChangeWidthAnimation(searchBarPadding, tabPadding);
        }
    }

    /**
     * Animates from the view's current measured width to toSize over 150 ms and sets the layout
     * params again on each frame, so the parent lays out the new width.
     */
    private void viewChangeWidthAnimation(final View v, int toSize) {
        ValueAnimator fadeAnim = ValueAnimator.ofInt(v.getMeasuredWidth(), toSize);
        fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.width = val;
                v.setLayoutParams(layoutParams);
            }
        });
        fadeAnim.setDuration(150);
        fadeAnim.start();
    }

    /**
     * Returns the pager's current index, which matches the tab constants.
     */
    public int activatedTab() {
        return searchPager.getCurrentItem();
    }

    /**
     * Sends the same text to all three child fragments so every tab holds results for it;
     * onCreateView must have run first.
     */
    public void search(int tab, String text) {
        searchUserFragment.search(text);
        searchPageFragment.search(text);
        searchMagazineFragment.search(text);
    }

    @Override
    public void onResume() {

        // Only the first resume applies the arguments. The delayed task switches pages without
        // smooth scrolling, then fills the activity's input.
        if (!shownSearch) {
            if (searchingTab != -1 && searchingText != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchPager.setCurrentItem(searchingTab, false);
                        setEditText(searchingText);
                    }
                }, 200);
            }

            shownSearch = true;
        }

        super.onResume();
    }
}
