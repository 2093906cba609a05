/*
 * Shows a stored splash banner at startup and then sends the user on to the banner's target or to
 * the app's first screen. BannerService supplies the banner. The image is loaded into R.id.image,
 * and BackgroundService is told each time the banner is shown, acted on or closed. Both buttons
 * clear the stored splash before they report and redirect. If there is no banner, no image loader
 * or no image view, the banner step is skipped entirely.
 */
package ru.prirelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.ImageLoader;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.api.domain.Banner;
import ru.prirelix.enu.BannerResultAction;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.srv.BannerService;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.LogUtils;

public class SplashActivity extends APIActivity {
	private AQuery aq;
	private BannerService bannerService;
	private Banner splash;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		getSupportActionBar().hide();

		aq = new AQuery(this);
		bannerService = new BannerService(this);
		splash = bannerService.getSplash();
		// Any missing piece goes straight to the first screen without reporting SHOW, so only
		// banners that can actually be drawn are counted as shown.
		if (splash == null || ImageLoader.getInstance() == null
				|| aq.id(R.id.image).getImageView() == null) {
			skipBannerAndRedirect();
			return;
		}
		ImageLoader.getInstance().displayImage(splash.getImageUrl(),
				aq.id(R.id.image).getImageView());
		// SHOW is reported only after displayImage has been called for this banner.
		BackgroundService.bannerShowed(this, splash.getId(),
				BannerResultAction.SHOW);
		// The button label follows the banner action: ROBOT_BUY and NONE set their own texts.
		switch (splash.getBannerAction()) {
		case ROBOT_BUY:
			aq.id(R.id.actionBtn).text("Купить");
			break;
		case NONE:
			aq.id(R.id.actionBtn).text("Далее");
			break;
		default:
			break;// other actions keep the button text from the layout
		}
		aq.id(R.id.actionBtn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order is clear the splash, report ACTION, then redirect. Reporting uses the
				// captured banner's id, so clearing the service's copy first does not affect it.
				removeSplash();
				BackgroundService.bannerShowed(SplashActivity.this,
						splash.getId(), BannerResultAction.ACTION);
				redirectToBannerAction();
			}
		});
		aq.id(R.id.closeBtn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeSplash();
				BackgroundService.bannerShowed(SplashActivity.this,
						splash.getId(), BannerResultAction.CLOSE);
				skipBannerAndRedirect();
			}
		});

	}

	/**
	 * Starts the intent that ActivityHelper builds for the banner, or falls back to the first
	 * screen when there is none. The splash activity finishes in every case, because
	 * skipBannerAndRedirect also calls finish.
	 */
	private void redirectToBannerAction() {
		if (splash != null) {
			Intent intent = ActivityHelper.getBannerIntent(this, splash);
			// A banner without a target ("Далее") goes on to the first screen.
			if (intent == null) {
				skipBannerAndRedirect();
				return;
			}
			// NEW_TASK together with CLEAR_TOP reuses an existing instance of the target and drops
			// the activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	private void removeSplash() {
		bannerService.setSplash(null);
	}

	/**
	 * Opens the activity chosen by getFirstActivity, then finishes so that Back does not return to
	 * the splash.
	 */
	private void skipBannerAndRedirect() {
		Intent i = new Intent(this, getFirstActivity());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		LogUtils.d(getTag(), "redirectToAppArea from splash");
		finish();
	}
}
