/*
 * Base activity that sends user feedback and leaves the screen layout to subclasses. sendFeedback
 * logs an analytics event, puts the text and subject id into a bundle, and restarts loader 1. That
 * loader runs FeedbackCommand with those values. On success a confirmation toast is shown and the
 * activity finishes; on failure the first error is shown and the form stays open.
 */
package ru.prirelix.ui.help;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.api.profile.FeedbackCommand;
import ru.prirelix.api.response.Response;
import ru.prirelix.ui.ThrowableLoader;

public class BaseFeedbackActivity extends APIActivity {

	protected LoaderManager.LoaderCallbacks<Response> feedbackCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

		public Loader<Response> onCreateLoader(int id, final Bundle bundle) {
			refreshInProgress(true);

			return new ThrowableLoader<Response>(BaseFeedbackActivity.this, null) {

				@Override
				public Response loadData() throws Exception {
					FeedbackCommand cmd = new FeedbackCommand(BaseFeedbackActivity.this);
					// Reads the keys that sendFeedback always puts, so the values come from there
					// and not from defaults.
					cmd.setText(bundle.getString("value"));
					cmd.setSubjectId(bundle.getInt("id"));
					return cmd.getResponse();
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<Response> responseLoader, Response response) {

			refreshInProgress(false);

			// A null response only hides the progress indicator: no toast is shown and the menu is
			// not invalidated.
			if (response != null) {
				if (response.isSuccess()) {
					Toast.makeText(BaseFeedbackActivity.this, getResources().getString(R.string.feedbackSended), Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(BaseFeedbackActivity.this, response.getFirstError(), Toast.LENGTH_LONG).show();
				}

				supportInvalidateOptionsMenu();
			}
		}

		@Override
		public void onLoaderReset(Loader<Response> responseLoader1) {
			refreshInProgress(false);
			supportInvalidateOptionsMenu();
		}
	};

	protected void sendFeedback(String feedback, int subjectId) {

        FlurryAgent.logEvent("Send feedback");

		Bundle args = new Bundle();
		args.putString("value", feedback);
		args.putInt("id", subjectId);
		// Loader id 1 is restarted, so a new send replaces one that is still in progress.
		getSupportLoaderManager().restartLoader(1, args, feedbackCallbacks);
	}
}
