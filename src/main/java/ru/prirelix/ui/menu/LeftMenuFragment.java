/*
 * Drives the app's side drawer: it builds a list of menu rows, shows them through MenuItemAdapter,
 * opens the chosen screen and runs logout. The rows live in the menu field; createMenuItems
 * rebuilds them and createAdapter then copies them into a fresh adapter. Both run in
 * onActivityCreated and again when a banner broadcast arrives. While the fragment is resumed,
 * local broadcasts either just redraw the rows or rebuild them. Logout goes through a confirmation
 * dialog, then a loader that calls the server, then local cleanup and a jump to AuthActivity.
 */
package ru.prirelix.ui.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prirelix.APIActivity;
import ru.prirelix.PrirelixApplication;
import ru.prirelix.R;
import ru.prirelix.activity.AuthActivity;
import ru.prirelix.api.PrirelixAPI;
import ru.prirelix.api.auth.LogoutCommand;
import ru.prirelix.api.domain.Banner;
import ru.prirelix.api.profile.SaveTokenCommand;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.srv.BannerService;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.ParsePushHelper;
import ru.prirelix.util.Preferences;
import ru.prirelix.utils.DB;

public class LeftMenuFragment extends ListFragment {

    private MenuItemAdapter adapter;
    /**
     * One list is reused for every rebuild. createAdapter copies its entries, so a change to this
     * list reaches the screen only after createAdapter runs again.
     */
    private List<MenuItem> menu = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        LogUtils.d(ListFragment.class.getName(), "onAttach");

