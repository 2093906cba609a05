/*
 * Shows one tab of a profile header, picked by the "value" argument. Tab 0 fills an avatar, wake
 * counters, a pie chart and an age and country line. Tab 1 fills the day, week and month top
 * positions. Any other value inflates a third layout and renders nothing. Responses arrive through
 * setters that store them and re-render, so data can come before or after the view exists;
 * rendering runs only while the fragment reports itself visible, and onStart renders again from
 * whatever is stored.
 */
package ru.prirelix.ui.profile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import ru.prirelix.R;
import ru.prirelix.api.domain.ProfileSocial;
import ru.prirelix.api.response.ProfileSocialResponse;
import ru.prirelix.api.response.SocialStatsResponse;
import ru.prirelix.api.response.TopPositionResponse;
import ru.prirelix.ui.BaseFragment;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.StringUtils;

public class ProfileHeaderFragment extends BaseFragment {

    private int position;
    private SocialStatsResponse socialStatsResponse;
    private ProfileSocialResponse profileSocialResponse;
    private TopPositionResponse topPositionResponse;
    private int userId;
    /**
     * Static latest pie drawn by any instance; tab 0 recycles it in onStart only when its own
     * pie view shows it.
     */
    private static Bitmap pieBitmap;

    /**
     * Position 0 maps to the tab_1 layout and position 1 to tab_0, so layout names are offset from
     * positions; any other position, such as 2, falls through to tab_2.
     */
    private int getLayoutId() {
        return position == 0 ? R.layout.profile_header_tab_1 : position == 1 ? R.layout.profile_header_tab_0 : R.layout.profile_header_tab_2;
    }

    public ProfileHeaderFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View view = inflater.inflate(getLayoutId(), null);
        // Every later lookup by view id goes through this field; the isVisible checks in the
        // render methods keep it from being used before this assignment.
        aq = new AQuery(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, position and userId stay 0, so the fragment acts as tab 0 and
        // requests no avatar.
        if (getArguments() != null) {
            position = getArguments().getInt("value");
            userId = getArguments().getInt("id");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Первая вкладка освобождает общий битмап диаграммы перед новой отрисовкой
        if (position == 0) {
            recycleBitmap();
        }
        aq.id(R.id.text).text("tab: " + position);
        // Applies data stored by setters that ran while the fragment was not visible.
        renderContent();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each setter stores its value and re-renders at once, and the tab's position decides whether
     * the value is used; a top-position response given to tab 0 is stored but never shown.
     */
    public void setUserId(int userId) {
        this.userId = userId;
        renderContent();
    }

    public void setProfileSocialResponse(ProfileSocialResponse profileSocialResponse) {
        this.profileSocialResponse = profileSocialResponse;
        renderContent();
    }

    public void setSocialStatsResponse(SocialStatsResponse socialStatsResponse) {
        this.socialStatsResponse = socialStatsResponse;
        renderContent();
    }

    public void setTopPositionResponse(TopPositionResponse topPositionResponse) {
        this.topPositionResponse = topPositionResponse;
        renderContent();
    }

    private void renderContent() {
        // Only positions 0 and 1 have content to fill; the third layout stays as inflated.
        switch (position) {
            case 0:
                renderSocialStats();
                break;
            case 1:
                renderTopPosition();
                break;
            default:
                break;
        }
    }

    private void renderSocialStats() {
        // isVisible is false until the view exists and is attached to a window, which is what
        // makes these setters safe to call early.
        if (!isVisible()) {
            return;
        }

        // An id of 0 or less skips the avatar request, and with it the callback that reveals the
        // pie image.
        if (userId > 0) {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheOnDisc(true)
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            ImageLoader.getInstance().displayImage(AvatarUtils.getBigAvatarUrl(userId), aq.id(R.id.avatar).getImageView(), displayImageOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // The pie is revealed only after the avatar finishes loading; a failed or
                    // skipped load leaves its visibility as the layout set it.
                    aq.id(R.id.pie_image).visibility(View.VISIBLE);
                }
            });
        }

        ImageView pie = aq.id(R.id.pie_image).getImageView();

        if (socialStatsResponse != null && socialStatsResponse.getSocialStats() != null) {
            aq.id(R.id.total_waked).text(Integer.toString(socialStatsResponse.getSocialStats().getTotalWaked()));
            aq.id(R.id.total_woken_by).text(Integer.toString(socialStatsResponse.getSocialStats().getTotalWokenBy()));
            aq.id(R.id.total_waked_label).visibility(View.VISIBLE);
            aq.id(R.id.total_woken_by_label).visibility(View.VISIBLE);
            // The static reference is replaced on every render; createPie takes woken-by before
            // waked, the reverse of the order of the text fields above.
            pieBitmap = ProfileCanvasUtil.createPie(getActivity(), socialStatsResponse.getSocialStats().getTotalWokenBy(), socialStatsResponse.getSocialStats().getTotalWaked());
            pie.setImageBitmap(pieBitmap);
        } else {
            // With no stats the labels are hidden and the pie is drawn from zero counts; INVISIBLE
            // keeps their space in the layout.
            aq.id(R.id.total_waked_label).visibility(View.INVISIBLE);
            aq.id(R.id.total_woken_by_label).visibility(View.INVISIBLE);
            pieBitmap = ProfileCanvasUtil.createPie(getActivity(), 0, 0);
            pie.setImageBitmap(pieBitmap);
        }



        if (profileSocialResponse != null && profileSocialResponse.getProfileSocial() != null) {
            ProfileSocial profileSocial = profileSocialResponse.getProfileSocial();
            // This sets only the label text, not its visibility, so the labels stay hidden while
            // stats are missing.
            aq.id(R.id.total_waked_label).text(profileSocial.isFemale() ? "разбудила" : "разбудил");
            aq.id(R.id.total_woken_by_label).text(profileSocial.isFemale() ? "проснулась" : "проснулся");

            // The line is built as age, then country, joined by ", " only when both exist; with
            // neither, the label is set to an empty string.
            String info = "";

            // An age of 0 or less counts as unknown and is left out.
            if (profileSocial.getAge() > 0) {
                info += StringUtils.getPluralString(profileSocial.getAge(), "год","года", "лет");
            }

            if (profileSocial.getCountry() != null) {
                if (info.length() > 0) {
                    info += ", ";
                }
                info += profileSocial.getCountry().getTitle();
            }

            aq.id(R.id.age_country_label).text(info);
        }
    }

