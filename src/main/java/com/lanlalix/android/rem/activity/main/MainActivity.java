/*
 * Main screen: a navigation drawer beside a content frame into which each section's fragment is
 * swapped. onCreate builds the toolbar, fills the drawer header from the stored user, and sets
 * which menu items are visible from a preference and the purchase state. It routes header taps and
 * menu picks into selectDrawerItem, which either replaces the fragment and sets the title, or
 * opens a link, email or activity. mTitle is shared by setTitle, the drawer toggle callbacks and
 * the saved state. The bus listeners are subscribed in onResume and unsubscribed in onPause, and
 * they refresh the header and menu items.
 */
package com.lanlalix.android.rem.activity.main;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.about.LicensesActivity;
import com.lanlalix.android.rem.activity.main.fragment.AddTimeFragment;
import com.lanlalix.android.rem.activity.main.fragment.DaysFragment;
import com.lanlalix.android.rem.activity.main.fragment.DownloadFragment;
import com.lanlalix.android.rem.activity.main.fragment.SettingsFragment;
import com.lanlalix.android.rem.activity.message.MyMessageShowActivity;
import com.lanlalix.android.rem.activity.purchase.PurchaseActivity;
import com.lanlalix.android.rem.activity.user.UserProfileFragment;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.dialog.ConfirmDialog;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.bus.BusListener;
import com.lanlalix.android.rem.util.bus.BusProvider;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;
import com.lanlalix.android.rem.util.typeface.CustomTypefaceSpan;

public class MainActivity extends CustomAppCompatActivity {

    // bus listener channel
    private BusListener<User> userListener = new BusListener<User>(User.class) {
        // Fires for a User on the user channel and redraws the header name and avatar. It does not
        // assign mUser, so purchase checks still read the copy loaded in onCreate. cancelEvents
        // then clears the persisted events of all three channels, not just this one.
        @Override
        public void notifyEvent(User response) {
            mTvUsername.setText(response.getFullName());
            Utils.setUserAvatar(mActivity, response.getImageURL(), mIvAvatar);

            cancelEvents();
        }
    };
    /**
     * Shows the message menu item when the event value is true and hides it when false, overriding
     * the preference value read in onCreate.
     */
    private BusListener<Boolean> myMessageListener = new BusListener<Boolean>(Boolean.class) {
        @Override
        public void notifyEvent(Boolean response) {
            mNavigationView.getMenu().findItem(R.id.drawer_message).setVisible(response);

        }
    };

    /**
     * Shows the purchase pack item on true and hides it on false. onCreate sets the same item from
     * the negation of isPurchasedPack.
     */
    private BusListener<Boolean> purchaseListener = new BusListener<Boolean>(Boolean.class) {
        @Override
        public void notifyEvent(Boolean response) {
            mNavigationView.getMenu().findItem(R.id.drawer_purchase_pack).setVisible(response);

        }
    };
    /**
     * Recipient address for the suggestions email sent from the drawer_about_suggestions item.
     */
    private static final String EMAIL = "info@homecoming.example";

    // firebase analytics
    private static final String ANALYTICS_NAME = "DaysList";

    private static final String URL_TWITTER = "https://twitter.com/SampleApp";
    private static final String URL_FACEBOOK = "https://www.facebook.com/SampleApp-1000000000000001/";
    /**
     * Opened by the drawer_about_sg item.
     */
    private static final String URL_LANLALIX = "http://developer.example";
    /**
     * Opened by the drawer_about_app item.
     */
    private static final String URL_BACKHOME = "http://homecoming.example/";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String EXTRA_DRAWER_MENU_ITEM = "drawer_menu_item";
    private static final String EXTRA_TITLE = "title";

    /**
     * Same object as this, assigned in onCreate. Inner listeners use it because inside them this
     * refers to the listener.
     */
    private Activity mActivity;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Current section title. Drawer closing puts it back on the toolbar after drawer opening
     * replaced it with the app name.
     */
    private CharSequence mTitle;

    private RoundedImageView mIvAvatar;
    private TextView mTvUsername;
    /**
     * Loaded once in onCreate. The drawer_purchase_pack case reads this copy to decide between a
     * toast and the purchase screen.
     */
    private User mUser;
    private ActionBar mActionBar;
    /**
     * Saved with the instance state and restored from it. The default is -1 when the key is
     * absent.
     */
    private int mActiveMenuItemId;

