/*
 * Shows one day's sections as swipeable tabs under a collapsing toolbar tinted with the day's
 * color. onCreate reads the Day and an optional Section from the launching intent, builds a
 * SectionAdapter over the day's section list and links the TabLayout to the ViewPager. It then
 * colors the bars, sets one icon per tab and opens the tab matching the requested section. The
 * adapter, the tab icons and the initial selection all index the same getSections() list, so their
 * positions line up. Back, from the toolbar or the system, restarts MainActivity in a cleared
 * task.
 */
package com.lanlalix.android.rem.activity.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.detail.fragment.SectionFragment;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

public class DayDetailsActivity extends CustomAppCompatActivity {

    private static final String ANALYTICS_NAME = "Day";

    /**
     * Intent keys read in onCreate: the Day is required because its id and title are used at once,
     * the Section only picks the starting tab, and the boolean plays the done sound when true.
     */
    public static final String EXTRA_DAY = "day";
    public static final String EXTRA_SECTION = "section";
    public static final String EXTRA_EVENT_CREATED = "event_created";

    private Day mDay;
    private Section mSection;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private AppBarLayout mAppBarLayout;
    private ImageView mCollapsingImage;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private Toolbar mToolbar;
    private ActionBar mActionBar;
    /**
     * Same object as this, kept for use as the context when resolving color resources.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_detail);
        // Toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextAppearance(this, R.style.ToolbarText);
        setSupportActionBar(mToolbar);
        // Get the ActionBar here to configure the way it behaves.
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mActivity = this;
        // Must run before the typeface and adapter steps, which use the views it looks up.
        initViews();

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/AdventPro-Medium.ttf");
        mCollapsingToolbarLayout.setCollapsedTitleTypeface(tf);
        mCollapsingToolbarLayout.setExpandedTitleTypeface(tf);
        mDay = getIntent().getParcelableExtra(EXTRA_DAY);
        mSection = getIntent().getParcelableExtra(EXTRA_SECTION);
        View view = findViewById(R.id.main_view);
        // The page background uses the light variant of the day's color, while changeAppBarColor
        // uses the full one for the bars.
        view.setBackgroundColor(ContextCompat.getColor(DayDetailsActivity.this, Utils.getDayColorLight(mDay.getId())));
        SectionAdapter adapter = new SectionAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        // setupWithViewPager builds the tabs from the adapter, so setTabIcons and the tab selection
        // can only run after it.
        mTabLayout.setupWithViewPager(mViewPager);
        //for change the status bar, toolbar and tabs
        changeAppBarColor();
        //for set icons to tabs
        setTabIcons();
        //select the tab of the requested section
        mViewPager.setCurrentItem(getSelectedSection());
        mCollapsingToolbarLayout.setTitle(mDay.getTitle().toUpperCase());

        boolean eventCreated = getIntent().getBooleanExtra(EXTRA_EVENT_CREATED, false);
        if (eventCreated) {
            SoundManager.getInstance(this).playDone();
        }

        // Added after setCurrentItem, so selecting the starting tab makes no tap sound; later
        // swipes and tab taps do.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                SoundManager.getInstance(DayDetailsActivity.this).playTap();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(DayDetailsActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

    }

    /**
     * Public so callers holding this activity can collapse the app bar; the second argument
     * animates the change.
     */
    public void collapseToolbar() {
        mAppBarLayout.setExpanded(false, true);
    }

    /**
     * One ColorDrawable from the day's color backs the collapsing layout, app bar, toolbar, tabs,
     * action bar and header image, so they show a single flat color; the status bar is tinted only
     * on Lollipop and newer, where Window.setStatusBarColor exists.
     */
    private void changeAppBarColor() {
        int color = Utils.getDayColor(mDay.getId());
        ColorDrawable drawable = new ColorDrawable(ContextCompat.getColor(mActivity, color));
        mCollapsingToolbarLayout.setBackground(drawable);
        mAppBarLayout.setBackground(drawable);
        mToolbar.setBackground(drawable);
        mTabLayout.setBackground(drawable);
        mActionBar.setBackgroundDrawable(drawable);
        mCollapsingImage.setImageDrawable(drawable);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(mActivity, color));
        }
    }

    /**
     * Tab i takes the icon for the type of section i; this relies on the tab count equalling the
     * section count, which holds because setupWithViewPager made one tab per adapter page.
     */
    private void setTabIcons() {
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            mTabLayout.getTabAt(i).setIcon(Utils.getTabIcon(mDay.getSections().get(i).getType()));
        }
    }

    /**
     * Maps the requested section's type to a fixed tab index, which assumes the day lists its
     * sections in that order; for example a PRACTICE section opens tab 1, the second tab, while a
     * null section or any other type opens tab 0.
     */
    private int getSelectedSection() {
        if (mSection == null) {
            return 0;
        }
        switch (mSection.getType()) {
            case PRACTICE:
                return 1;
            case INTEGRATE:
                return 2;
            case AMLP:
                return 3;
            default:
                return 0;
        }
    }

    private void initViews() {
        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mCollapsingImage = (ImageView) findViewById(R.id.collapsing_image);
    }

    /**
     * Pages the day's sections, one fragment each; FragmentPagerAdapter calls getItem only when
     * the fragment for a position is not already held by the FragmentManager.
     */
    public class SectionAdapter extends FragmentPagerAdapter {


        public SectionAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mDay.getSections().size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment receives the whole day together with the section at that position.
            return SectionFragment.newInstance(mDay, mDay.getSections().get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tabs have no text titles; they show only the icons set in setTabIcons.
            return null;
        }
    }

}
