/*
 * Fetches the free-talk-minutes response in the background and, on success, opens the third
 * tutorial with the person from that response. onCreate starts the loader. The callbacks turn the
 * progress indicator on and off around the request, build the TutorialActivity intent on success,
 * and show the first error as a toast on failure.
 */
package ru.prirelix.ui.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.api.profile.FreeTalkMinutesComand;
import ru.prirelix.api.response.FreeTalkMinutesResponse;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.ui.tutorial.TutorialPageFragment.TextReplace;
import ru.prirelix.utils.DB;

public class TutorialFourthActivity extends APIActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_fourth);
        getLastPersonInfo();
    }
	
	private void getLastPersonInfo() {
		Bundle args = new Bundle();
		// restartLoader drops any earlier loader with id 3, so every onCreate sends a fresh
		// request.
		getSupportLoaderManager().restartLoader(3, args, freeTalkMinutesCallbacks);
	}
	
	protected LoaderManager.LoaderCallbacks<FreeTalkMinutesResponse> freeTalkMinutesCallbacks = new LoaderManager.LoaderCallbacks<FreeTalkMinutesResponse>() {

		@Override
		public Loader<FreeTalkMinutesResponse> onCreateLoader(int id, Bundle args) {
			refreshInProgress(true);
			return new ThrowableLoader<FreeTalkMinutesResponse>(TutorialFourthActivity.this, null) {
				@Override
				public FreeTalkMinutesResponse loadData() throws Exception {
					FreeTalkMinutesComand cmd = new FreeTalkMinutesComand(TutorialFourthActivity.this);
					return cmd.getResponse();
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<FreeTalkMinutesResponse> responseLoader, FreeTalkMinutesResponse response) {
			refreshInProgress(false);
	        // A null response only clears the progress state; no screen opens and no error shows.
	        if (response != null) {
	        	if (response.isSuccess()) {
	        		DB db = new DB(TutorialFourthActivity.this);
	        		Intent intent = new Intent(TutorialFourthActivity.this, TutorialActivity.class);
	   		         // Указываем какой экран надо показать
	        		intent.putExtra("tutorial", 3);
	        		// When a positive price is stored, page 3 gets the price text, the same
	        		// replacement TutorialActivity builds for tutorial settings 3 and 4.
	        		if(db.GetPaymentCost() > 0)
	        		{
	        			TextReplace text = new TextReplace();
	        			text.Text = String.format(getResources().getString(R.string.tutorial_3_4),
	        					Integer.toString((int)db.GetPaymentCost()), db.GetPaymentCurrency());
	        			text.TextSmall = getResources().getString(R.string.tutorial_3_4_small);
	        			text.PageNumber = 3;
	        			intent.putExtra("string", text);
	        		}
	        		intent.putExtra("is.tutorial", true);
	        		// A true value makes TutorialActivity use the layout without the drawer and
	        		// hide its action bar; object becomes the adapter's payload.
	        		intent.putExtra("value", true);
	        		intent.putExtra("object", response.getPerson());
	   		         
	   		         // Вызываем активити
	   		        TutorialFourthActivity.this.startActivity(intent);
	        	}
	        	else {
	        		Toast.makeText(TutorialFourthActivity.this, response.getFirstError(), Toast.LENGTH_LONG).show();
	            }
	        	// Runs after both success and failure so the options menu is rebuilt once the
	        	// request ends.
	        	TutorialFourthActivity.this.supportInvalidateOptionsMenu();
	        }
		}

		@Override
		public void onLoaderReset(Loader<FreeTalkMinutesResponse> loader) {
			// Clears the progress state if the loader is reset.
			refreshInProgress(false);
			TutorialFourthActivity.this.supportInvalidateOptionsMenu();
		}
	};
}
