/*
 * Lets the user create or edit one alarm, either for a single date or for chosen weekdays, and
 * then save or delete it on the server through loaders. Saving runs in stages. The click handler
 * rounds the time and copies the form into the alarm. A robot list loader then checks whether the
 * robot in use has changed. If it has, a defaults loader downloads that robot's files while the
 * file-downloaded receiver counts the shared downloads field down. Only after that does the save
 * loader send the alarm. The alarm field is shared by the views and by every callback.
 */
package ru.prirelix.ui.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.PremiumErrorHandler;
import ru.prirelix.api.alarm.AlarmCreateCommand;
import ru.prirelix.api.alarm.AlarmDeleteCommand;
import ru.prirelix.api.domain.Alarm;
import ru.prirelix.api.market.Robot;
import ru.prirelix.api.market.RobotListCommand;
import ru.prirelix.api.market.RobotListResponse;
import ru.prirelix.api.response.AlarmEditResponse;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.ui.BaseFragment;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.DateHelper;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Utils;

/**
 * Edits the alarm held in alarm; in a two-pane layout the hosting activity stays open after a save
 * or delete.
 */
public class AlarmEditFragment extends BaseFragment {

	private AQuery aq;
	
	/**
	 * Set in onCreate, either to a default alarm or to the "alarm" argument. It stays null only
	 * when arguments exist without that value; then onCreateView shows the empty layout and
	 * onStart skips all setup.
	 */
	private Alarm alarm = null;
	
	/**
	 * Sent back as the "id" result extra; -1 until the robot list or a delete sets it, and the
	 * value 1 adds the choose_robot text to the save and delete toasts.
	 */
	private int robotId = -1;
	
	private TimePicker timePicker;

	private TextView dateLayout;
	
	private RadioButton checkboxRepeat;

	private RadioButton checkboxDate;

	private LinearLayout repeatLayout;
	
	/**
	 * Created when the defaults loader starts and nulled by whichever of the receiver or
	 * defaultsCallbacks finishes first; both test it to decide whether they still own the save.
	 */
	private ProgressDialog progressDialog;
	
	private PremiumErrorHandler errorHandler;
	
	/**
	 * Both arrays run from Monday (0) to Sunday (6) and must stay parallel to each other and to
	 * the alarm's repeat-day list: entry i of toggleIds is that day's toggle, entry i of lineIds
	 * the line shown while it is on.
	 */
	private int[] lineIds = new int[]{ R.id.line_monday, R.id.line_tuesday, R.id.line_wednesday, R.id.line_thursday, R.id.line_friday, R.id.line_saturday, R.id.line_sunday };
	private int[] toggleIds = new int[]{ R.id.toggleButton_monday, R.id.toggleButton_tuesday, R.id.toggleButton_wednesday, R.id.toggleButton_thursday, R.id.toggleButton_friday, R.id.toggleButton_saturday, R.id.toggleButton_sunday };
	
	/**
	 * Count of robot default files still awaited. It is written on the defaults loader's
	 * background thread and decremented on the main thread by the receiver, so it is volatile;
	 * zero means all have arrived.
	 */
	private volatile int downloads = 0;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		errorHandler = new PremiumErrorHandler(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alarm_fragment, container, false);
		aq = new AQuery(view);
		// findViews reads through aq, so aq must be built first.
		findViews();
		if (alarm == null) {
			showErrorLayout();
		}
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments a fresh alarm is set for 09:00 tomorrow; with arguments the alarm is
		// whatever sits under "alarm", possibly null.
		if (getArguments() == null) {
			alarm = new Alarm();
			alarm.setTime("09:00:00");
			alarm.setDateToTomorrow();
		} else {
			alarm = (Alarm)getArguments().get("alarm");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		setHasOptionsMenu(true);
		
        if (alarm != null) {
			showAlarm();
			updateLayoutsUnderCheckboxes();
			updateDateLayout();
			
			// Each toggle carries its own index as a tag, which toggleClickListener reads back to
			// find the matching line.
			for (int i = 0; i < toggleIds.length; i++) {
				aq.id(toggleIds[i]).clicked(toggleClickListener);
				aq.id(toggleIds[i]).tag(R.id.tag_avatar_userid, i);
			}
			// Only one of the two save buttons is visible, chosen by the pane layout, and both
			// share onClickListener.
			aq.id(R.id.save).visibility(isTwoPane() ? View.GONE : View.VISIBLE).clicked(onClickListener);
	        aq.id(R.id.save_two).visibility(isTwoPane() ? View.VISIBLE : View.GONE).clicked(onClickListener);
	        
	        if (!isTwoPane()) {
	        	setActionBarTitle(alarm.isNew() ? "Добавить будильник" : "Изменить будильник");
	        }
	        
			FlurryAgent.logEvent((alarm.isNew() ? "Create" : "Edit") + " Alarm");
		}
	}
	
