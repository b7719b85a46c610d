/*
 * Shows two pages for one user, subscribers and subscribing, each a SubscribeUserListFragment
 * inside a ViewPager. Each page has a header text, and a padding view's width sets where the
 * selected-tab bar sits. onCreate reads the newInstance arguments. onCreateView then inflates the
 * layout, reads the screen width, sizes the padding, builds the pager and wires the header clicks,
 * in that order, because the click handlers use the child fragments and views made earlier.
 * Tapping the header of the current page scrolls its list to the top, and tapping the other header
 * switches pages. Each page selection fades the headers, animates the bar and logs an analytics
 * event.
 */
package com.callerix.magg.fragment;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.callerix.magg.R;
import com.callerix.magg.adapter.CustomPagerAdapter;
import com.callerix.magg.function.ScreenInfo;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.User;

import java.util.List;
import java.util.Vector;

public class SubscribeUserFragment extends Fragment {
    public static final String USER_ID_TAG = "magg user id tag";
    public static final String TAB_TAG = "magg tab tag";
    public static final String SUBSCRIBERS_COUNT_TAG = "magg subscribers count tag";
    public static final String SUBSCRIBING_COUNT_TAG = "magg subscribing count tag";
    /**
     * Page indices in the ViewPager; they match the order in which setPager adds the two
     * fragments.
     */
    public static final int SUBSCRIBERS_TAB = 0;
    public static final int SUBSCRIBING_TAB = 1;

    private int userId;
    private int tab;
    private int screenWidth;
    private View view;
    private TextView subscribersText;
    private TextView subscribingText;
    private View subscribeUserTabBarPadding;
    private ViewPager subscribeUserViewPager;
    private CustomPagerAdapter subscribeUserAdapter;
    private SubscribeUserListFragment subscribersFragment;
    private SubscribeUserListFragment subscribingFragment;
    private int subscribersCount = 0;
    private int subscribingCount = 0;

    public static SubscribeUserFragment newInstance(int userId, int tab, int subscribersCount, int subscribingCount) {
        SubscribeUserFragment fragment = new SubscribeUserFragment();
        Bundle args = new Bundle();
        args.putInt(USER_ID_TAG, userId);
        args.putInt(TAB_TAG, tab);
        args.putInt(SUBSCRIBERS_COUNT_TAG, subscribersCount);
        args.putInt(SUBSCRIBING_COUNT_TAG, subscribingCount);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            userId = getArguments().getInt(USER_ID_TAG);
            // A missing tab argument defaults to 0, so the subscribers page opens.
            tab = getArguments().getInt(TAB_TAG, 0);
            subscribersCount = getArguments().getInt(SUBSCRIBERS_COUNT_TAG);
            subscribingCount = getArguments().getInt(SUBSCRIBING_COUNT_TAG);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_subscribe_user, container, false);

        subscribersText = view.findViewById(R.id.subscribersText);
        subscribingText = view.findViewById(R.id.subscribingText);
        subscribeUserTabBarPadding = view.findViewById(R.id.subscribeUserTabBarPadding);
        subscribeUserViewPager = view.findViewById(R.id.subscribeUserViewPager);
        screenWidth = ScreenInfo.getScreenWidth(getActivity());

