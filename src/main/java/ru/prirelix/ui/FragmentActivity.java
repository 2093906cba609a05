/*
 * Base activity for the app's screens: it injects views after setContentView, gives root screens a
 * navigation drawer, launches a pending tutorial on creation, and reacts to connectivity and
 * logout broadcasts while in the foreground. Subclasses adjust it by overriding isRootActivity,
 * handleLogoutEvent, networkIsUp and networkIsDown. Receivers are registered in onResume and
 * removed in onPause, so broadcasts sent while the activity is paused are missed. The drawer
 * listener shares the saved title, navigation mode and preferences fields with the rest of the
 * class.
 */
package ru.prirelix.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import butterknife.Views;

import ru.prirelix.R;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.ui.tutorial.TutorialActivity;
import ru.prirelix.ui.tutorial.TutorialFourthActivity;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.utils.DB;

public class FragmentActivity extends ActionBarActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private int navigationMode;
    private CharSequence title;
    private Preferences preferences;

    protected boolean isTwoPane() {
        return false;
    }

    public void setActionBarTitle(final String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Views.inject(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The drawer toggle gets first claim on the item; if it consumes it, result stays true.
        // Otherwise Home finishes only non-root screens and is reported handled either way, and
        // other items go to the superclass.
        if (drawerToggle == null || !drawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    if (!isRootActivity()) {
                        finish();
                    }
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Only root screens get a drawer toggle; elsewhere drawerToggle stays null, which every
        // later use checks.
        if (isRootActivity()) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                    R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

                @Override
                public void onDrawerClosed(View view) {
                    // Restores what onDrawerOpened saved: standard mode gets the saved title back,
                    // any other mode is reinstated with an empty title.
                    if (navigationMode == ActionBar.NAVIGATION_MODE_STANDARD) {
                        getSupportActionBar().setTitle(title);
                    } else {
                        getSupportActionBar().setNavigationMode(navigationMode);
                        getSupportActionBar().setTitle("");
                    }
                    ActivityCompat.invalidateOptionsMenu(FragmentActivity.this);
                    // Closing the drawer once records that the side menu has been seen, which
                    // stops the automatic opening below on later creations.
                    if (!preferences.isSideMenuIsShown()) preferences.setSideMenuIsShown(true);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Saves the activity title and navigation mode for onDrawerClosed, then
                    // switches list navigation to standard so the app name can be shown as the
                    // title.
                    title = getTitle();
                    navigationMode = getSupportActionBar().getNavigationMode();
                    if (navigationMode == ActionBar.NAVIGATION_MODE_LIST) {
                        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    }
                    getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                    ActivityCompat.invalidateOptionsMenu(FragmentActivity.this);
                }
            };

            drawerLayout.setDrawerListener(drawerToggle);

            // Also fills the field that onDrawerClosed reads, before any drawer event can fire.
            preferences = getPreferences();
            if (!preferences.isSideMenuIsShown()) {
                // Until the side menu is marked as shown, the drawer opens itself 2000 ms after
                // creation.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }, 2000);
            }
        }

        // Aligns the drawer indicator with the drawer's current state, which may have been
        // restored from saved state.
        if (drawerToggle != null)
            drawerToggle.syncState();

    }

    protected Preferences getPreferences() {
        if (preferences == null) {
            preferences = new Preferences(this);
        }
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        // The tutorial check runs only when the intent has extras and is.tutorial is not true; the
        // TutorialActivity intent below sets that flag, so the screen it opens starts no further
        // tutorial. An intent with no extras skips the check.
        if (b != null) {
            boolean isLaunchedAsTutorial = b.getBoolean("is.tutorial", false);
            if (!isLaunchedAsTutorial) {
                launchNewTutorialIfAny();
            }
        }
    }

    private void launchNewTutorialIfAny() {
        DB db = new DB(this);
        // A value of 3 opens TutorialActivity with tutorial index 2 (3 − 1), a value of 4 opens
        // TutorialFourthActivity with no extras, and any other value launches nothing.
        if (db.GetTutorialNew() == 3) {
            Intent t = new Intent(this, TutorialActivity.class);
            t.putExtra("tutorial", db.GetTutorialNew() - 1);
            t.putExtra("is.tutorial", true);
            t.putExtra("value", true);
            startActivity(t);
        } else if (db.GetTutorialNew() == 4) {
            Intent t = new Intent(this, TutorialFourthActivity.class);
            startActivity(t);
        }

    }

    BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes on a logout broadcast unless a subclass overrides handleLogoutEvent to
            // return false.
            if (handleLogoutEvent()) {
                LogUtils.d(FragmentActivity.class.getName(), "got logout event");
                finish();
            }
        }
    };

    BroadcastReceiver showTutorialBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(FragmentActivity.class.getName(), "showTutorialBroadcastReceiver: " + intent.getExtras());
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing network-info extra is treated like a lost connection, so networkIsDown is
            // called.
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                FragmentActivity.this.networkIsUp();
            } else {
                FragmentActivity.this.networkIsDown();
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(FragmentActivity.class.getName(), "onResume");
        IntentFilter af = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity broadcasts come through the context's receiver, while logout and tutorial
        // events use the in-process LocalBroadcastManager; onPause has to undo both kinds.
        registerReceiver(receiver, af);

        LocalBroadcastManager.getInstance(this).registerReceiver(
                logoutBroadcastReceiver, new IntentFilter(BroadcastEvent.LOGOUT.getAction()));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                showTutorialBroadcastReceiver, new IntentFilter(BroadcastEvent.SHOW_TUTORIAL.getAction()));
    }

    @Override
    protected void onPause() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed so the local receivers and super.onPause still run.
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
        // these two were registered with the local broadcast manager
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showTutorialBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
        super.onPause();
    }

    /**
     * Uses the runtime class name, so log lines from networkIsUp and networkIsDown name the
     * concrete subclass.
     */
    protected String getTag() {
        return getClass().getName();
    }

    protected void networkIsUp() {
        LogUtils.d(getTag(), "networkIsUp");
    }

    protected void networkIsDown() {
        LogUtils.d(getTag(), "networkIsDown");
    }

    protected boolean isRootActivity() {
        return false;
    }

    protected boolean handleLogoutEvent() {
        return true;
    }

    public void refreshInProgress(boolean isActive) {
        supportInvalidateOptionsMenu();
        setSupportProgressBarIndeterminateVisibility(isActive);
    }


}