    // request code for permission
    private static final int RC_PERMISSION_WRITE_EXTERNAL_STORAGE = 10;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);

        // ToolBar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextAppearance(this, R.style.ToolbarText);

        setSupportActionBar(mToolbar);
        // mActionBar has to be set before any setTitle call, because the overridden setTitle
        // writes to it and selectDrawerItem calls setTitle later in onCreate.
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mActivity = this;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        // add color to drawer status bar
        mDrawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this,
                R.color.primary_color));

        // add header
        View navigationHeader = mNavigationView.inflateHeaderView(R.layout.drawer_header);
        // Both views come from the inflated header, not the activity layout, so they are looked up
        // on navigationHeader.
        mIvAvatar = (RoundedImageView) navigationHeader.findViewById(R.id.drawer_avatar);
        mTvUsername = (TextView) navigationHeader.findViewById(R.id.drawer_username);
        // get stored user data
        mUser = PersistenceUtils.getInstance().getUser(this);
        // set avatar image
        Utils.setUserAvatar(this, mUser.getImageURL(), mIvAvatar);
        // user full name
        mTvUsername.setText(mUser.getFullName().toUpperCase());

        // show/hide my message option if exist or not message
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The message item is hidden unless the preference is stored as true. A missing key falls
        // back to false.
        mNavigationView.getMenu().findItem(R.id.drawer_message)
                .setVisible(sharedPref.getBoolean("pref_show_message_link", false));
        // hide/show purchase pack option
        mNavigationView.getMenu().
                findItem(R.id.drawer_purchase_pack).setVisible(!mUser.isPurchasedPack());

        // apply specific fonts for drawer menu items
        applyBoldFont(mNavigationView.getMenu().findItem(R.id.drawer_cat_about));
        // Each call loads the typeface from assets again. See applyBoldFont.
        applyBoldFont(mNavigationView.getMenu().findItem(R.id.drawer_cat_like));

        // user click
        navigationHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sound feedback for user tap
                SoundManager.getInstance(MainActivity.this).playTap();

                // Opens the same profile fragment and title as the drawer_profile menu item, but
                // without going through selectDrawerItem.
                Fragment fragment = UserProfileFragment.newInstance();
                loadFragment(fragment);
                setTitle(R.string.title_activity_user_profile);

                // close drawer
                mDrawerLayout.closeDrawers();
            }
        });

        // set a Listener for handling navigation menu items
        mNavigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem menuItem) {
                        // sound feedback for user tap
                        SoundManager.getInstance(MainActivity.this).playTap();

                        selectDrawerItem(menuItem.getItemId());

                        // close navigation drawer
                        mDrawerLayout.closeDrawers();

                        // Returning true makes the NavigationView show the tapped item as
                        // selected.
                        return true;
                    }
                }
        );

        // set a Toggle DrawerToggle to replace the Up button
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.action_open,
                R.string.action_close) {

            /** Called when a mDrawerLayout has settled in a completely open state. */
            public void onDrawerOpened(final View drawerView) {
                // Set the title on the Toolbar when drawer open
                mToolbar.setTitle(R.string.app_name);

                // The toolbar title is changed before super runs, so the toggle's own handling
                // sees the new title already in place.
                super.onDrawerOpened(drawerView);
            }

            /** Called when a mDrawerLayout has settled in a completely closed state. */
            public void onDrawerClosed(final View view) {
                // Set the title on the Toolbar when drawer closed
                mToolbar.setTitle(mTitle);

                super.onDrawerClosed(view);
            }
        };
        // Set the DrawerToggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // select the default item on first launch
        if (savedInstanceState == null) {
            // set default selected option
            MenuItem menuItem = mNavigationView.getMenu().findItem(R.id.drawer_days);
            // The item is checked only on first launch. On recreation the NavigationView and the
            // fragment manager restore their own state.
            menuItem.setChecked(true);
            // show days item list
            selectDrawerItem(R.id.drawer_days);
        } else {
            // Only the drawer item id and the section's title are read back on recreation. The
            // visible fragment is restored by the fragment manager itself, so no fragment is loaded
            // here, which would stack a second one over it.
            mActiveMenuItemId = savedInstanceState.getInt(EXTRA_DRAWER_MENU_ITEM, -1);
            // Sets the title through the override, so mTitle is restored too and the drawer close
            // handler shows the right text.
            setTitle(savedInstanceState.getCharSequence(EXTRA_TITLE));
        }

        // Runs on every creation, including recreation after rotation. Nothing is prompted again
        // once all three permissions are granted.
        checkPermission();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void setTitle(final CharSequence title) {
        // Activity.setTitle(int) passes the resolved text here, so the string-resource calls in
        // selectDrawerItem also update mTitle and the action bar.
        mTitle = title;
        mActionBar.setTitle(mTitle);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id and the title are saved. The fragment itself is saved by the fragment
        // manager.
        outState.putInt(EXTRA_DRAWER_MENU_ITEM, mActiveMenuItemId);
        outState.putCharSequence(EXTRA_TITLE, mTitle);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can redraw its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        // Each subscribe here has a matching unSubscribe in onPause, so the listeners touch the
        // views only while the activity is resumed.
        super.onResume();

        /*  Subscribe events */
        // bus event: user listener
        BusProvider.getInstance().subscribe(
                "USER_NAVIGATION_DRAWER_BUS_CHANNEL", userListener);
        // bus event: my message listener
        BusProvider.getInstance().subscribe(
                "MY_MESSAGE_BUS_CHANNEL", myMessageListener);
        // bus event: purchase listener
        BusProvider.getInstance().subscribe(
                "PURCHASE_BUS_CHANNEL", purchaseListener);

        // firebase analytics
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    @Override
    public void onPause() {
        // Unsubscribes the same three channel and listener pairs that onResume subscribed.
        super.onPause();
        // unregister to bus
        BusProvider.getInstance().unSubscribe(
                "USER_NAVIGATION_DRAWER_BUS_CHANNEL", userListener);
        // bus event: my message listener
        BusProvider.getInstance().unSubscribe(
                "MY_MESSAGE_BUS_CHANNEL", myMessageListener);
        // bus event: purchase listener
        BusProvider.getInstance().unSubscribe(
                "PURCHASE_BUS_CHANNEL", purchaseListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        if (requestCode == RC_PERMISSION_WRITE_EXTERNAL_STORAGE) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE given the order
            // used in checkPermission. An empty array, or that permission denied, finishes the
            // activity. A denial of only read or camera leaves it open.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // close app
                finish();
            }
        }
    }

    /**
     * Cancel bus listeners event
     */
    private void cancelEvents() {
        // Removes the stored event on each of the three channels that onResume subscribes to.
        BusProvider.getInstance().removePersistEvent("USER_NAVIGATION_DRAWER_BUS_CHANNEL");
        BusProvider.getInstance().removePersistEvent("MY_MESSAGE_BUS_CHANNEL");
        BusProvider.getInstance().removePersistEvent("PURCHASE_BUS_CHANNEL");
    }

    /**
     * Check NavigationDrawer selected item
     *
     * @param id menu item id
     */
    private void selectDrawerItem(final int id) {
        // navigation item click
        switch (id) {
            // Section ids swap the fragment and set the title, and the remaining ids open links,
            // email, sharing or other activities. An id not listed here does nothing.
            case R.id.drawer_about_app:
                FirebaseAnalyticsUtils.sendEvent(this, "TapAboutREM");
                Utils.launchURL(mActivity, URL_BACKHOME);
                break;
            case R.id.drawer_about_suggestions:
                FirebaseAnalyticsUtils.sendEvent(this, "TapSuggestions");
                Utils.sendEmail(mActivity, "[REM Volver a casa] Sugerencia", "", EMAIL);
                break;
            case R.id.drawer_about_privacy:
                FirebaseAnalyticsUtils.sendEvent(this, "TapPrivacyPolicy");
                Utils.launchURL(mActivity, APIHelper.URL_PRIVACY_POLICY);
                break;
            case R.id.drawer_about_terms:
                FirebaseAnalyticsUtils.sendEvent(this, "TapTermsAndConditions");
                Utils.launchURL(mActivity, APIHelper.URL_TERMS_AND_CONDITIONS);
                break;
            case R.id.drawer_about_fibhulp:
                // Unlike the cases around it, the analytics event here is sent after the link is
                // launched.
                Utils.launchURL(mActivity, "http://www.clinic.example/");
                FirebaseAnalyticsUtils.sendEvent(this, "TapAboutEFSyP");
                break;
            case R.id.drawer_about_sg:
                FirebaseAnalyticsUtils.sendEvent(this, "TapAboutLanlaLix");
                Utils.launchURL(mActivity, URL_LANLALIX);
                break;
            case R.id.drawer_about_licenses:
                startActivity(new Intent(this, LicensesActivity.class));
                break;
            case R.id.drawer_about_rate:
                FirebaseAnalyticsUtils.sendEvent(this, "RateApp");
                // Tries the store app's market scheme first. The web fallback runs only if
                // launchURL lets ActivityNotFoundException reach this catch.
                try {
                    Utils.launchURL(mActivity, "market://details?id=" + getPackageName());
                } catch (ActivityNotFoundException anfe) {
                    Utils.launchURL(mActivity, "https://play.google.com/store/apps/details?id="
                            + getPackageName());
                }
                break;
            case R.id.drawer_about_share:
                FirebaseAnalyticsUtils.sendEvent(this, "ShareApp");
                Utils.shareIntent(mActivity, Utils.textForShareApp(), R.drawable.day0);
                break;
            case R.id.drawer_about_follow_fb:
                FirebaseAnalyticsUtils.sendEvent(this, "TapFollowFacebook");
                try {
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    Utils.launchURL(mActivity, "fb://page/1000000000000001"); // page ID
                } catch (Exception e) {
                    Utils.launchURL(mActivity, "https://www.facebook.com/SampleApp-1000000000000001");
                }
                break;
            case R.id.drawer_about_follow_tw:
                FirebaseAnalyticsUtils.sendEvent(this, "TapFollowTwitter");
                Utils.launchURL(mActivity,"https://twitter.com/intent/follow?user_id=100000000000000001");
                break;
            // Also the default section chosen in onCreate on first launch.
            case R.id.drawer_days:
                // show days list
                loadFragment(DaysFragment.newInstance());
                setTitle(R.string.drawer_days);
                break;
            case R.id.drawer_add_time:
                // show add time fragment
                loadFragment(AddTimeFragment.newInstance());
                setTitle(R.string.drawer_add_time_title);
                break;
            case R.id.drawer_profile:
                loadFragment(UserProfileFragment.newInstance());
                setTitle(R.string.title_activity_user_profile);
                // close drawer
                mDrawerLayout.closeDrawers();
                break;
            case R.id.drawer_settings:
                loadFragment(SettingsFragment.newInstance());
                setTitle(R.string.drawer_settings);
                break;
            case R.id.drawer_download_manager:
                loadFragment(DownloadFragment.newInstance());
                setTitle(R.string.drawer_download_manager);
                break;
            case R.id.drawer_message:
                // Opens the message screen only when a message is persisted. Otherwise it shows a
                // toast, even though the item can be visible.
                if (PersistenceUtils.getInstance().existMessage(this)) {
                    startActivity(new Intent(this, MyMessageShowActivity.class));
                } else {
                    Toast.makeText(this, R.string.my_message_no_exist,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.drawer_purchase_pack:
                // Uses the mUser copy from onCreate, so a purchase made since then shows the
                // purchase screen, not the toast.
                if (mUser.isPurchasedPack()) {
                    Toast.makeText(this, R.string.purchase_already_done,
                            Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(this, PurchaseActivity.class));
                }
                break;
        }
    }


    /**
     * Load fragment
     *
     * @param fragment fragment to load
     */
    private void loadFragment(Fragment fragment) {
        // replace removes whatever fragment is in content_frame. No back stack entry is added, so
        // Back does not return to the previous section.
        getSupportFragmentManager()
                .beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Request permission to write in external storage
     */
    private void checkPermission() {
        // check write permission (Android >= 6)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Check if we have write permission
            int writePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Check if we have read permission
            int readPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            // Check if we have camera permission
            int cameraPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);

            // A missing grant for any one of the three permissions starts the request flow.
            if (writePermission != PackageManager.PERMISSION_GRANTED ||
                    readPermission != PackageManager.PERMISSION_GRANTED ||
                    cameraPermission != PackageManager.PERMISSION_GRANTED) {
                // If don't have permission so prompt the user.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.CAMERA)) {
                    // All three permissions share one request code, and onRequestPermissionsResult
                    // matches on that code.
                    ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA},
                            RC_PERMISSION_WRITE_EXTERNAL_STORAGE);
                } else {
                    new ConfirmDialog(this,
                            R.string.permissions_dialog_title,
                            R.string.permissions_dialog_write,
                            true,
                            new DialogInterface.OnClickListener() {
                                // Runs when the dialog's positive button is tapped and makes the
                                // same three-permission request as the direct path.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // We don't have permission so prompt the user
                                    ActivityCompat.requestPermissions(mActivity,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    Manifest.permission.CAMERA},
                                            RC_PERMISSION_WRITE_EXTERNAL_STORAGE);
                                }
                            }).show();
                }
            }
        }
    }

    /**
     * Apply bold font for menu title
     *
     * @param item menu item
     */
    private void applyBoldFont(MenuItem item) {
        // Loads the bold font from the assets folder by path on each call.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/AdventPro-Bold.ttf");
        SpannableString s = new SpannableString(item.getTitle());
        // The span covers the whole title, from 0 to its length. The inclusive flags also stretch
        // it over text inserted at either end.
        s.setSpan(new CustomTypefaceSpan("", tf), 0, s.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // set Accent color for all my menu titles
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(
                ContextCompat.getColor(MainActivity.this, R.color.primary_accent_color));
        // The accent colour span spans the same full range as the font span.
        s.setSpan(foregroundSpan, 0, s.length(), 0);

        // The spanned title replaces the plain one, so the item shows the bold font and the accent
        // colour.
        item.setTitle(s);
    }
}