	private void checkRobotDefaultsAndSaveAlarm() {
		LogUtils.d(AlarmEditFragment.class.getName(), "checkRobotDefaultsAndSaveAlarm");
		// Uses the activity's loader manager, so this id 1 does not clash with the fragment's save
		// loader, which also uses id 1; restartLoader makes every click fetch the list again.
		getActivity().getSupportLoaderManager().restartLoader(1, new Bundle(), loadRobotInUseCallbacks);
	}
	
	/**
	 * Stores the robot as the one in use first, because the defaults loader reads it back from
	 * AlarmService rather than taking it as an argument.
	 */
	private void updateRobotAndLoadDefaults(Robot robot) {
		AlarmService alarmService = new AlarmService(getActivity());
		alarmService.setRobotId(robot.getId());
		alarmService.setRobot(robot);
		loadRobotDefaults();
	}
	
	private void loadRobotDefaults() {
    	getLoaderManager().restartLoader(4, new Bundle(), defaultsCallbacks);
    }

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so file-downloaded broadcasts sent while the fragment is
		// paused are not counted against downloads.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fileDownloadedBroadcastReceiver, new IntentFilter(BroadcastEvent.FILE_DOWNLOADED.getAction()));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fileDownloadedBroadcastReceiver);
	}
	
	private boolean validated() {
		// Fails only for a repeatable alarm without repeat days; it reads the alarm, so
		// prepareAlarmForSaving must run first.
		return (!alarm.isRepeatable() || alarm.hasRepeatableDays());
	}

	private void saveAlarm() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("State", alarm.isNew() ? "New" : "Existing");
		FlurryAgent.logEvent("Save alarm", params);
		
		// Restarting loader 1 sends a new save on each call instead of handing back the last
		// finished result.
		getLoaderManager().restartLoader(1, new Bundle(), saveCallbacks);
	}
	
	private void setResultAndFinish() {
		// In two-pane mode the editor stays on screen; otherwise the activity returns RESULT_OK
		// with robotId as "id" and closes.
		if (!isTwoPane()) {
			Intent intent = new Intent();
	    	intent.putExtra("id", robotId);
	    	getActivity().setResult(Activity.RESULT_OK, intent);
	    	getActivity().finish();
		}
	}
    
	private void showErrorLayout() {
		aq.id(R.id.root_layout).visibility(View.GONE);
		aq.id(R.id.save).visibility(View.GONE);
		aq.id(R.id.empty_text).visibility(View.VISIBLE);
	}
	
	private void findViews() {
    	timePicker = (TimePicker)aq.id(R.id.time_picker).getView();
    	checkboxDate = (RadioButton)aq.id(R.id.check_box_date).getView();
    	checkboxRepeat = (RadioButton)aq.id(R.id.check_box_repeat).getView();
    	checkboxDate.setOnCheckedChangeListener(checkedChangeListener);
    	checkboxRepeat.setOnCheckedChangeListener(checkedChangeListener);
    	
    	repeatLayout = (LinearLayout) aq.id(R.id.repeat_layout).getView();
    	dateLayout = aq.id(R.id.date_layout).getTextView();
    	dateLayout.setOnClickListener(mOnDateSelectClick);
    	
    	timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
    }
    
    private void showAlarm() {
		// Any exception while filling the form is only logged, which can leave the pickers partly
		// set.
		try {
			timePicker.setCurrentHour(alarm.getHours());
			timePicker.setCurrentMinute(alarm.getMinutes());
			
			redrawToogles();
			
			// Setting one radio button fires checkedChangeListener, which also updates the other
			// button and the enabled layouts.
			if (alarm.isRepeatable()) {
				checkboxRepeat.setChecked(true);
				checkboxDate.setChecked(false);
			} else {
				checkboxRepeat.setChecked(false);
				checkboxDate.setChecked(true);
			}
		} catch (Exception e) {
			LogUtils.d(AlarmEditActivity.class.getName(), e);
		}
	}
    
	private void redrawToogles() {
		// Reads entries 0 to 6 of the repeat list, so it needs at least seven; a shorter list
		// throws, and showAlarm catches that.
		List<Boolean> repeatDays= alarm.getRepeatDays();
		for (int i = 0; i < lineIds.length; i++) {
			aq.id(lineIds[i]).visibility(repeatDays.get(i) ? View.VISIBLE : View.GONE);
			aq.id(toggleIds[i]).checked(repeatDays.get(i).booleanValue());
		}
	}
	
	private void setEnableForToggles(boolean value) {
		for (int i = 0; i < toggleIds.length; i++) {
			aq.id(toggleIds[i]).enabled(value);
		}
	}
	
	private void prepareAlarmForSaving() {
    	// Repeat mode drops the date and takes the days from the toggles in Monday-to-Sunday
    	// order; date mode drops the frequency instead, so the saved alarm carries only one of the
    	// two.
    	if (checkboxRepeat.isChecked()) {
    		alarm.setDate(null);
    		
			List<Boolean> states = new ArrayList<Boolean>();
			for (int id : toggleIds) {
				states.add(aq.id(id).isChecked());
			}
			alarm.setRepeatDays(states);
    	} else {
    		alarm.setFrequency(null);
    	}
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.alarm_edit, menu);
    }
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
    	// A new or missing alarm has nothing on the server to delete, so the delete item is
    	// hidden.
    	if (alarm == null || alarm.isNew()) {
    		menu.findItem(R.id.delete).setVisible(false);
    	}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
    	switch (item.getItemId()) {
		case R.id.delete:
			showDeleteConfirmation();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
    	}
		return result;
	}
	
	private void showDeleteConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(getString(R.string.alarm_delete));
    	builder.setMessage(getString(R.string.confirm));
    	
    	builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteAlarm();
			}
    	});
    	builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//do nothing
			}
    	});
		builder.show();
	}
	
	private void deleteAlarm() {
		FlurryAgent.logEvent("Delete alarm");
		Bundle bundle = new Bundle();
		bundle.putInt("id", alarm.getId());
		// The id travels in the loader bundle, and restarting loader 0 makes each confirmation
		// send a fresh delete.
		getLoaderManager().restartLoader(0, bundle, deleteCallbacks);
	}
	
	// rounds the picked minute to a multiple of five and shakes the picker when it changed
	private void updateMinutes() {
		if (timePicker != null && alarm != null) {
			int minute = timePicker.getCurrentMinute();
			// Remainders 3 and 4 round up and 1 and 2 round down: 13 gives (13+4)/5*5 = 15, 12
			// gives 12/5*5 = 10, and 58 gives 62/5*5 = 60.
			if (minute%5 != 0) {
				if (minute%5 > 2) {
					minute = (minute + 4)/5 * 5;
				} else {
					minute = (minute)/5 * 5;
				}
				// Rounding up from 58 or 59 gives 60, which is 0 of the next hour (23 goes to 0).
				if (minute == 60) {
					minute = 0;
					timePicker.setCurrentHour((timePicker.getCurrentHour() + 1) % 24);
				}
				timePicker.setCurrentMinute(minute);
				Animation shake = AnimationUtils.loadAnimation(timePicker.getContext(), R.anim.shake);
				timePicker.startAnimation(shake);
			}
			
			// The time is rebuilt from the picker even when no rounding happened; for example, 7 h
			// 5 min becomes "07:05:00".
			alarm.setTime(String.format("%02d:%02d:00", timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
		}
	}
	
	public void updateDateLayout() {
    	// With no date, as for a repeat-only alarm, the label keeps whatever text it had.
    	if (alarm.getDateValue() != null) {
    		dateLayout.setText(DateHelper.beatifyAlarmEditDate(alarm.getDateValue()));
    	}
    }
	
	public void updateLayoutsUnderCheckboxes() {
		if (checkboxDate.isChecked()) {
			repeatLayout.setEnabled(false);
			dateLayout.setEnabled(true);
			setEnableForToggles(false);
			
			// Date mode needs a date, so one removed earlier by prepareAlarmForSaving is replaced
			// with tomorrow.
			if (alarm.getDate() == null) {
				alarm.setDateToTomorrow();
				updateDateLayout();
			}
		} else {
			repeatLayout.setEnabled(true);
			dateLayout.setEnabled(false);
			setEnableForToggles(true);
		}
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			// Rounding comes first so the stored time matches the corrected picker, and the form
			// is copied into the alarm before validation because validated reads the alarm, not
			// the views.
			updateMinutes();
	    	prepareAlarmForSaving();
	    	if (validated()) {
	    		LogUtils.d(AlarmEditActivity.class.getName(), "save: " + String.valueOf(alarm));
	    		// The save is not sent here; it goes through the robot check, which ends in
	    		// saveAlarm.
	    		checkRobotDefaultsAndSaveAlarm();
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.repeatable_days_missing), Toast.LENGTH_LONG).show();
			}
	    	
	    }
	};
	
	protected LoaderManager.LoaderCallbacks<RobotListResponse> loadRobotInUseCallbacks = new LoaderManager.LoaderCallbacks<RobotListResponse>() {

		@Override
		public Loader<RobotListResponse> onCreateLoader(int id, Bundle args) {
			refreshInProgress(true);
			return new ThrowableLoader<RobotListResponse>(getActivity(), null) {
				@Override
				public RobotListResponse loadData() throws Exception {
					RobotListCommand cmd = new RobotListCommand(getActivity());
					// Asks for robots under the "set" filter; the first one returned is taken as
					// the robot in use.
					cmd.setFilter("set");
					return cmd.getResponse();
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<RobotListResponse> loader, RobotListResponse response) {
			refreshInProgress(false);
			if (response != null) {
				// Defaults are downloaded again when no robot was stored or the stored one differs
				// in id or details; otherwise the save goes ahead at once. A successful but empty
				// list ends the flow with no save and no message.
				if (response.isSuccess() && response.getRobots().size() > 0) {
					Robot robot = response.getRobots().iterator().next();
					robotId = robot.getId();
					AlarmService alarmService = new AlarmService(getActivity());
					Robot oldRobot = alarmService.getRobot();
					if (oldRobot == null) {
						updateRobotAndLoadDefaults(robot);
					} else if ((oldRobot.getId() != robot.getId()) || !oldRobot.equalsRobotDetails(robot.getCall())) {
						updateRobotAndLoadDefaults(robot);
					} else {
						saveAlarm();
					}
				}
				if (!response.isSuccess()) {
					Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<RobotListResponse> loader) {
			refreshInProgress(false);
		}
		
	};
	
	protected LoaderManager.LoaderCallbacks<Response> defaultsCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
		@Override
		public Loader<Response> onCreateLoader(int id, Bundle args) {
			// The dialog marks the wait for defaults; its presence is what the receiver checks.
			progressDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.loading_robot_defaults));
			progressDialog.show();
			Utils.flurryLogEvent(getActivity(), "lrobots_start_content_downloaded_alarm", new HashMap<String, String>());
			return new ThrowableLoader<Response>(getActivity(), null) {
				@Override
				public Response loadData() throws Exception {
					AlarmService alarmService = new AlarmService(getActivity());
					// The returned number seeds the count that the receiver decrements once per
					// broadcast.
					downloads = alarmService.downloadRobotDefaults(alarmService.getRobot());
					// completion comes through the download broadcasts, which count downloads down; the wait
					// ends then, or after 60 s, which counts as a timeout
					for (int i = 0; i < 600 && downloads > 0; i++) Thread.sleep(100L);
					return null;
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<Response> loader, Response response) {
			// If the receiver already saw the last download, it has saved and nulled the dialog,
			// so nothing runs here and the alarm is not saved twice. If the dialog is still set, a
			// zero count (for example, when no files were needed) saves here, and a nonzero count
			// means the 60 s wait ran out.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				if (downloads == 0) {
					saveAlarm();
				} else {
			Toast.makeText(getActivity(), "Ошибка при загрузке данных", Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Response> loader) {
			// A reset while the dialog is up is reported as a failed download; the dialog is
			// dismissed but not nulled.
			if (progressDialog != null) {
				progressDialog.dismiss();
				Toast.makeText(getActivity(), "Ошибка при загрузке данных", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	BroadcastReceiver fileDownloadedBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Only downloads finishing while the defaults are awaited (progress shown) count; others,
			// such as the robot pages' own, must not save the alarm again.
			if (intent.getExtras() != null && progressDialog != null) {
				// value is read only for the log line.
				boolean value = intent.getExtras().getBoolean("value");
				int reason = intent.getExtras().getInt("reason");
				// Guarded so extra broadcasts cannot push the count below zero.
				if (downloads > 0) {
					downloads--;
				}
				LogUtils.d(AlarmEditFragment.class.getName(), "onReceive: value = " + value + ", reason = " + reason + ", downloads = " + downloads);
				// A positive reason is shown as an error code, yet the download still counts as
				// finished.
				if (reason > 0) {
					Toast.makeText(getActivity(), "Ошибка с кодом: " + reason, Toast.LENGTH_LONG).show();
				}
				// The last expected broadcast saves the alarm itself, without waiting for the
				// polling loader.
				if (downloads == 0) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					saveAlarm();
				}
			}
		};
	};
	
	protected LoaderManager.LoaderCallbacks<AlarmEditResponse> saveCallbacks = new LoaderManager.LoaderCallbacks<AlarmEditResponse>() {

		@Override
		public Loader<AlarmEditResponse> onCreateLoader(int id, Bundle args) {
			refreshInProgress(true);
			return new ThrowableLoader<AlarmEditResponse>(getActivity(), null) {
				@Override
				public AlarmEditResponse loadData() throws Exception {
					AlarmCreateCommand cmd = new AlarmCreateCommand(getActivity());
					cmd.setAlarm(alarm);
					return cmd.getResponse();
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<AlarmEditResponse> loader, AlarmEditResponse response) {
			refreshInProgress(false);
			// An exception thrown inside loadData is read back from the loader and takes priority
			// over the response.
			Exception exception = getException(loader);
			if (exception != null) {
				showErrorMessage(exception);
			} else if (response != null) {
				if (response.isSuccess()) {
					String text = getResources().getString(R.string.alarm_is_saved);
					int howLong = Toast.LENGTH_SHORT;
					// The value 1 appends the choose_robot text and keeps the toast on screen
					// longer.
					if (robotId == 1) {
						text += getResources().getString(R.string.choose_robot);
						howLong = Toast.LENGTH_LONG;
					}
					Toast.makeText(getActivity(), text, howLong).show();
					AlarmService alarmService = new AlarmService(getActivity());
					// Clears the alarm service's fired state for this alarm's id before leaving
					// the editor.
					alarmService.clearFiredAlarm(alarm.getId());
					setResultAndFinish();
				} else {
					// Errors the premium handler does not take are shown as the response's first
					// error.
					if (!errorHandler.handleError(response)) {
						Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
					}
				}
				// The options menu is refreshed only while the fragment is visible.
				if (isVisible()) {
					getActivity().supportInvalidateOptionsMenu();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AlarmEditResponse> loader) {
			refreshInProgress(false);
			if (isVisible()) {
				getActivity().supportInvalidateOptionsMenu();
			}
		}
		
	};
	
	View.OnClickListener toggleClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag is the weekday index set in onStart, so the same index picks both the toggle
			// and its line.
			int tag = (Integer)v.getTag(R.id.tag_avatar_userid);
			boolean state = aq.id(toggleIds[tag]).isChecked();
			aq.id(lineIds[tag]).visibility(state ? View.VISIBLE : View.GONE);
			return;
		}
	};
	
	protected LoaderManager.LoaderCallbacks<Response> deleteCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

		@Override
		public Loader<Response> onCreateLoader(int id, final Bundle bundle) {
			refreshInProgress(true);
			return new ThrowableLoader<Response>(getActivity(), null) {
				@Override
				public Response loadData() throws Exception {
					AlarmDeleteCommand cmd = new AlarmDeleteCommand(getActivity());
					cmd.setId(bundle.getInt("id"));
					return cmd.getResponse();
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<Response> loader, Response response) {
			refreshInProgress(false);
			Exception exception = getException(loader);
			if (exception != null) {
				showErrorMessage(exception);
			} else if (response != null) {
				if (response.isSuccess()) {
					AlarmService alarmService = new AlarmService(getActivity());
					// robotId is read again from AlarmService here, since a delete never runs the
					// robot list.
					robotId = alarmService.getRobotId();

					String text = getResources().getString(R.string.alarm_is_deleted);
					int howLong = Toast.LENGTH_SHORT;
					if (robotId == 1) {
						text += getResources().getString(R.string.choose_robot);
						howLong = Toast.LENGTH_LONG;
					}
					Toast.makeText(getActivity(), text, howLong).show();
					setResultAndFinish();
				} else {
					Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
					if (isVisible()) {
						getActivity().supportInvalidateOptionsMenu();
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Response> loader) {
			refreshInProgress(false);
			if (isVisible()) {
				getActivity().supportInvalidateOptionsMenu();
			}
		}
		
	};
	
	CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	// Keeps the two radio buttons exclusive by setting the other one to the opposite
        	// state. Its own listener call then sets this button to the state it already has,
        	// which CompoundButton ignores, so the chain stops after one step.
        	switch (buttonView.getId()) {
			case R.id.check_box_repeat:
				checkboxDate.setChecked(isChecked ? false : true);
				break;
			case R.id.check_box_date:
				checkboxRepeat.setChecked(isChecked ? false : true);
				break;
			default:
				break;
			}
        	// Runs for each changed button, so one user click refreshes the layouts twice.
        	updateLayoutsUnderCheckboxes();
        }
    };
    
    View.OnClickListener mOnDateSelectClick = new View.OnClickListener() {
    	public void onClick(View v) {
    		Resources res = getResources();
        	try {
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        	final DatePicker dp = new DatePicker(getActivity());
	        	// Opens on the alarm's date, or on today when the alarm has none.
	        	Date date = alarm.getDateValue() == null ? new Date() : alarm.getDateValue();
	        	Calendar calendar = Calendar.getInstance();
	        	calendar.setTime(date);
	        	dp.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
	        	builder.setView(dp);
	        	builder.setTitle(res.getString(R.string.title_activity_create_alarm_date));
	            // From Honeycomb on, the calendar view is hidden so only the date spinners show.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            	dp.setCalendarViewShown(false);
	            }
	        	builder.setNegativeButton(res.getString(R.string.profileCancel), new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		//do nothing
	            		}
	            });
	            builder.setPositiveButton(res.getString(R.string.profileSave), new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialogInterface, int which) {
	            		// Only the positive button writes back; the picker's month is zero-based
	            		// like Calendar's, matching how it was initialised. Cancel leaves the date
	            		// unchanged.
	            		alarm.setDateTo(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
	            		updateDateLayout();
	            	}
	            });
	            builder.create().show();
        	} catch (Exception e) {
				LogUtils.d(AlarmEditActivity.class.getName(), e);
			}
        }
    };
	
}
