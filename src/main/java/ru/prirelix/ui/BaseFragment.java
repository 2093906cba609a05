/*
 * Base fragment giving subclasses shared helpers: reading a loader's stored error, cached
 * preferences, error toasts, and switching the layout between loading, error and content states.
 * The view-state methods use the AQuery created in onViewCreated, so they work only after the view
 * exists, and they expect the layout to contain error_message, pb_loading and root_layout views.
 * Progress updates reach the host activity only while the fragment is attached.
 */
package ru.prirelix.ui;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.util.ErrorMessagesHelper;
import ru.prirelix.util.Preferences;

public class BaseFragment extends Fragment {
    protected AQuery aq;
    protected Preferences preferences;

    /**
     * Returns the error a ThrowableLoader hands back from clearException, or null for any other
     * loader type, so a null result reads as a load without error.
     */
    protected Exception getException(final Loader<?> loader) {
        if (loader instanceof ThrowableLoader) {
            final ThrowableLoader<?> throwableLoader = (ThrowableLoader<?>) loader;
            return throwableLoader.clearException();
        } else {
            return null;
        }
    }

    protected boolean isTwoPane() {
        return getResources().getBoolean(R.bool.two_pane);
    }

    /**
     * Lazily caches preferences; when attached it reuses the host activity's instance, which
     * requires the host to be this package's FragmentActivity or the cast throws
     * ClassCastException.
     */
    protected Preferences getPreferences() {
        if (preferences == null) {
            if (getActivity() != null) {
                final FragmentActivity activity = (FragmentActivity) getActivity();
                preferences = activity.getPreferences();
            } else {
                preferences = new Preferences(getActivity());
            }
        }
        return preferences;
    }

    protected void showErrorMessage(final Exception exception) {
        // Maps the exception to a string resource, passing general_error as the fallback resource.
        final int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
        final Toast toast = Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Requires an APIActivity host and does nothing while detached, since getActivity() then
     * returns null.
     */
    protected void refreshInProgress(boolean isActive) {
        if (isUsable()) {
            APIActivity activity = (APIActivity) getActivity();
            activity.supportInvalidateOptionsMenu();
            activity.setSupportProgressBarIndeterminateVisibility(isActive);
        }
    }

    protected boolean isUsable() {
        return getActivity() != null;
    }

    public void setActionBarTitle(final String title) {
        if (getActivity() != null) {
            final FragmentActivity activity = (FragmentActivity) getActivity();
            activity.setActionBarTitle(title);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        aq = new AQuery(view);
    }

    /**
     * Each of the three view-state methods makes one of the error, progress and content views
     * visible and hides the other two; this one turns the activity's spinner on, the other two
     * turn it off.
     */
    protected void showLoadProgress() {
        aq.find(R.id.error_message).visibility(View.GONE);
        aq.find(R.id.pb_loading).visibility(View.VISIBLE);
        aq.find(R.id.root_layout).visibility(View.GONE);
        refreshInProgress(true);
    }

    protected void showErrorMessage() {
        aq.id(R.id.error_message).visibility(View.VISIBLE);
        aq.id(R.id.pb_loading).visibility(View.GONE);
        aq.id(R.id.root_layout).visibility(View.GONE);
        refreshInProgress(false);
    }

    protected void showContent() {
        aq.find(R.id.error_message).visibility(View.GONE);
        aq.find(R.id.pb_loading).visibility(View.GONE);
        aq.find(R.id.root_layout).visibility(View.VISIBLE);
        refreshInProgress(false);
    }

    protected void invalidateOptionsMenu() {
        if (isVisible()) {
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    }
}