        // These checks run on every attach, so reattaching the fragment repeats the balance and
        // tutorial service requests and the push registration check.
        checkBalance();
        checkTutorials();
        checkPushRegistration();
        // Any failure here, including the cast when the application object is not a
        // PrirelixApplication, is only logged, so the drawer still attaches.
        try {
            PrirelixApplication prirelixApplication = (PrirelixApplication) getActivity().getApplication();
            prirelixApplication.fetchProfile();
        } catch (Exception e) {
            LogUtils.d(LeftMenuFragment.class.getName(), e);
        }
    }

    private void checkBalance() {
        Intent intent = new Intent(getActivity(), BackgroundService.class);
        intent.putExtra("action_id", "check_balance");
        getActivity().startService(intent);
    }

    private void checkTutorials() {
        DB db = new DB(getActivity());
        // The tutorial check runs only while the stored value is below 10; at 10 or more no
        // service is started.
        if (db.GetTutorialNew() < 10) {
            Intent intent = new Intent(getActivity(), BackgroundService.class);
            intent.putExtra("action_id", "check_tutorials");
            getActivity().startService(intent);
        }
    }

    private void checkPushRegistration() {
        ParsePushHelper.checkPushRegistration(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogUtils.d(ListFragment.class.getName(), "onActivityCreated");

        // Rows must exist before the adapter is built, because createAdapter copies whatever the
        // menu list holds at that moment.
        createMenuItems();
        createAdapter();

        getListView().setBackgroundColor(getResources().getColor(R.color.drawer_background));
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        getListView().setCacheColorHint(getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same refresh receiver is registered under three actions; the single
        // unregisterReceiver call in onPause removes all three registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                refreshListBroadcastReceiver,
                new IntentFilter(BroadcastEvent.DEBT_STATUS_CHANGED.getAction()));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                refreshListBroadcastReceiver,
                new IntentFilter(BroadcastEvent.MY_REQUEST_NUMBER_CHANGED.getAction()));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                refreshListBroadcastReceiver,
                new IntentFilter(BroadcastEvent.USER_PROFILE_IS_FETCHED.getAction()));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                regenerateListBroadcastReceiver,
                new IntentFilter(BroadcastEvent.BANNER_SHOWED.getAction()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, so no broadcast reaches the fragment while it is paused and no
        // receiver is registered twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshListBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(regenerateListBroadcastReceiver);
    }

    BroadcastReceiver refreshListBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // adapter stays null until onActivityCreated, so a broadcast that arrives before then
            // is ignored.
            if (adapter != null) {
                LogUtils.d(ListFragment.class.getName(), "notifyDataSetChanged()");
                notifyDataSetChanged();
            }
        }
    };

    BroadcastReceiver regenerateListBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                // Unlike the refresh receiver, this one rebuilds the rows and swaps in a new
                // adapter, so banner changes appear; the notify call that follows goes to the new
                // adapter.
                createMenuItems();
                createAdapter();
                LogUtils.d(ListFragment.class.getName(), "regenerateListBroadcastReceiver notifyDataSetChanged()");
                notifyDataSetChanged();
            }
        }
    };

    // Creating the Adapter
    private void createAdapter() {
        // A new adapter is made on each call instead of clearing the old one, and setListAdapter
        // replaces the previous adapter.
        adapter = new MenuItemAdapter(getActivity());
        for (MenuItem item : menu) {
            adapter.add(item);
        }
        setListAdapter(adapter);
    }

    private void createMenuItems() {
        // Cleared first because the same list is reused; without this, every rebuild would append
        // a second copy of every row.
        menu.clear();

        // добавляем пункты меню
        menu.add(new MenuItem(MenuItemType.SEPARATOR));
        menu.add(new MenuItem(MenuItemIdentifier.PROFILE, "Profile", 0, MenuItemType.PROFILE));
        menu.add(new MenuItem(MenuItemType.PAYMENT_STATUS));
        // Built once the fragment is added; a rebuild triggered by BANNER_SHOWED drops a banner
        // that was used. Only the first banner is used, and an empty list adds nothing.
        if (isAdded()) {
            BannerService bannerService = new BannerService(getActivity());
            List<Banner> banners = bannerService.getMenuBanners();
            // The first three rows are separator, profile and payment status; a banner and an
            // EMPTY spacer become the fourth and fifth rows, and MenuHelper's rows follow.
            if (banners.size() > 0) {
                menu.add(new MenuItem(banners.get(0)));
                menu.add(new MenuItem(MenuItemType.EMPTY));
            }
        }

        menu.addAll(MenuHelper.getMenuItems(getActivity()));
    }

    private void notifyDataSetChanged() {
        // Exceptions from the adapter are logged and swallowed, so a receiver callback does not
        // propagate them.
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            LogUtils.e(LeftMenuFragment.class.getName(), e);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MenuItem menuItem = (MenuItem) l.getItemAtPosition(position);

        // Clicks do nothing on rows without an identifier, such as separators, spacers, the
        // payment status row and banners, or on rows whose identifier has no activity class. The
        // QUIT row reaches the logout branch only if its identifier also reports an activity
        // class.
        if ((menuItem == null) || (menuItem.id == null) || (menuItem.id.getActivityClass() == null)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        // The row label becomes the Screen parameter of the analytics event; the profile row sends
        // the literal "Profile".
        params.put("Screen", menuItem.label);
        FlurryAgent.logEvent("Open page from side menu", params);

        if (menuItem.id == MenuItemIdentifier.QUIT) {
            showLogoutConfirmation();
        } else {
            openMenuItem(menuItem);
        }
    }

    private void showLogoutConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.logout));
        builder.setMessage(getString(R.string.logout_confirm));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts the logout; the negative button's listener does
                // nothing beyond the dialog closing.
                logout();
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        builder.show();
    }

    private void logout() {
        FlurryAgent.logEvent("Logout");
        // restartLoader with id 1 drops any earlier loader under that id, so each confirmed logout
        // sends fresh requests instead of reusing a finished result.
        getActivity().getSupportLoaderManager().restartLoader(1, new Bundle(), logoutCallbacks);
    }

    private void logoutLocal() {
        PrirelixAPI.getInstance(getActivity()).setIsLoggedIn(false);

        Preferences p = new Preferences(getActivity());
        p.clear();

        AlarmService alarmService = new AlarmService(getActivity());
        alarmService.clearPreferences();
        alarmService.removeLocalAlarms();

        // Cache-clearing errors are logged and skipped, so a failure here does not stop
        // logoutInner from running afterwards in onLoadFinished.
        try {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiscCache();
        } catch (Exception e) {
            LogUtils.d(LeftMenuFragment.class.getName(), e);
        }
    }

    /**
     * The host activity must be an APIActivity, because the create, finish and reset callbacks all
     * cast to it to toggle the progress indicator.
     */
    protected LoaderManager.LoaderCallbacks<Response> logoutCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

        @Override
        public Loader<Response> onCreateLoader(int id, Bundle args) {
            ((APIActivity) getActivity()).refreshInProgress(true);

            // The loader's result is whatever LogoutCommand returns; the response of the token
            // call is discarded.
            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    // The empty push token goes out first, while the session still names the user.
                    SaveTokenCommand tokenCmd = new SaveTokenCommand(getActivity());
                    tokenCmd.setToken("");
                    tokenCmd.getResponse();
                    LogoutCommand cmd = new LogoutCommand(getActivity());

                    Response response = null;
                    response = cmd.getResponse();
                    return response;
                }
            };
        }

        // Finishes the logout whatever response arrives, because the data is never inspected.
        // Local state is wiped only now: it clears the session cookie the requests above need.
        @Override
        public void onLoadFinished(Loader<Response> loader, Response data) {
            ((APIActivity) getActivity()).refreshInProgress(false);
            getActivity().supportInvalidateOptionsMenu();
            logoutLocal();

            logoutInner();
        }

        @Override
        public void onLoaderReset(Loader<Response> loader) {
            // A reset clears the progress indicator and refreshes the options menu without logging
            // out; any exception here is logged instead of thrown.
            try {
                ((APIActivity) getActivity()).refreshInProgress(false);
                getActivity().supportInvalidateOptionsMenu();
            } catch (Exception e) {
                LogUtils.e(LeftMenuFragment.class.getName(), e);
            }
        }
    };

    private void logoutInner() {
        // The drawer closes, the push channel subscription ends and AuthActivity starts; only then
        // do other listeners receive the LOGOUT broadcast.
        closeDrawerLayout();
        ParsePushHelper.unSubscribeFromParseChannel();
        startActivity(new Intent(getActivity(), AuthActivity.class));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(BroadcastEvent.LOGOUT.getAction()));
    }

    // при выборе элемента меню в ListView
    private void openMenuItem(final MenuItem menuItem) {
        Preferences p = new Preferences(getActivity());

        closeDrawerLayout();
        // When the live-only preference is on, a SLEEPY row is redirected to SLEEPY_CUSTOM. This
        // overwrites the row's own id, so later clicks on the same object and the saved drawer row
        // both use SLEEPY_CUSTOM.
        if ((menuItem.id == MenuItemIdentifier.SLEEPY) && p.isOnlyLive()) {
            menuItem.id = MenuItemIdentifier.SLEEPY_CUSTOM;
        }

        // run after delay
        int delay = 0;
        // Even with a delay of 0, the activity starts on a later pass of the main thread's message
        // loop, after this click handler and the drawer close call return.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intentSubActivity = new Intent(getActivity(), menuItem.id.getActivityClass());
                // The two flags occupy separate bits, so adding them gives the same value as
                // combining them with a bitwise or.
                intentSubActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intentSubActivity);
            }
        }, delay);

        // This is saved before the posted runnable runs, so the stored row is already updated when
        // the new activity starts.
        p.setCurrentDrawerRow(menuItem.id);
    }

    private void closeDrawerLayout() {
        // Requires the host activity's layout to contain R.id.drawer_layout.
        DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawers();
    }
}
