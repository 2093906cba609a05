/*
 * Shows a swipeable tutorial with a row of circles under the pager that marks the current page.
 * onCreate reads the tutorial number, optional page text, a hide-drawer flag and a payload object
 * from the launching intent. It may swap the text for a price text from DB, then hands all of
 * these to the adapter before attaching it. The page listener redraws the indicator on each
 * selection, and page fragments can close the activity through setResultAndFinish.
 */
package ru.prirelix.ui.tutorial;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.ui.tutorial.TutorialPageFragment.IFinishable;
import ru.prirelix.ui.tutorial.TutorialPageFragment.TextReplace;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.StringUtils;
import ru.prirelix.utils.DB;

public class TutorialActivity extends APIActivity implements IFinishable{
    
	/**
	 * Package-visible so SetCurrentPageRunnable can move it to a page.
	 */
	ViewPager mPager;
    private TutorialPagerAdapter mPagerAdapter;
    private int mTutorial;
    private TextReplace mReplace;
    private ImageView mIndicator;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The launching intent must carry extras, since every value below is read from this
    	// bundle.
    	Bundle extras = getIntent().getExtras();
    	mTutorial = extras.getInt("tutorial");
    	// Replacement text for one page; it may be null, and it is overridden below when a price
    	// applies.
    	mReplace = (TextReplace)extras.get("string");
    	// True picks the layout without the drawer and hides the action bar.
    	boolean hideDrawer = extras.getBoolean("value");
    	Object mObject = extras.get("object");
    	
    	DB db = new DB(this);    	
    	// For stored tutorial settings 2, 3 and 4, a positive payment cost replaces the passed
    	// text with a price text for page 3. Any other setting, or a cost of zero or less, keeps
    	// the intent's value. Case 4 reuses the third tutorial's strings.
    	switch(db.GetTutorialNew())
    	{
    	case 2:    		
    		if(db.GetPaymentCost() > 0)
    		{
    			TextReplace text = new TextReplace();
    			// The cost is cast to int before formatting, so it prints as a whole number
    			// followed by the currency.
    			text.Text = String.format(getResources().getString(R.string.tutorial_2_4),
    					Integer.toString((int)db.GetPaymentCost()), db.GetPaymentCurrency());
    			text.TextSmall = getResources().getString(R.string.tutorial_2_4_small);
    			text.PageNumber = 3;
        		mReplace = text;
    		}
    		break;
    	case 3:    		
    		if(db.GetPaymentCost() > 0)
    		{
    			TextReplace text = new TextReplace();
    			text.Text = String.format(getResources().getString(R.string.tutorial_3_4),
    					Integer.toString((int)db.GetPaymentCost()), db.GetPaymentCurrency());
    			text.TextSmall = getResources().getString(R.string.tutorial_3_4_small);
    			text.PageNumber = 3;
        		mReplace = text;
    		}
    		break;
    	case 4:    		
    		if(db.GetPaymentCost() > 0)
    		{
    			TextReplace text = new TextReplace();
    			text.Text = String.format(getResources().getString(R.string.tutorial_3_4),
    					Integer.toString((int)db.GetPaymentCost()), db.GetPaymentCurrency());
    			text.TextSmall = getResources().getString(R.string.tutorial_3_4_small);
    			text.PageNumber = 3;
        		mReplace = text;
    		}
    		break;
    	}
    	
    	setContentView(hideDrawer ? R.layout.tutorial_not_auth : R.layout.tutorial);
    	
    	if (hideDrawer) {
    		getSupportActionBar().hide();
    	}
    	
    	String title = extras.getString("title");
    	// Falls back to the generic tutorial title when the extra gives no non-empty title.
    	if (!StringUtils.isNotEmpty(title)) {
    		title = getString(R.string.menu_tutorial);
    	}
    	setTitle(title);
    	
    	// Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.tutorial_pager);
        // The adapter is given the tutorial number, payload and text before setAdapter, so its
        // pages are built with them.
        mPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        mPagerAdapter.SetTutorial(mTutorial);
        mPagerAdapter.SetObject(mObject);
        mPagerAdapter.SetTextReplace(mReplace);
        
        mIndicator = (ImageView)findViewById(R.id.imageIndicator);
        // The adapter must exist first because GetIndicator sizes the row from its page count;
        // page 0 starts highlighted.
        mIndicator.setImageBitmap(GetIndicator(0));
        
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(mOnPageChangeListener);
        if(Build.VERSION.SDK_INT > 14) {
        	// An offscreen limit equal to the page count keeps every page alive while swiping.
        	mPager.setOffscreenPageLimit(mPagerAdapter.getCount());
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);        
    }
    
    /**
     * Lets a page fragment close the tutorial through IFinishable and pass a result back to the
     * caller.
     */
    public void setResultAndFinish(int result, Intent data) {
    	setResult(result, data);
    	finish();    	
    }
    
    // обработчик изменения страницы
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int state) {
        }
        
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }
        
        public void onPageSelected(int position) {
        	LogUtils.d(TutorialPageFragment.class.getName(), "TutorialActivity onPageSelected: " + position);
        	mIndicator.setImageBitmap(GetIndicator(position));
        }
    };
    
    /**
     * Строит картинку индикатора
     */
    public Bitmap GetIndicator(int pageNumber)
    {
    	// The row is one circle-width per page. Pages before pageNumber get circle80, the current
    	// page gets circle100 and later pages get circle25. With 4 pages and pageNumber 2, x 0 and
    	// w get circle80, 2w gets circle100 and 3w gets circle25.
    	int total = mPagerAdapter.getCount();
    	Bitmap bCircle100 = BitmapFactory.decodeResource(getResources(), R.drawable.circle100);
    	Bitmap bCircle80 = BitmapFactory.decodeResource(getResources(), R.drawable.circle80);
    	
    	Bitmap bCircle25 = BitmapFactory.decodeResource(getResources(), R.drawable.circle25);
    	
    	
    	int w = bCircle100.getWidth();
    	// Width and height come only from circle100, so every circle is placed at a multiple of
    	// that width.
    	Bitmap bm = Bitmap.createBitmap(total * w, bCircle100.getHeight(), Bitmap.Config.ARGB_8888);
    	
    	Canvas cs = new Canvas(bm);
    	int i;
    	for(i = 0; i < pageNumber; i++)
    	{
    		cs.drawBitmap(bCircle80, i * w, 0, null);
    	}
    	cs.drawBitmap(bCircle100, pageNumber * w, 0, null);
    	for(i = pageNumber + 1; i < total; i++)
    	{
    		cs.drawBitmap(bCircle25, i * w, 0, null);
    	}
    	return bm;
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	DB db = new DB();
    	
    	if(db.GetTutorialNotSkippable() == mTutorial + 1)
    	{
    	}    	    	
    }
}
