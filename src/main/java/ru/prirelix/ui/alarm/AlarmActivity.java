/*
 * Shows the alarm list as a two-tab pager, time and person, built by AlarmPagerAdapter. In
 * two-pane layouts an action-bar list mirrors the tabs, and a selected alarm or robot opens in the
 * side container R.id.fragment_container. In single pane it opens as its own activity instead, and
 * that activity's result is forwarded to both tab fragments. tabPosition is shared by the pager,
 * the navigation list and the saved state; changing tabs clears the detail pane. A global receiver
 * shows or hides a tutorial overlay, and while the activity is resumed a local receiver reacts to
 * the main-client setting changing.
 */
package ru.prirelix.ui.alarm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.ui.FragmentProvider;
import ru.prirelix.ui.OnItemSelectedListener;
import ru.prirelix.ui.PagerActivity;
import ru.prirelix.ui.ViewPager;
import ru.prirelix.ui.market.RobotActivity;
import ru.prirelix.ui.market.RobotFragment;
import ru.prirelix.ui.view.ActionBarAdapter;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.TutorialHelper;

/**
 * Activity displaying the alarm list with time and person tabs
 */
public class AlarmActivity extends PagerActivity implements OnItemSelectedListener
		, IAlarmTabSetter {
	
	/**
	 * Current tab index. It is restored from saved state, overridden by the "position" extra, and
	 * written back in onSaveInstanceState.
	 */
	private int tabPosition = 0;
	private AlarmPagerAdapter adapter;
	/**
	 * The detail fragment last shown in the side container, tracked so that it can be removed or
	 * replaced.
	 */
	private Fragment fragment;
	/**
	 * The list row whose detail is shown in two-pane mode; -1 means none. Comparing against it
	 * skips reopening the same row.
	 */
	private int listPosition = -1;
	
	private ViewPager pager;
	private TabPageIndicator indicator;
	
	/**
	 * Snapshot of the main-client preference. The broadcast receiver compares it with the live
	 * value to react only to a real change.
	 */
	private boolean mainClient;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.alarm_list);
		setTitle(isTwoPane()?"":getString(R.string.tabAlarm));
		
		if (savedInstanceState != null) {
            tabPosition = savedInstanceState.getInt("tabPosition");
        }
		// Read after the saved state, so any launch extras win. If the extras lack "position",
		// getInt returns 0 and the first tab is selected.
		if (getIntent().getExtras()!=null){
			tabPosition = getIntent().getExtras().getInt("position");
		}
		
        mainClient = getPreferences().isMainClient(); 
		
		// In two-pane mode the action-bar list drives the pager, and picking a different item
		// closes the open detail.
		if (isTwoPane()){
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(getAdapter(),
					new ActionBar.OnNavigationListener() {
						
						@Override
						public boolean onNavigationItemSelected(int itemPosition, long itemId) {
							pager.setItem(itemPosition);
							if (tabPosition!=itemPosition){
								removeFragment();
							}
							tabPosition = itemPosition;
							return true;
						}
				});
			getSupportActionBar().setSelectedNavigationItem(tabPosition);
		} else {
			// In single pane, a fragment restored into the container is removed, because details
			// open as separate activities here.
			FragmentManager fm = getSupportFragmentManager();
			fragment = fm.findFragmentById(R.id.fragment_container);

			if (fragment != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment);
				ft.commit();
			}	
		}
		
		// Registered here and unregistered in onDestroy, so the overlay can be toggled for the
		// activity's whole lifetime.
		IntentFilter iF = new IntentFilter("ru.prirelix.action.SHOWTUTORIAL");
		iF.addAction("ru.prirelix.action.HIDETUTORIAL");
		registerReceiver(tutorialReceiver, iF);
		
		
		indicator = (TabPageIndicator) findViewById(R.id.tpi_header);
        pager = (ViewPager) findViewById(R.id.vp_pages);
        
        adapter = new AlarmPagerAdapter(this,getSupportFragmentManager(), this);
        pager.setAdapter(adapter);
        
        
        // Without an indicator in the layout, the pager reports page changes directly; with one,
        // the indicator takes the listener.
        if (indicator!=null){
        	indicator.setOnPageChangeListener(this);
        	indicator.setViewPager(pager);
		} else {
			pager.setOnPageChangeListener(this);
		}
        
        pager.scheduleSetItem(tabPosition);
        
        if (getPreferences().showNotMainScreen(this)){
        	indicator.setVisibility(View.GONE);
		}
        
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		
		// Launch reason 100 opens a one-button error dialog saying the chosen robot could not be
		// found for the alarm.
		if (getIntent().getExtras()!=null && getIntent().getExtras().getInt("reason") == 100){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Ошибка при проигрывании будильника");
			builder.setMessage("Невозможно найти выбранного робота");
			builder.setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
		
		FlurryAgent.logEvent("Alarms list");
		
		
		BackgroundService.fetchModules(this.getApplicationContext());
	}
	
	@Override
	public void setTabIndex(int index) {
		pager.scheduleSetItem(index);
	}
	
	/**
	 * Builds the navigation list adapter from getNavigationData, with R.string.tabAlarm as its
	 * title.
	 */
	private SimpleAdapter getAdapter(){
		
		ActionBarAdapter adapter = new ActionBarAdapter(
				this, 
				getNavigationData(), 
				android.R.layout.simple_list_item_1, 
				new String[] {"title", "description"}, 
				new int[] {android.R.id.text1, android.R.id.text2}
										 );
		adapter.setTitleResId(R.string.tabAlarm);
		
		return adapter;
	}
	
	/**
	 * Two entries whose order matches the pager tabs: index 0 is time and index 1 is person.
	 */
	public List<Map<String, Object>> getNavigationData() {
	
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	
		Map<String, Object> timeDatum = new HashMap<String, Object>();
		timeDatum.put("title", getResources().getString(R.string.alarm_time));
		
		Map<String, Object> personDatum = new HashMap<String, Object>();
		personDatum.put("title", getResources().getString(R.string.alarm_person));
		
		data.add(timeDatum);
		data.add(personDatum);
		
		return data;
	}

	/**
	 * Keeps the tab state in step. For example, swiping from tab 0 to tab 1 removes the open
	 * detail, sets tabPosition to 1, selects navigation item 1 in two-pane mode and logs "Alarms:
	 * Switch to  person tab".
	 */
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		if (tabPosition!=position){
			removeFragment();
		}
		
		tabPosition = position;
		
		if (isTwoPane()){
			getSupportActionBar().setSelectedNavigationItem(tabPosition);
		}
		
		String s = "Alarms: Switch to ";
		
		switch (position) {
			
		case 0:
			s += " time tab";
			break;
		case 1:
			s += " person tab";
			break;

		default:
			break;
		}
		
		FlurryAgent.logEvent(s);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tabPosition", tabPosition);
	}
	
	@Override
	protected FragmentProvider getProvider() {
		return adapter;
	}


	@Override
	protected boolean isRootActivity() {
		return true;
	}
	
	/**
	 * Expects "type" and "position" in args. In two-pane mode, tapping the row that is already
	 * open does nothing. Alarms open for edit with request code 102 and robots with 100. Any other
	 * type still updates listPosition but shows nothing.
	 */
	@Override
	public void onItemSelected(Bundle args) {
		LogUtils.d(AlarmActivity.class.getName(), "onItemSelected: " + args);

		String type = args.getString("type");
		int pos = args.getInt("position");

		if (isTwoPane()) {
			if (pos == listPosition)
				return;
		}
		
		listPosition = pos;

		if ("alarm".equals(type)) {

			if (isTwoPane()) {
				AlarmEditFragment alarmEditFragment = new AlarmEditFragment();
				alarmEditFragment.setArguments(args);			
				showFragment(alarmEditFragment);
			} else {
				Intent intent = new Intent(AlarmActivity.this,AlarmEditActivity.class);
				intent.putExtras(args);
				startActivityForResult(intent,102);
			}

		} else if ("robot".equals(type)) {

			if (isTwoPane()) {
				RobotFragment robotFragment = new RobotFragment();
				robotFragment.setArguments(args);
				showFragment(robotFragment);
			} else {
				Intent intent = new Intent(AlarmActivity.this, RobotActivity.class);
				intent.putExtras(args);
				startActivityForResult(intent,100);
			}
		}

	}
	
	/**
	 * Makes the container visible and removes the previous detail before replacing it. Only robot
	 * details slide in.
	 */
	private void showFragment(Fragment newFragment) {
		findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();

		if (newFragment instanceof RobotFragment) {
			ft.setCustomAnimations(R.anim.slide_in_left,R.anim.slide_out_right);
		}

		if (fragment != null)
			ft.remove(fragment);

		ft.replace(R.id.fragment_container, newFragment);
		ft.commit();
		fragment = newFragment;
	}
	
	/**
	 * Resets listPosition even when no fragment is shown, so the next tap on any row opens it.
	 */
	private void removeFragment(){
		listPosition = -1;
		if (fragment!=null){
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_left,R.anim.slide_out_right);
			ft.remove(fragment);
			ft.commit();
		}
	}
	
	 @Override
	    public void onDestroy() {
	        super.onDestroy();
	        unregisterReceiver(tutorialReceiver);
	    }
	    
	    /**
	     * While the tutorial overlay is visible the add item is hidden, and returning true skips
	     * the base menu preparation. showTutorial and hideTutorial call
	     * supportInvalidateOptionsMenu so that this runs again.
	     */
	    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RelativeLayout tutorial = (RelativeLayout) findViewById(R.id.tutorial_layer);
        if (tutorial!=null && tutorial.getVisibility() == View.VISIBLE){
        	MenuItem item = menu.findItem(R.id.add);
        	if (item!=null){
        		item.setVisible(false);
        	}
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }
	    
    private BroadcastReceiver tutorialReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(AlarmActivity.class.getName(), "tutorialReceiver onReceive: "+intent);
            // Each action is checked on its own, so an intent matching both would show and then
            // hide the overlay.
            if (intent.getAction().contains("ru.prirelix.action.SHOWTUTORIAL")) {
                showTutorial();
            } 
            if (intent.getAction().contains("ru.prirelix.action.HIDETUTORIAL")) {
                hideTutorial();
            }
        }
    };
    
    private void showTutorial(){
        RelativeLayout tutorial = (RelativeLayout) findViewById(R.id.tutorial_layer);
        TextView tutorialText = (TextView) tutorial.findViewById(R.id.tutorial_text);
        tutorialText.setText(R.string.tutorial_alarm_text);
        Button btn = (Button) tutorial.findViewById(R.id.tutorial_button);
        btn.setText(R.string.tutorial_alarm_button);
        btn.setOnClickListener(mOnTutorialClick);
        tutorial.setVisibility(View.VISIBLE);
        supportInvalidateOptionsMenu();
    }
    
    private void hideTutorial(){
        RelativeLayout tutorial = (RelativeLayout) findViewById(R.id.tutorial_layer);
        tutorial.setVisibility(View.GONE);
        supportInvalidateOptionsMenu();
    }
    
		/**
		 * The tutorial button opens the screen given by TutorialHelper.
		 */
		private View.OnClickListener mOnTutorialClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			startActivity(TutorialHelper.getTutorialIntent(AlarmActivity.this));
		}
	};
	
	public int getTabPosition()
	{	
	    return tabPosition;
	}
	
	/**
	 * The edit and robot activities return here, and the result is passed to the fragments of both
	 * tabs, obtained through instantiateItem. Any exception is logged rather than thrown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try {
			
			AlarmPagerAdapter a = (AlarmPagerAdapter) pager.getAdapter();
			
			Fragment fragment = (Fragment) a.instantiateItem(pager,0);
			if ((fragment!=null)){
				fragment.onActivityResult(requestCode, resultCode, data);
			}
			
			fragment = (Fragment) a.instantiateItem(pager,1);
			if ((fragment!=null)){
				fragment.onActivityResult(requestCode, resultCode, data);
			}
			
		} catch (Exception e) {
			LogUtils.e(AlarmActivity.class.getName(), e);
		}
		
	}
	
	/**
	 * The main-client receiver is active only between onResume and onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this)
		.registerReceiver(broadcastReceiver, new IntentFilter(BroadcastEvent.MAIN_CLIENT_CHANGED.getAction()));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}
	
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.d(AlarmActivity.class.getName(), "MAIN_CLIENT_CHANGED broadcastReceiver: "+getPreferences().isMainClient() );
			// Only a real flip recalculates the tab count, refreshes the indicator and shows it
			// for a main client only. The snapshot is then updated in every case.
			if (mainClient != getPreferences().isMainClient()) {
				LogUtils.d(AlarmActivity.class.getName(), "mainClient != getPreferences().isMainClient()");
				
				adapter.recalculateCount();
				indicator.notifyDataSetChanged();
				indicator.setVisibility(getPreferences().isMainClient() ? View.VISIBLE
						: View.GONE);
				
				
			}
			mainClient = getPreferences().isMainClient();
		}
	};
	
}