        setLayout();
        setPager();
        setButtons();
        return view;
    }

    private void setButtons() {
        subscribersText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the page already shown scrolls back to the top instead of
                // reloading it.
                if (getCurrentTab() == SUBSCRIBERS_TAB) {
                    subscribersFragment.scrollToTop();
                } else {
                    activateTab(SUBSCRIBERS_TAB);
                    subscribeUserViewPager.setCurrentItem(SUBSCRIBERS_TAB);
                }
            }
        });

        subscribingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCurrentTab() == SUBSCRIBING_TAB) {
                    subscribingFragment.scrollToTop();
                } else {
                    activateTab(SUBSCRIBING_TAB);
                    subscribeUserViewPager.setCurrentItem(SUBSCRIBING_TAB);
                }
            }
        });
    }

    private int getCurrentTab() {
        return subscribeUserViewPager.getCurrentItem();
    }

    private void setLayout() {
        ViewGroup.LayoutParams layoutParams = subscribeUserTabBarPadding.getLayoutParams();
        // Half of the bar width is subtracted so the bar is centred under the left header, which
        // sits at a quarter of the screen. For example, a screen 1080 wide and a bar 60 wide give
        // 270 - 30 = 240.
        layoutParams.width = (screenWidth / 4) - (getResources().getDimensionPixelSize(R.dimen.profile_page_tab_selected_bar_width) / 2);
        subscribeUserTabBarPadding.setLayoutParams(layoutParams);
    }

    private void setPager() {
        subscribersFragment = SubscribeUserListFragment.newInstance(userId, SUBSCRIBERS_TAB, subscribersCount);
        subscribingFragment = SubscribeUserListFragment.newInstance(userId, SUBSCRIBING_TAB, subscribingCount);
        List<Fragment> fragments = new Vector<>();
        fragments.add(subscribersFragment);
        fragments.add(subscribingFragment);
        subscribeUserAdapter = new CustomPagerAdapter(getChildFragmentManager(), fragments);
        subscribeUserViewPager.setAdapter(subscribeUserAdapter);
        // Keeps both list fragments alive off-screen, so switching pages does not recreate them or
        // lose their scroll position.
        subscribeUserViewPager.setOffscreenPageLimit(2);
        subscribeUserViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Runs for swipes as well as header taps, so the header alpha and bar position
                // follow the page however it was changed.
                activateTab(position);

                if (position == SUBSCRIBERS_TAB) {
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("switch_subscribers_tab");
                } else if (position == SUBSCRIBING_TAB) {
                    FirebaseLogEvent.getInstance(getContext()).sendFirebaseEvent("switch_subscribing_tab");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Jumps to the requested page without a scroll animation; setLayout has already placed the
        // bar under the first page.
        subscribeUserViewPager.setCurrentItem(tab, false);
    }

    private void activateTab(int position) {
        if (position == SUBSCRIBERS_TAB) {
            subscribersText.setAlpha(1f);
            subscribingText.setAlpha(0.3f);

            int moveTo = (screenWidth / 4) - (getResources().getDimensionPixelSize(R.dimen.profile_page_tab_selected_bar_width) / 2);
            viewChangeWidthAnimation(subscribeUserTabBarPadding, moveTo);
        } else if (position == SUBSCRIBING_TAB) {
            subscribersText.setAlpha(0.3f);
            subscribingText.setAlpha(1f);

            // Same centring as the first page but at three quarters of the screen: with 1080 and
            // 60 this gives 810 - 30 = 780.
            int moveTo = ((screenWidth * 3) / 4) - (getResources().getDimensionPixelSize(R.dimen.profile_page_tab_selected_bar_width) / 2);
            viewChangeWidthAnimation(subscribeUserTabBarPadding, moveTo);
        }
    }

    private void viewChangeWidthAnimation(View view, int width) {
        // Starts from the measured width, so a tap during an animation continues from where the
        // bar is now instead of jumping.
        ValueAnimator anim = ValueAnimator.ofInt(view.getMeasuredWidth(), width);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = val;
                // setLayoutParams is called on every frame so the changed width triggers a new
                // layout pass.
                view.setLayoutParams(layoutParams);
            }
        });
        anim.setDuration(150);
        anim.start();
    }

    /**
     * Both lists are updated because the same user can appear on either page, and this keeps their
     * subscription state consistent.
     */
    public void syncUserSubscription(User user, int subscription) {
        subscribersFragment.updateUserSubscription(user, subscription);
        subscribingFragment.updateUserSubscription(user, subscription);
    }
}
