/*
 * Shows one page of a tutorial pager, built from a static table of four tutorials indexed by
 * tutorial number and page number. create packs the indices, an optional text replacement and an
 * optional object into the fragment arguments, and onCreate reads them back; if the page has a
 * sound, onCreate also builds a MediaPlayer that the play button toggles and that onPause and
 * onDestroy pause and release. onCreateView picks the page layout, sizes images and text by
 * display height through GetResAjusting, and takes one of three branches: last page, first page of
 * tutorial 3, or an ordinary page. The close button on a last page reports back through the host
 * activity, which onAttach requires to implement IFinishable.
 */
package ru.prirelix.ui.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;

import ru.prirelix.R;
import ru.prirelix.api.domain.RecordPerson;
import ru.prirelix.api.profile.SetTutorMinutesComand;
import ru.prirelix.utils.DB;
import ru.prirelix.utils.DownloadBitmapTask;

public class TutorialPageFragment extends Fragment {

	/**
	 * Set in onAttach and used only by mOnCloseClick to hand the result to the host activity.
	 */
	private IFinishable callback;

    @SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
        try {
        	// If the host does not implement IFinishable, attaching fails right away with a
        	// clearer message instead of failing later on close.
        	callback = (IFinishable) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IFinishable");
        }
	}

	/**
	 * Implemented by the host activity. The close handler passes RESULT_OK with the activity's own
	 * intent for tutorials above 0, or with null for tutorial 0.
	 */
	public interface IFinishable {
   
        public void setResultAndFinish(int resultCode, Intent intent);
    }	
	
	/**
	 * Resources for one page, where 0 means absent: ImageTop 0 hides the top image, Sound 0 means
	 * no player and no play button, and Layout 0 means the default tutorial_page layout. ButtonTop
	 * is read only on the last page of tutorial 0.
	 */
	private static class Screen {
		public int ImageTop;
		public int ImageBottom;
		public int Sound;
		public int ButtonTop;
		public int Layout;
		public Screen(int _ImageTop, int _ImageBottom, int _Sound, int _ButtonTop, int _Layout) {
			ImageTop = _ImageTop;
			ImageBottom = _ImageBottom;
			Sound = _Sound;
			ButtonTop = _ButtonTop;
			Layout = _Layout;
		}
	}
	
	/**
	 * PagesCount drives the adapter's page count and the last-page test (PagesCount - 1). In the
	 * table every entry has exactly PagesCount screens, so keep the two equal when editing.
	 */
	public static class Tutorial {
		public int PagesCount;
		public Screen[] Screens;
		public Tutorial(int _PagesCount, Screen[] _Screens) {
			PagesCount = _PagesCount;
			Screens = _Screens;
		}
	}

	/**
	 * Serializable so it can travel in the argument Bundle. On page PageNumber, Text takes the
	 * place of the top image, and TextSmall is shown below it when not "" and the payment cost is
	 * under 10.
	 */
	public static class TextReplace implements Serializable {
		public String Text;
		public String TextSmall;
		public int PageNumber;
	}
	
	/**
	 * Indexed by tutorial number 0 to 3. Entry 3 reuses entry 2's images, but its first page uses
	 * tutorial_page_4_1, which onCreateView fills with the user's name and avatar. Each entry ends
	 * on a tutorial_page_last screen.
	 */
	public static final Tutorial[] tutorials = new Tutorial[]{
		new Tutorial(6,	new Screen[]{
			new Screen(R.drawable.tutorial_1_1_top, R.drawable.tutorial_1_1_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_1_2_top, R.drawable.tutorial_1_2_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_1_3_top, R.drawable.tutorial_1_3_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_1_4_top, R.drawable.tutorial_1_4_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_1_5_top, R.drawable.tutorial_1_5_bottom, R.raw.welcome, 0, R.layout.tutorial_page_1_5),
			new Screen(0, R.drawable.tutorial_4_1_bottom, 0, R.drawable.tutorial_1_button_next1, R.layout.tutorial_page_last)
		}),
		new Tutorial(7,	new Screen[]{
			new Screen(R.drawable.tutorial_2_1_top, R.drawable.tutorial_2_1_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_2_2_top, R.drawable.tutorial_2_2_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_2_3_top, R.drawable.tutorial_2_3_bottom, R.raw.extra_minutes_demo_1, 0, 0),
			new Screen(R.drawable.tutorial_2_4_top, R.drawable.tutorial_2_4_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_2_5_top, R.drawable.tutorial_2_5_bottom,  0, 0, 0),
			new Screen(R.drawable.tutorial_2_6_top, R.drawable.tutorial_2_6_bottom, R.raw.extra_minutes_demo_2, 0, 0),
			new Screen(0, R.drawable.tutorial_4_1_bottom, 0, R.drawable.tutorial_3_8_botton_next, R.layout.tutorial_page_last)
		}),
		new Tutorial(8,	new Screen[]{
			new Screen(R.drawable.tutorial_3_1_top, R.drawable.tutorial_3_1_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_3_2_top, R.drawable.tutorial_3_2_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_3_3_top, R.drawable.tutorial_3_3_bottom, R.raw.extra_minutes_demo_1, 0, 0),
			new Screen(R.drawable.tutorial_3_4_top, R.drawable.tutorial_3_4_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_3_5_top, R.drawable.tutorial_3_5_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_3_6_top, R.drawable.tutorial_3_6_bottom, 0, 0, 0),
			new Screen(R.drawable.tutorial_3_7_top, R.drawable.tutorial_3_7_bottom, R.raw.extra_minutes_demo_2, 0, 0),			
			new Screen(0, R.drawable.tutorial_4_1_bottom, 0, R.drawable.tutorial_3_8_botton_next, R.layout.tutorial_page_last),
		}),
		new Tutorial(8,	new Screen[]{
				new Screen(R.drawable.tutorial_3_1_top, R.drawable.tutorial_4_1_bottom, 0, 0, R.layout.tutorial_page_4_1),
				new Screen(R.drawable.tutorial_3_2_top, R.drawable.tutorial_3_2_bottom, 0, 0, 0),
				new Screen(R.drawable.tutorial_3_3_top, R.drawable.tutorial_3_3_bottom, R.raw.extra_minutes_demo_1, 0, 0),
				new Screen(R.drawable.tutorial_3_4_top, R.drawable.tutorial_3_4_bottom, 0, 0, 0),
				new Screen(R.drawable.tutorial_3_5_top, R.drawable.tutorial_3_5_bottom, 0, 0, 0),
				new Screen(R.drawable.tutorial_3_6_top, R.drawable.tutorial_3_6_bottom, 0, 0, 0),
				new Screen(R.drawable.tutorial_3_7_top, R.drawable.tutorial_3_7_bottom, R.raw.extra_minutes_demo_2, 0, 0),			
				new Screen(0, R.drawable.tutorial_4_1_bottom, 0, R.drawable.tutorial_3_8_botton_next, R.layout.tutorial_page_last),
			})
		 
	};

	/**
	 * The indices, the text and the object go into the arguments.
	 */
	public static TutorialPageFragment create(int pageNumber, int _Tutorial, TextReplace text, Object object) {
		TutorialPageFragment fragment = new TutorialPageFragment();
		Bundle args = new Bundle();
		args.putInt("tutorial", _Tutorial);
		args.putInt("page", pageNumber);
		args.putSerializable("text", text);
		// Arguments survive fragment recreation. A non-null object that is not Serializable makes
		// this cast throw ClassCastException.
		args.putSerializable("object", (Serializable) object);
		fragment.setArguments(args);
		// These setters fill the fields early, but onCreate overwrites both from the arguments
		// anyway.
		if (text != null)
			fragment.setTextReplace(text);
		if (object!= null)
			fragment.setObject(object);
		return fragment;
	}

	private TextReplace mTextReplace = null;
	private Object mObject = null;
	
	private void setTextReplace(TextReplace text) {
		mTextReplace = text;
	}

	private void setObject(Object object) {
		mObject = object;
	}

	
	private int mPageNumber;
	private int mTutorial;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is dereferenced without a check, so the fragment must be made through
		// create.
		mTutorial = getArguments().getInt("tutorial");
		mPageNumber = getArguments().getInt("page");
		mTextReplace = (TextReplace) getArguments().getSerializable("text");
		mObject = getArguments().getSerializable("object");
		// A player is made only for a page whose Sound is non-zero. MediaPlayer.create can return
		// null, so the listener is attached only when creation succeeded.
		if (tutorials[mTutorial] != null && tutorials[mTutorial].Screens[mTutorial] != null && tutorials[mTutorial].Screens[mPageNumber].Sound != 0) {
			mPlayer = MediaPlayer.create(getActivity(), tutorials[mTutorial].Screens[mPageNumber].Sound);
			if (mPlayer != null) {
				// When playback ends, the button goes back to its play image so the next tap
				// restarts playback.
				mPlayer.setOnCompletionListener(mMediaCompletionListener);
				isPlaying = false;
			}
		}
	}

	/**
	 * Null when the page has no sound or after onDestroy. Every use checks for null first.
	 */
	private MediaPlayer mPlayer;
	
	private MediaPlayer.OnCompletionListener mMediaCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			isPlaying = false;
			imgPlay.setImageResource(R.drawable.tutorial_1_button_play);
					
		}
	};

	/**
	 * Tracks playback so the single play button can act as a toggle.
	 */
	private boolean isPlaying;
	
	@Override
	public void onPause() {
		getActivity().runOnUiThread(new Runnable() { 
			public void run() {
				if(mPlayer != null) {
					// Pausing keeps the position, so a later tap on play resumes from the same
					// point.
					mPlayer.pause();
					isPlaying = false;
					imgPlay.setImageResource(R.drawable.tutorial_1_button_play);
				}
			}
		});
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mPlayer != null) {
			// Releasing frees the player's native resources. Setting the field to null makes the
			// later null checks skip it.
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Assigned only in the ordinary-page branch of onCreateView. On last pages and on tutorial 3
	 * page 0 it is never set.
	 */
	private ImageView imgPlay;
	

	// Size for the given screen height: types 0 and 1 are text sizes in sp,
	// 2 is the play button height, 3 is the play button top margin.
	public int GetResAjusting(int screenHeightPx, int type) {
		// Every known type overwrites this start value; an unknown type returns 0.
		int result = 14;

		// Text bands (types 0 and 1) split at 800, 500 and 350, and button bands (types 2 and 3)
		// at 1000, 500 and 350, always with strict greater-than. For example, height 600 gives 18,
		// 12, 120 and 160 for types 0 to 3, and height exactly 800 gives 18 for type 0.
		switch (type) {
		case 0:
			if (screenHeightPx > 800) {
				result = 22;
			} else
				if (screenHeightPx > 500) {
					result = 18;
				} else 
					if (screenHeightPx > 350) {
						result = 14;
					} else {
						result = 12;
					};
			break;
		case 1:			
			if (screenHeightPx > 800) {
				result = 14;
			} else
				if (screenHeightPx > 500) {
					result = 12;
				} else 
					if (screenHeightPx > 350) {
						result = 10;
					} else {
						result = 10;
					};
			break;
		case 2:
			if (screenHeightPx > 1000) {
				result = 140;
			} else
				if (screenHeightPx > 500) {
					result = 120;
				} else 
					if (screenHeightPx > 350) {
						result = 60;
					} else {
						result = 40;
					};
			break;
		case 3:
			if (screenHeightPx > 1000) {
				result = 260;
			} else
				if (screenHeightPx > 500) {
					result = 160;
				} else 
					if (screenHeightPx > 350) {
						result = 130;
					} else {
						result = 110;
					};
			break;
		default:
			result = 0;
			break;
		};

		return result;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		// This is the display height in pixels. Every size band and the 350 crop
		// limit compare against it.
		float screenHeightPx = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		// Logs the measured height under the tag PIXEL.
		Log.w("PIXEL", Integer.toString((int) screenHeightPx));
		
		ViewGroup rootView;

		// A Layout of 0 falls back to the shared tutorial_page layout.
		if(tutorials[mTutorial].Screens[mPageNumber].Layout == 0){
			rootView = (ViewGroup) inflater.inflate(R.layout.tutorial_page, container, false);
		} else {
			rootView = (ViewGroup) inflater.inflate(tutorials[mTutorial].Screens[mPageNumber].Layout, container, false);
		}
		
		TextView textTop;
		TextView textUser;
		TextView textBottom;
		
		// Both image views are dereferenced without null checks, so every layout in the table must
		// contain imageViewBottom and imageViewTop.
		final ImageView imgBottom = (ImageView) rootView.findViewById(R.id.imageViewBottom);
		
		final ImageView imgTop = (ImageView) rootView.findViewById(R.id.imageViewTop);

		// on short screens the bottom image is cropped to fit
		if (screenHeightPx < 350){	
			Bitmap bm = BitmapFactory.decodeResource(getResources(), tutorials[mTutorial].Screens[mPageNumber].ImageBottom);

			// This keeps the top rows and drops 350 - screenHeightPx rows from the bottom. For
			// example, screenHeightPx 320 on a 400-row bitmap keeps 370 rows. The bitmap must be
			// taller than 350 - screenHeightPx, or the height is not positive.
			Bitmap dst = Bitmap.createBitmap(bm,  
			     0,  
			     0,  
			     bm.getWidth(),  
			     (int)(bm.getHeight() + screenHeightPx - 350));  


			imgBottom.setImageBitmap(dst);	
		}else{	
			imgBottom.setImageResource(tutorials[mTutorial].Screens[mPageNumber].ImageBottom);			
		}
		
		// Last page of the current tutorial. For example, tutorial 1 has 7 pages, so this is page
		// 6.
		if (mPageNumber == tutorials[mTutorial].PagesCount - 1) {
			
			// The last-page layout must provide textTop, textUsername and textBottom. All three
			// start at the smaller type 1 size.
			textTop = (TextView)rootView.findViewById(R.id.textTop);	
			textTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, GetResAjusting((int)screenHeightPx,1));
			
			textUser = (TextView)rootView.findViewById(R.id.textUsername);
			textUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, GetResAjusting((int)screenHeightPx,1));
			
			textBottom = (TextView)rootView.findViewById(R.id.textBottom);
			textBottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, GetResAjusting((int)screenHeightPx,1));			
			
			// Tapping the user name opens the fixed agreement address through an ACTION_VIEW
			// intent.
			textUser.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	android.content.Intent browse = new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://service.example/help_apps/agreement/"));
			    	startActivity(browse);
			    }
			});		
			
			
			// Tutorial 0 switches to the larger type 0 text, hides the user name, shows fixed
			// strings, and uses the screen's ButtonTop image with padding given in pixels.
			if (mTutorial == 0) {			
				textTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, GetResAjusting((int)screenHeightPx,0));
				
				
				textBottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, GetResAjusting((int)screenHeightPx,0));
				
				textUser.setVisibility(View.GONE);
				
				
							
				textTop.setText(R.string.tutorial_1_6_top);	
				textBottom.setText(R.string.tutorial_1_6_bottom);
				
				imgTop.setImageResource(tutorials[mTutorial].Screens[mPageNumber].ButtonTop);
				imgTop.setPadding(48,12,48,0);
			}
			
			// On every tutorial's last page, the top image acts as the close button.
			imgTop.setOnClickListener(mOnCloseClick);
			 
		} else {			
			// Only this page uses tutorial_page_4_1, which shows the user instead of a play
			// button.
			if (mTutorial == 3 && mPageNumber == 0) {
				
				textTop = (TextView)rootView.findViewById(R.id.textTop);	
				textTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, GetResAjusting((int)screenHeightPx,0));
				
				textUser= (TextView)rootView.findViewById(R.id.textUsername);
				textUser.setTextSize(TypedValue.COMPLEX_UNIT_SP, GetResAjusting((int)screenHeightPx,0));
				
				textBottom= (TextView)rootView.findViewById(R.id.textBottom);
				textBottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, GetResAjusting((int)screenHeightPx,0));		

				
		        // Here mObject must be a RecordPerson, or the cast throws.
		        if (mObject != null) {
		        	// avatar
		        	RecordPerson mData = (RecordPerson)mObject;
		        	
		        	textUser.setText(mData.getName());
		        	
		    		String sAvatar = mData.getAvatar();
		    		// The avatar address carries a {size} placeholder, which is filled with 50.
		    		sAvatar = sAvatar.replace("{size}", "50"); 

		    		ImageView imgAvatar = (ImageView) rootView.findViewById(R.id.imageAvatar);
		    		
		    		// The avatar stays invisible, and its address is stored in the view's tag
		    		// before the view is handed to DownloadBitmapTask.
		    		imgAvatar.setVisibility(View.INVISIBLE);
		    		
		    		imgAvatar.setTag(sAvatar);
		    		
		    		new DownloadBitmapTask().execute(imgAvatar);	        	
		        }
	        
			} else {

				// Ordinary page: the play button exists in these layouts even when the page has no
				// sound.
				imgPlay = (ImageView) rootView.findViewById(R.id.imagePlay);
				
				imgPlay.setOnClickListener(mOnPlayClick);	
				// The button is hidden for silent pages; its click handler would do nothing anyway
				// because mPlayer is null.
				if (tutorials[mTutorial].Screens[mPageNumber].Sound == 0) {
						imgPlay.setVisibility(View.GONE);
				}
			
				// The type 2 band value is applied as a height in pixels.
				imgPlay.getLayoutParams().height = GetResAjusting((int)screenHeightPx,2);
				
				
				// set top text if need
			
				TextReplace localReplace = mTextReplace;
				 DB db = new DB();
				
				// Tutorial 1 page 0 always builds its own replacement, ignoring the one passed in:
				// {time} becomes the free duration from DB, and TextSmall stays null.
				if (mTutorial == 1 && mPageNumber == 0) {
					localReplace = new TextReplace();
					
					localReplace.Text = this.getResources().getString(R.string.tutorial_2_1).replace("{time}", Integer.toString(db.GetFreeDuration()));
					localReplace.PageNumber = 0;
				}
		 
				// The replacement applies only on its own page; every other page shows the table's
				// top image.
				if (localReplace != null && localReplace.PageNumber == mPageNumber) {
					imgTop.setVisibility(View.GONE);
					textTop = (TextView) rootView.findViewById(R.id.textReplace);
					textTop.setText(localReplace.Text);
					textTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, GetResAjusting((int)screenHeightPx,0));
					textTop.setVisibility(View.VISIBLE);
					// The small text needs TextSmall not equal to "" and a payment cost below 10.
					if (!"".equals(localReplace.TextSmall) && db.GetPaymentCost() < 10){
						TextView textSmall = (TextView)rootView.findViewById(R.id.TextSmall);
						textSmall.setText(localReplace.TextSmall);	
						textSmall.setTextSize(TypedValue.COMPLEX_UNIT_SP, GetResAjusting((int)screenHeightPx,1));
						textSmall.setVisibility(View.VISIBLE);					
					}
				} else {
					imgTop.setImageResource(tutorials[mTutorial].Screens[mPageNumber].ImageTop);
					// INVISIBLE keeps the image's space in the layout, so the rest of the page
					// does not shift.
					if (tutorials[mTutorial].Screens[mPageNumber].ImageTop == 0) {
						imgTop.setVisibility(View.INVISIBLE);
					} 
				}
				
				// Tutorial 0 page 4 uses tutorial_page_1_5, where the play button's parent must be
				// a RelativeLayout for this cast. The band margin replaces the top margin only
				// when the layout already set a non-zero one.
				if (mTutorial == 0 && mPageNumber == 4){
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imgPlay.getLayoutParams();	
						
									
					if (p.topMargin != 0 ){									
						p.setMargins(0, GetResAjusting((int)screenHeightPx,3), 0, 0);
					
						imgPlay.setLayoutParams(p);
					}
				}	
			}

			
					
			
		}
		return rootView;
	}

	/**
	 * Returns the page index read from the arguments in onCreate.
	 */
	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 * Toggles between pause and start and swaps the button image to match. Without a player, a tap
	 * does nothing.
	 */
	private OnClickListener mOnPlayClick = new OnClickListener() {

		public void onClick(View v) {

			if (mPlayer != null) {
				if (isPlaying) {
					mPlayer.pause();
					imgPlay.setImageResource(R.drawable.tutorial_1_button_play);
					isPlaying = false;
				} else {
					mPlayer.start();
					imgPlay.setImageResource(R.drawable.tutorial_1_button_pause);
					isPlaying = true;
				}
			}

		}
	};

	private OnClickListener mOnCloseClick = new OnClickListener() {

		public void onClick(View v) {
			// Tutorial 0 finishes at once with a null intent. Other tutorials first run
			// SetTutorMinutesComand ("new" for 1, "old" for 2 and 3), broadcast the hide-tutorial
			// action, and record 10 for tutorial 3 or 9 for tutorial 2 in DB (nothing for 1).
			if (mTutorial > 0) {
				SetTutorMinutesComand cmd = new SetTutorMinutesComand(
						getActivity());
				
				if (mTutorial == 1) {
					cmd.setTutorial("new");
				} else {
					cmd.setTutorial("old");
				}
				cmd.run();
				
				Intent intent = new Intent();
				intent.setAction("ru.prirelix.action.HIDETUTORIAL");
				getActivity().sendBroadcast(intent);
								
				DB db = new DB(getActivity());
								
				if (mTutorial == 3) {
					db.SetTutorialNew(10);
				} else if (mTutorial == 2){
					db.SetTutorialNew(9);
				}

				
				// The host activity's own starting intent is passed back as the result data.
				Intent intentData = getActivity().getIntent();
   				callback.setResultAndFinish(Activity.RESULT_OK, intentData);

			} else {
				callback.setResultAndFinish(Activity.RESULT_OK, null);
			}
		}
	};
}
