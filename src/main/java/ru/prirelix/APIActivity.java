/*
 * Base activity for the app's screens. On creation it opens a DB handle. It starts and stops
 * Flurry and Google Analytics sessions with the activity's visible lifetime, manages a single
 * blocking progress dialog, and chooses which activity the app opens first. Flurry is used only
 * when its app id resource is non-empty, and onStop() applies the same check, so the session calls
 * stay paired.
 */
package ru.prirelix;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import ru.prirelix.api.APICommand;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.srv.BannerService;
import ru.prirelix.ui.FragmentActivity;
import ru.prirelix.ui.SplashActivity;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.ui.plus.PlusIntroActivity;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.utils.DB;

public abstract class APIActivity extends FragmentActivity {
	
	protected boolean mHasMenu = true;
	protected APICommand mLastCommand;
	protected ProgressDialog mProgressDialog;
	protected DB mDB;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (StringUtils.isNotEmpty(getString(R.string.flurry_app_id))) {
			FlurryAgent.setUseHttps(true);
			FlurryAgent.onStartSession(this, getString(R.string.flurry_app_id));
		}
		
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
    protected void onStop() {
        super.onStop();
		
		if (StringUtils.isNotEmpty(getString(R.string.flurry_app_id))) {
			FlurryAgent.onEndSession(this);
		}
		
        EasyTracker.getInstance(this).activityStop(this);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDB = new DB(this);
	}
	
	/**
	 * Any existing dialog is dismissed first, so only one exists at a time. Exceptions from
	 * building or showing the dialog are ignored, which can leave mProgressDialog set to a dialog
	 * that is not showing.
	 */
	protected void createProgressDialog() {
		removeProgressDialog();
		try {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
			// The dialog is not cancelable, so the user cannot close it; it stays until
			// removeProgressDialog() runs.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		} catch (Exception exc) {
		}
	}
	
	protected void removeProgressDialog() {
		try {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mProgressDialog = null;
			}
		} catch (Exception exc) {
		}
	}
	
	/**
	 * Checks, in order: the intro screen until it has been shown; then a splash banner if one
	 * exists; then the activity of the saved drawer row, or AlarmActivity if there is none. A
	 * required robot download overrides that choice with AlarmActivity. For example, with the
	 * intro already shown, no splash banner, a saved drawer row and no pending download, the
	 * result is that row's activity class.
	 */
	protected Class getFirstActivity() {
		if (!getPreferences().wasIntroSplashShown()) return PlusIntroActivity.class;
		BannerService bannerService = new BannerService(this);
		if (bannerService.getSplash() != null) return SplashActivity.class;
		Preferences prefs = getPreferences();
		MenuItemIdentifier identifier = prefs.getCurrentDrawerRow();
		Class firstActivity = AlarmActivity.class;
		if (identifier != null && identifier.getActivityClass() != null)
			firstActivity = identifier.getActivityClass();
		AlarmService alarmService = new AlarmService(this);
		if (alarmService.isRobotDownloadRequired()) {
			LogUtils.d(APIActivity.class.getName(), "robot download required");
			firstActivity = AlarmActivity.class;
		}
		return firstActivity;
	}
}
