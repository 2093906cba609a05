/*
 * Shows one record with its comment list and a box for posting a new comment. onCreate builds the
 * views and, when the base class has no record yet but the intent carries "target.id", picks the
 * id by push type and calls loadRecord; renderRecord refreshes the title, personal info and
 * statistics. The send button restarts loader 1, whose callbacks post the text through
 * CommentSendCommand, lock the input while it runs, and on success clear the text and refresh the
 * CommentListFragment placed in fragment_container. Tapping the root record layout collapses or
 * expands the detail panels.
 */
package ru.prirelix.ui.records;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.comment.CommentSendCommand;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.PushType;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.ui.comment.CommentListFragment;
import ru.prirelix.util.StringUtils;
import ru.prirelix.utils.DateHelper;

public class RecordActivity extends BaseRecordActivity implements
		OnItemSelectedListener {
	/**
	 * Starts true so the detail panels show at first; each tap on the root layout flips it.
	 */
	private boolean expanded = true;
	private TextView messageText;
	private Button send;
	private int parentRecordId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.record_view);

		findViews();
		preparePlayer();
		showPersonalInfo();
		showStatistics();

		// Stays 0 unless the notification branch or the record branch below sets it, and is then
		// passed to the comment fragment as "id".
		int recordId = 0;
		// Taken only while record is still null; getExtras() is used directly, so the intent must
		// carry extras for this check.
		if (record == null && getIntent().getExtras().containsKey("target.id")) {
			final PushType pushType = (PushType) getIntent().getExtras().get(
					"push_type");
			// A NEW_COMMENT push names the record in "id", while every other push type names it in
			// "target.id".
			if (pushType == PushType.NEW_COMMENT) {
				recordId = getIntent().getExtras().getInt("id");
			} else {
				recordId = getIntent().getExtras().getInt("target.id");
			}

			Map<String, String> values = new HashMap<String, String>();
			values.put("Push Type", pushType.getLabel());
			FlurryAgent.logEvent("Public record open from notification", values);

			loadRecord(recordId);
		}

		findViewById(R.id.top_control_bar).setBackgroundColor(
				getResources().getColor(R.color.like_black));
		messageText = (TextView) findViewById(R.id.message_text);
		send = (Button) findViewById(R.id.send);

		final View rootRecordLayout = findViewById(R.id.root_record_layout);
		final View bottomLayout = findViewById(R.id.bottom_layout);
		final View sleepyAgeLayout = findViewById(R.id.sleepy_age_layout);
		final View prirelixAgeLayout = findViewById(R.id.prirelix_age_layout);

		rootRecordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded = !expanded;

				// GONE rather than INVISIBLE, so collapsed panels give up their space.
				final int visible = expanded ? View.VISIBLE : View.GONE;
				bottomLayout.setVisibility(visible);
				sleepyAgeLayout.setVisibility(visible);
				prirelixAgeLayout.setVisibility(visible);
			}
		});

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String messageTextValue = messageText.getText().toString();
				// Blank input is ignored, and sendMessage also returns early while record is null.
				if (StringUtils.isNotEmpty(messageTextValue))
					sendMessage(messageTextValue);
			}
		});

		// Only on a fresh start, because after recreation the fragment manager restores the
		// existing CommentListFragment and adding another would stack a second one.
		if (savedInstanceState == null) {
			if (findViewById(R.id.fragment_container) != null) {
				CommentListFragment firstFragment = new CommentListFragment();
				Bundle args = new Bundle();

				// When the record came with the intent its id is read from "id"; otherwise
				// recordId keeps the notification value or 0.
				if (record != null) {
					recordId = getIntent().getExtras().getInt("id");
				}
				args.putInt("id", recordId);

				firstFragment.setArguments(args);

				getSupportFragmentManager().beginTransaction()
						.add(R.id.fragment_container, firstFragment).commit();
			}
			FlurryAgent.logEvent("Open public record");
		}

	}

	@Override
	protected boolean isRootActivity() {
		return false;
	}

	@Override
	public void onItemSelected(Bundle args) {

	}

	@Override
	void renderRecord() {
		setTitle(getTitleText());
		showPersonalInfo();
		showStatistics();
	}

	/**
	 * Shows the indeterminate spinner and disables both the input and the button while a send is
	 * running; false reverses all three.
	 */
	private void messageSendInProgress(boolean state) {
		setSupportProgressBarIndeterminateVisibility(state);
		messageText.setEnabled(!state);
		send.setEnabled(!state);

	}

	private void sendMessage(String message) {
		if (record == null)
			return;
		FlurryAgent.logEvent("Send comment");
		// Disabled at once so a second tap cannot queue another send; onLoadFinished or
		// onLoaderReset enables it again.
		send.setEnabled(false);
		Bundle args = new Bundle();
		args.putInt("id", record.getId());
		args.putString("value", message);

		// restartLoader with id 1 drops any earlier send loader, so each tap posts the current
		// text; the bundle hands the record id and message to loadData.
		getSupportLoaderManager().restartLoader(1, args, sendMessageCallbacks);

	}

	protected LoaderManager.LoaderCallbacks<Response> sendMessageCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
		@Override
		public Loader<Response> onCreateLoader(int id, final Bundle bundle) {
			messageSendInProgress(true);
			// loadData builds the request from the bundle values and returns the server response.
			return new ThrowableLoader<Response>(RecordActivity.this, null) {
				@Override
				public Response loadData() throws Exception {
					CommentSendCommand command = new CommentSendCommand(RecordActivity.this);
					command.setRecordId(bundle.getInt("id"));
					command.setContent(bundle.getString("value"));
					command.setUtcOffset(DateHelper.getUtcOffset());
					return command.getResponse();
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<Response> loader, Response data) {
			messageSendInProgress(false);
			send.setEnabled(true);
			// A null response keeps the typed text and skips the menu refresh.
			if (data != null) {
				if (data.isSuccess()) {
					messageText.setText("");
					// Relies on the fragment added in onCreate still being in fragment_container;
					// refresh reloads it so the new comment appears.
					CommentListFragment firstFragment = (CommentListFragment) getSupportFragmentManager()
							.findFragmentById(R.id.fragment_container);
					firstFragment.refresh();
				} else {
					// On failure the first server error is shown and the typed text stays for
					// another try.
					Toast.makeText(RecordActivity.this, data.getFirstError(),
							Toast.LENGTH_LONG).show();
				}
				supportInvalidateOptionsMenu();
			}
		}

		@Override
		public void onLoaderReset(Loader<Response> loader) {
			// Restores the input state if the loader is dropped before it finishes.
			messageSendInProgress(false);
			supportInvalidateOptionsMenu();
			send.setEnabled(true);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