    private void renderTopPosition() {
        if (!isVisible()) {
            return;
        }

        if (topPositionResponse != null && topPositionResponse.getTopPosition() != null) {
            // A zero rank is first made INVISIBLE, then the checks below show "—" in its place;
            // for example, day 0 and week 12 end up as "—" and "12", both visible.
            aq.id(R.id.top_day).text(Integer.toString(topPositionResponse.getTopPosition().getDay()))
                    .visibility(topPositionResponse.getTopPosition().getDay() == 0 ? View.INVISIBLE : View.VISIBLE);
            aq.id(R.id.top_week).text(Integer.toString(topPositionResponse.getTopPosition().getWeek()))
                    .visibility(topPositionResponse.getTopPosition().getWeek() == 0 ? View.INVISIBLE : View.VISIBLE);
            aq.id(R.id.top_month).text(Integer.toString(topPositionResponse.getTopPosition().getMonth()))
                    .visibility(topPositionResponse.getTopPosition().getMonth() == 0 ? View.INVISIBLE : View.VISIBLE);

            if (topPositionResponse.getTopPosition().getDay() == 0) {
                aq.id(R.id.top_day).text("—").visibility(View.VISIBLE);
            }

            if (topPositionResponse.getTopPosition().getWeek() == 0) {
                aq.id(R.id.top_week).text("—").visibility(View.VISIBLE);
            }

            if (topPositionResponse.getTopPosition().getMonth() == 0) {
                aq.id(R.id.top_month).text("—").visibility(View.VISIBLE);
            }
        }
    }

    private void recycleBitmap() {
        // The bitmap is recycled only when this view draws that exact instance, so a pie that no
        // longer sits in this view is not freed here.
        ImageView pie = aq.id(R.id.pie_image).getImageView();
        if (pieBitmap != null && pie != null && pie.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) pie.getDrawable()).getBitmap() == pieBitmap) {
            LogUtils.d(ProfileHeaderFragment.class.getName(), "recycle pie bitmap");
            // The view is cleared before recycling so it never draws a recycled bitmap, and the
            // field is nulled so the check cannot pass a second time.
            pie.setImageBitmap(null);
            pieBitmap.recycle();
            pieBitmap = null;
        }
    }
}
