/*
 * Hosts a RecordsListFragment for one record selector, which this class fixes to CASTING through
 * the protected getRecordSelector so a subclass can return another. The selector decides the
 * progress feature, the title, the fragment's "enumeration" argument, the analytics event name and
 * whether the screen counts as a root.
 */
package ru.prirelix.ui.records;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.flurry.android.FlurryAgent;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.enu.RecordSelector;
import ru.prirelix.ui.OnItemSelectedListener;

public class RecordsListActivity extends APIActivity implements
		OnItemSelectedListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before setContentView; only the BEST list asks for the progress
		// spinner.
		if (getRecordSelector() == RecordSelector.BEST) {
			supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}

		setContentView(R.layout.record_list);
		setTitle(getString(getRecordSelector().getTitleRes()));
		// Only on a fresh start, so recreation does not add a second list fragment.
		if (savedInstanceState == null) {
			if (findViewById(R.id.list_container) != null) {
				RecordsListFragment firstFragment = new RecordsListFragment();
				Bundle args = new Bundle();
				args.putSerializable("enumeration", getRecordSelector());
				// Forwards the "id" extra, which is 0 when the extras lack that key.
				if (getIntent().getExtras() != null) {
					args.putInt("id", getIntent().getExtras().getInt("id"));
				}
				firstFragment.setArguments(args);
				getSupportFragmentManager().beginTransaction()
						.add(R.id.list_container, firstFragment).commit();
			}

			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			String event = "Open records";
			// Selectors without a case keep the generic "Open records" event.
			switch (getRecordSelector()) {
			case MY:
				event = "Open my records";
				break;
			case BEST:
				event = "Open best records";
				break;
			case FAVORITES:
				event = "Open favorites records";
				break;
			case USER:
				event = "Open user's records";
			}
			FlurryAgent.logEvent(event);
		}

	}

	@Override
	public void onItemSelected(Bundle args) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	protected RecordSelector getRecordSelector() {
		return RecordSelector.CASTING;
	}

	@Override
	protected boolean isRootActivity() {
		// Every selector except USER is treated as a root screen.
		return getRecordSelector() != RecordSelector.USER;
	}

}
