/*
 * Shows one banner image as a page and handles a tap on it. The banner comes in through the
 * constructor and is also stored in the arguments, and onCreate reads it back from there, so both
 * ways of building the fragment have the field set before onStart. onStart loads the image and
 * installs the click handler. A tap removes the banner through BannerService, reports an ACTION
 * result to BackgroundService, then opens whatever intent ActivityHelper builds for it.
 */
package ru.prirelix.ui.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.ImageLoader;

import ru.prirelix.R;
import ru.prirelix.api.domain.Banner;
import ru.prirelix.enu.BannerResultAction;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.srv.BannerService;
import ru.prirelix.ui.BaseFragment;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.LogUtils;

public class BannerFragment extends BaseFragment {
    private Banner banner;

    /**
     * The banner also goes into the arguments, so an instance recreated through the empty
     * constructor gets it back.
     */
    public BannerFragment(Banner b) {
        banner = b;
        Bundle args = new Bundle();
        args.putSerializable("banner", b);
        setArguments(args);
    }

    /**
     * Used when the system recreates the fragment; onCreate then restores the banner from the
     * arguments.
     */
    public BannerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.banner_fragment, null);
        // The AQuery is bound to this view, so renderContent must run after onCreateView, which
        // onStart guarantees.
        aq = new AQuery(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            banner = (Banner) getArguments().getSerializable("banner");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rendering errors are logged and not rethrown.
        if (banner != null) {
            try {
                renderContent();
            } catch (Exception e) {
                LogUtils.d(BannerFragment.class.getName(), e);
            }
        }
    }

    private void renderContent() {
        ImageLoader.getInstance().displayImage(banner.getImageUrl(),
                aq.id(R.id.banner).getImageView());

        aq.id(R.id.banner).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The banner is removed before the intent is looked up, so it is dropped even when
                // no intent comes back and nothing is started.
                BannerService bs = new BannerService(getActivity());
                bs.removeBanner(banner);
                BackgroundService.bannerShowed(getActivity(), banner.getId(), BannerResultAction.ACTION);
                Intent intent = ActivityHelper.getBannerIntent(getActivity(), banner);
                if (intent != null) {
                    getActivity().startActivity(intent);
                }
            }
        });

    }
}
