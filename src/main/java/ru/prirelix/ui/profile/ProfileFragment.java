/*
 * Shows a user's profile screen: a paged header with a blurred avatar background, the next alarm
 * with a subscribe button, two strips of follow avatars, a follow switch, and a short list of
 * published records that can be played in place. Each block is fetched by its own loader, ids 1 to
 * 7. Each loader's callbacks cache the response in a field, render it and update the shared
 * loadersList, which drives the progress indicators. Cached responses are written to the instance
 * state and read back in onCreate, so loadAllData in onStart fetches only what is missing. A
 * MediaPlayer created in onStart and released in onStop plays the records, and the records adapter
 * is given this fragment as its IMediaPlayer.
 */
package ru.prirelix.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.alarm.AlarmNextCommand;
import ru.prirelix.api.domain.AlarmNext;
import ru.prirelix.api.domain.ProfileSocial;
import ru.prirelix.api.domain.Record;
import ru.prirelix.api.profile.ProfileSocialReadCommand;
import ru.prirelix.api.profile.SocialStatsGetCommand;
import ru.prirelix.api.profile.TopPositionCommand;
import ru.prirelix.api.record.RecordsListCommand;
import ru.prirelix.api.response.AlarmNextResponse;
import ru.prirelix.api.response.ProfileSocialResponse;
import ru.prirelix.api.response.RecordResponse;
import ru.prirelix.api.response.Response;
import ru.prirelix.api.response.SocialStatsResponse;
import ru.prirelix.api.response.TopPositionResponse;
import ru.prirelix.api.social.FollowAddCommand;
import ru.prirelix.api.social.FollowListCommand;
import ru.prirelix.api.social.FollowListContainer;
import ru.prirelix.api.social.FollowListResponse;
import ru.prirelix.api.social.FollowPerson;
import ru.prirelix.api.subscribe.SubscribeCommand;
import ru.prirelix.api.subscribe.UnsubscribeCommand;
import ru.prirelix.ui.BaseFragment;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.ui.records.RecordsPublicProfileListAdapter;
import ru.prirelix.ui.records.UserRecordsListActivity;
import ru.prirelix.ui.view.ViewPagerParallax;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.DateHelper;
import ru.prirelix.util.ErrorMessagesHelper;
import ru.prirelix.util.ImageUtils;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.ViewUtils;

/**
 * The fragment is its own listener for every MediaPlayer event type, the page-change listener of
 * the header pager, and the IMediaPlayer passed to the public records adapter.
 */
public class ProfileFragment extends BaseFragment implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, ViewPager.OnPageChangeListener, IMediaPlayer {

    /**
     * Profile owner. It comes from the "id" argument, or from "from.user.id" when "id" is -1, and
     * saved state overrides it. Every loader receives it under "id".
     */
    private int userId;
    /**
     * Saved and restored with the instance state; nothing else here reads or changes it.
     */
    private int tabPosition = 0;
    /**
     * Comes from the arguments or from saved state. When true, isMe is false even for the own
     * profile, the avatar skips the disc and memory caches, and the preview layout is shown.
     */
    private boolean preview;
    /**
     * Stays true when the arguments carry no "has.avatar" key; when false, setBackground loads
     * nothing.
     */
    private boolean hasAvatar = true;

    private ViewPagerParallax pager;
    private CirclePageIndicator indicator;

    private ProfileHeaderPagerAdapter adapter;

    /**
     * Ids of tracked loaders (1 to 7) still running. Each loader adds its id when it is created
     * and removes it when it finishes or resets. The list size decides the spinner and the switch
     * between progress and content. The follow loader (8) and the subscribe loader (77) are not
     * tracked here.
     */
    private List<Integer> loadersList = new ArrayList<Integer>();

    /**
     * Last response for each block. They survive configuration changes through
     * onSaveInstanceState, and a non-null value lets loadAllData render without fetching again.
     */
    private SocialStatsResponse socialStatsResponse;
    private TopPositionResponse topPositionResponse;
    private AlarmNextResponse alarmNextResponse;
    private ProfileSocialResponse profileSocialResponse;
    private RecordResponse publicRecordResponse;

    /**
     * Number of follow avatars that fit in one row at the current width, recomputed on every
     * global layout. A follow strip hides its show-all link when it holds fewer people than this.
     * The value is 0 until the first layout pass, and then nothing is hidden.
     */
    private int howManyAvatarsInRow;
    private FollowListResponse followHeListResponse;
    private FollowListResponse followHimListResponse;

    /**
     * Loader 1: social statistics, handed to the header pager adapter.
     */
    protected LoaderManager.LoaderCallbacks<SocialStatsResponse> loadSocialStatsCallbacks = new LoaderManager.LoaderCallbacks<SocialStatsResponse>() {

        @Override
        public Loader<SocialStatsResponse> onCreateLoader(int id, final Bundle bundle) {
            LogUtils.d(ProfileFragment.class.getName(), "onCreateLoader: loadSocialStatsCallbacks");
            // Added before the loader starts so the spinner turns on; onLoadFinished and
            // onLoaderReset remove id 1 again.
            addLoaderToList(1);
            return new ThrowableLoader<SocialStatsResponse>(getActivity(), null) {
                @Override
                public SocialStatsResponse loadData() throws Exception {
                    SocialStatsGetCommand cmd = new SocialStatsGetCommand(getActivity());
                    // For the own profile the command gets no user id; the bundle's "id" is sent
                    // only for other users.
                    if (!isMe()) {
                        cmd.setUserId(bundle.getInt("id"));
                    }
                    return cmd.getResponse();
                }

            };
        }

        @Override
        public void onLoadFinished(Loader<SocialStatsResponse> responseLoader, SocialStatsResponse response) {
            // A result that arrives while the fragment is not visible is dropped entirely,
            // including the removal of its id from loadersList.
            if (ProfileFragment.this.isVisible()) {
                removeLoaderFromList(1);
                // The loader captures any exception thrown by loadData. When one is present the
                // response is ignored and a localized message is shown, falling back to the
                // general error text.
                Exception exception = getException(responseLoader);
                if (exception != null) {
                    int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                    Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
                } else {
                    // Kept for onSaveInstanceState and for loadAllData on the next start.
                    socialStatsResponse = response;
                    adapter.setSocialStatsResponse(response);
                    invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<SocialStatsResponse> responseLoader) {
            // A reset also clears the tracked id, so the spinner does not wait on a loader that
            // will never finish.
            invalidateOptionsMenu();
            removeLoaderFromList(1);
        }
    };

    /**
     * Loader 2: the user's top position, passed to the header pager adapter. It follows the same
     * flow as loader 1.
     */
    protected LoaderManager.LoaderCallbacks<TopPositionResponse> loadTopPositionCallbacks = new LoaderManager.LoaderCallbacks<TopPositionResponse>() {

        @Override
        public Loader<TopPositionResponse> onCreateLoader(int id, final Bundle bundle) {
            LogUtils.d(ProfileFragment.class.getName(), "onCreateLoader: loadTopPositionCallbacks");
            addLoaderToList(2);
            return new ThrowableLoader<TopPositionResponse>(getActivity(), null) {
                @Override
                public TopPositionResponse loadData() throws Exception {
                    TopPositionCommand cmd = new TopPositionCommand(getActivity());
                    if (!isMe()) {
                        cmd.setUserId(bundle.getInt("id"));
                    }
                    return cmd.getResponse();
                }

            };
        }

        @Override
        public void onLoadFinished(Loader<TopPositionResponse> responseLoader, TopPositionResponse response) {
            if (ProfileFragment.this.isVisible()) {
                removeLoaderFromList(2);
                Exception exception = getException(responseLoader);
                if (exception != null) {
                    int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                    Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
                } else {
                    topPositionResponse = response;
                    adapter.setTopPositionResponse(response);
                    invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<TopPositionResponse> responseLoader) {
            invalidateOptionsMenu();
            removeLoaderFromList(2);
        }
    };

    /**
     * Loader 3: the next alarm, shown by renderNextAlarm. It is also restarted after every
     * subscribe attempt so the block reflects the server's state.
     */
    protected LoaderManager.LoaderCallbacks<AlarmNextResponse> loadNextAlarmCallbacks = new LoaderManager.LoaderCallbacks<AlarmNextResponse>() {

        @Override
        public Loader<AlarmNextResponse> onCreateLoader(int id, final Bundle bundle) {
            LogUtils.d(ProfileFragment.class.getName(), "onCreateLoader: loadNextAlarmCallbacks");
            addLoaderToList(3);
            return new ThrowableLoader<AlarmNextResponse>(getActivity(), null) {
                @Override
                public AlarmNextResponse loadData() throws Exception {
                    AlarmNextCommand cmd = new AlarmNextCommand(getActivity());
                    if (!isMe()) {
                        cmd.setUserId(bundle.getInt("id"));
                    }
                    return cmd.getResponse();
                }

            };
        }

        @Override
        public void onLoadFinished(Loader<AlarmNextResponse> responseLoader, AlarmNextResponse response) {
            if (ProfileFragment.this.isVisible()) {
                removeLoaderFromList(3);
                Exception exception = getException(responseLoader);
                if (exception != null) {
                    int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                    Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
                } else {
                    alarmNextResponse = response;
                    // renderNextAlarm reads the field assigned just above, so the assignment must
                    // come first.
                    renderNextAlarm();
                    invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AlarmNextResponse> responseLoader) {
            invalidateOptionsMenu();
            removeLoaderFromList(3);
        }
    };

    /**
     * Subscribes to or unsubscribes from the shown next alarm. It runs on the activity's loader
     * manager under id 77 and is not tracked in loadersList; it switches the spinner directly.
     */
    protected LoaderManager.LoaderCallbacks<Response> subscribeCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

        @Override
        public Loader<Response> onCreateLoader(int id, final Bundle bundle) {
            refreshInProgress(true);
            return new ThrowableLoader<Response>(getActivity(), null) {

                @Override
                public Response loadData() throws Exception {
                    Response response = null;
                    // The flag holds the current state, and the request toggles it. True means
                    // already subscribed and sends an unsubscribe; false sends a subscribe. Both
                    // use the same date.
                    boolean currentSubscribeState = bundle.getBoolean("value");
                    Date date = (Date) bundle.getSerializable("date");
                    if (currentSubscribeState) {
                        UnsubscribeCommand command = new UnsubscribeCommand(getActivity());
                        command.setDate(date);
                        response = command.getResponse();
                    } else {
                        SubscribeCommand command = new SubscribeCommand(getActivity());
                        command.setDate(date);
                        response = command.getResponse();
                    }
                    return response;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response response) {
            refreshInProgress(false);
            // The button was disabled in its click handler to block a second request; it is
            // enabled again here whatever the outcome.
            aq.id(R.id.next_alarm_subscribe_button).enabled(true);
            Exception exception = getException(responseLoader);
            if (exception != null) {
                int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
                // After an exception the next alarm is reloaded, so the button text matches the
                // server state again.
                loadNextAlarm();
            } else if (response != null) {
                if (response.isSuccess()) {
                    // The alarm is reloaded instead of flipping the flag locally, so the button
                    // shows what the server now stores.
                    loadNextAlarm();
                } else {
                    // A response that is not a success shows its first error and leaves the alarm
                    // unchanged. A null response without an exception shows nothing.
                    Toast.makeText(getActivity(), response.getFirstError(), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            refreshInProgress(false);
            aq.id(R.id.next_alarm_subscribe_button).enabled(true);
        }
    };

    /**
     * Loader 4: people this user follows (type "he"), at most 20, shown by renderFollowHe.
     */
    protected LoaderManager.LoaderCallbacks<FollowListResponse> loadFollowHeCallbacks = new LoaderManager.LoaderCallbacks<FollowListResponse>() {

        @Override
        public Loader<FollowListResponse> onCreateLoader(int id, final Bundle bundle) {
            LogUtils.d(ProfileFragment.class.getName(), "onCreateLoader: loadFollowHeCallbacks");
            addLoaderToList(4);
            return new ThrowableLoader<FollowListResponse>(getActivity(), null) {
                @Override
                public FollowListResponse loadData() throws Exception {
                    FollowListCommand cmd = new FollowListCommand(getActivity());
                    if (!isMe()) {
                        cmd.setUserId(bundle.getInt("id"));
                    }
                    cmd.setType("he");
                    // Only the first 20 people are fetched for the strip; the full list opens in
                    // FollowListActivity.
                    cmd.setLimit(20);
                    return cmd.getResponse();
                }

            };
        }

        @Override
        public void onLoadFinished(Loader<FollowListResponse> responseLoader, FollowListResponse response) {
            if (ProfileFragment.this.isVisible()) {
                removeLoaderFromList(4);
                Exception exception = getException(responseLoader);
                if (exception != null) {
                    int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                    Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
                } else {
                    followHeListResponse = response;
                    renderFollowHe();
                    invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<FollowListResponse> responseLoader) {
            invalidateOptionsMenu();
            removeLoaderFromList(4);
        }
    };

    /**
     * Loader 5: people following this user (type "him"), at most 20, shown by renderFollowHim.
     */
    protected LoaderManager.LoaderCallbacks<FollowListResponse> loadFollowHimCallbacks = new LoaderManager.LoaderCallbacks<FollowListResponse>() {

        @Override
        public Loader<FollowListResponse> onCreateLoader(int id, final Bundle bundle) {
            LogUtils.d(ProfileFragment.class.getName(), "onCreateLoader: loadFollowHimCallbacks");
            addLoaderToList(5);
            return new ThrowableLoader<FollowListResponse>(getActivity(), null) {
                @Override
                public FollowListResponse loadData() throws Exception {
                    FollowListCommand cmd = new FollowListCommand(getActivity());
                    if (!isMe()) {
                        cmd.setUserId(bundle.getInt("id"));
                    }
                    cmd.setType("him");
                    cmd.setLimit(20);
                    return cmd.getResponse();
                }

            };
        }

        @Override
        public void onLoadFinished(Loader<FollowListResponse> responseLoader, FollowListResponse response) {
            if (ProfileFragment.this.isVisible()) {
                removeLoaderFromList(5);
                Exception exception = getException(responseLoader);
                if (exception != null) {
                    int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                    Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
                } else {
                    followHimListResponse = response;
                    renderFollowHim();
                    invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<FollowListResponse> responseLoader) {
            invalidateOptionsMenu();
            removeLoaderFromList(5);
        }
    };

    /**
     * Loader 6: the social profile with name, gender, avatar flag and follow state. Its response
     * updates the labels, the follow switch and the header adapter.
     */
    protected LoaderManager.LoaderCallbacks<ProfileSocialResponse> loadProfileSocialCallbacks = new LoaderManager.LoaderCallbacks<ProfileSocialResponse>() {

        @Override
        public Loader<ProfileSocialResponse> onCreateLoader(int id, final Bundle bundle) {
            LogUtils.d(ProfileFragment.class.getName(), "onCreateLoader: loadProfileSocialCallbacks");
            addLoaderToList(6);
            return new ThrowableLoader<ProfileSocialResponse>(getActivity(), null) {
                @Override
                public ProfileSocialResponse loadData() throws Exception {
                    ProfileSocialReadCommand cmd = new ProfileSocialReadCommand(getActivity());
                    if (!isMe()) {
                        cmd.setUserId(bundle.getInt("id"));
                    }
                    return cmd.getResponse();
                }

            };
        }

        @Override
        public void onLoadFinished(Loader<ProfileSocialResponse> responseLoader, ProfileSocialResponse response) {
            if (ProfileFragment.this.isVisible()) {
                removeLoaderFromList(6);
                Exception exception = getException(responseLoader);
                if (exception != null) {
                    int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                    Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
                } else {
                    profileSocialResponse = response;
                    // When the profile has no avatar, this call also resets the header to the
                    // default drawable and clears the pager's blurred bitmap.
                    renderSocialProfile();
                    adapter.setProfileSocialResponse(response);
                    invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<ProfileSocialResponse> responseLoader) {
            invalidateOptionsMenu();
            removeLoaderFromList(6);
        }
    };

    /**
     * Loader 8: follow or unfollow, started from the follow switch. It is not tracked in
     * loadersList.
     */
    protected LoaderManager.LoaderCallbacks<Response> followUserCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

        @Override
        public Loader<Response> onCreateLoader(int id, final Bundle bundle) {
            LogUtils.d(ProfileFragment.class.getName(), "onCreateLoader: followUserCallbacks");
            refreshInProgress(true);
            // The switch cannot be clicked until the request ends, so taps cannot start
            // overlapping follow requests.
            aq.id(R.id.switch_control).clickable(false);
            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    FollowAddCommand cmd = new FollowAddCommand(getActivity());
                    // value is the switch's new checked state: true follows, false unfollows.
                    cmd.setFollow(bundle.getBoolean("value"));
                    cmd.setUserId(bundle.getInt("id"));
                    return cmd.getResponse();
                }

            };
        }

        @Override
        public void onLoadFinished(Loader<Response> responseLoader, Response response) {
            if (ProfileFragment.this.isVisible()) {
                refreshInProgress(false);
                aq.id(R.id.switch_control).clickable(true);
                Exception exception = getException(responseLoader);
                if (exception != null) {
                    int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                    Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
                } else {
                    // A null or unsuccessful response shows the server's first error, or a fixed
                    // fallback text when there is no response at all.
                    if (response == null || !response.isSuccess()) {
                        Toast.makeText(getActivity(), response != null ? response.getFirstError() : "Ошибка", Toast.LENGTH_SHORT).show();
                    }
                    invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Response> responseLoader) {
            invalidateOptionsMenu();
            refreshInProgress(false);
            aq.id(R.id.switch_control).clickable(true);
        }
    };

    /**
     * Loader 7: the first five public records of the user, shown by renderPublicRecords. Unlike
     * the other loaders, it always sends the user id, also for the own profile.
     */
    protected LoaderManager.LoaderCallbacks<RecordResponse> loadPublicRecordsCallbacks = new LoaderManager.LoaderCallbacks<RecordResponse>() {

        @Override
        public Loader<RecordResponse> onCreateLoader(int id, final Bundle bundle) {
            LogUtils.d(ProfileFragment.class.getName(), "onCreateLoader: loadPublicRecordsCallbacks");
            addLoaderToList(7);
            return new ThrowableLoader<RecordResponse>(getActivity(), null) {
                @Override
                public RecordResponse loadData() throws Exception {
                    RecordsListCommand cmd = new RecordsListCommand(getActivity());
                    // Offset 0 with limit 5 matches renderPublicRecords, which hides show-all when
                    // the total count is 5 or less.
                    cmd.setOffset(0);
                    cmd.setLimit(5);
                    cmd.setType("user");
                    cmd.setUserId(bundle.getInt("id"));
                    return cmd.getResponse();
                }

            };
        }

        @Override
        public void onLoadFinished(Loader<RecordResponse> responseLoader, RecordResponse response) {
            if (ProfileFragment.this.isVisible()) {
                removeLoaderFromList(7);
                Exception exception = getException(responseLoader);
                if (exception != null) {
                    int errorResId = ErrorMessagesHelper.getErrorMessageResId(exception, R.string.general_error);
                    Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
                } else {
                    publicRecordResponse = response;
                    renderPublicRecords();
                    invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<RecordResponse> responseLoader) {
            invalidateOptionsMenu();
            removeLoaderFromList(7);
        }
    };

    /**
     * Builds the view, the AQuery helper used by every render method, and the two-page header
     * pager. The loader callbacks call adapter methods, and adapter is created here, so they
     * depend on this method having run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.profile_fragment, null);
        this.aq = new AQuery(view);
        indicator = (CirclePageIndicator) view.findViewById(R.id.tpi_header);
        pager = (ViewPagerParallax) view.findViewById(R.id.vp_pages);
        // onCreate runs before onCreateView, so userId is already set here.
        adapter = new ProfileHeaderPagerAdapter((ActionBarActivity) getActivity(), getFragmentManager(), userId);
        pager.set_max_pages(2);
        pager.setAdapter(adapter);

        // The page listener goes on the indicator, because the indicator takes over the pager's
        // own listener once setViewPager is called.
        indicator.setOnPageChangeListener(this);

        indicator.setViewPager(pager);
        pager.setCurrentItem(0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The previous blurred bitmap is recycled before setBackground loads a fresh one on each
        // resume.
        if (pager != null) {
            pager.recycleBitmap();
        }
        setBackground();
    }

    /**
     * Loads the avatar, blurs it and sets it as the parallax background of the header pager.
     * Nothing is loaded for a user id of 0 or below, or when hasAvatar is false.
     */
    private void setBackground() {
        LogUtils.d(ProfileFragment.class.getName(), "setBackground: user_id = " + userId);
        if (userId > 0 && hasAvatar) {
            // In preview mode nothing is cached, neither on disc nor in memory; EXACTLY scales the
            // bitmap to the target size.
            DisplayImageOptions displayImageOptions =
                    new DisplayImageOptions.Builder().
                            cacheOnDisc(!preview).
                            cacheInMemory(!preview).
                            imageScaleType(ImageScaleType.EXACTLY).
                            build();

            ImageLoader.getInstance().loadImage(AvatarUtils.getAvatarUrl(userId),
                    displayImageOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            LogUtils.d(ProfileFragment.class.getName(), "setBackground onLoadingComplete");
                            // The avatar flag in the social profile wins over the arguments. If it
                            // says there is no avatar, the loaded image is ignored, because
                            // renderSocialProfile already set the default background.
                            if (profileSocialResponse != null && profileSocialResponse.getProfileSocial() != null &&
                                    !profileSocialResponse.getProfileSocial().isHasAvatar()) {
                                LogUtils.d(ProfileFragment.class.getName(), "setBackground user does not have avatar: skip it");
                            } else {
                                try {
                                    // The avatar is combined into a new bitmap and blurred with
                                    // radius 30. The intermediate bitmap is recycled at once,
                                    // since only the blurred result is kept.
                                    Bitmap combined = ImageUtils.combineImages(getActivity(), loadedImage);
                                    Bitmap blurImage = ImageUtils.fastblur(combined, 30);
                                    combined.recycle();
                                    if (blurImage != null) {
                                        pager.setSaved_bitmap(blurImage);
                                    } else {
                                        // A null blur result falls back to the default header
                                        // drawable.
                                        aq.id(R.id.profile_header).background(R.drawable.lol_dp);
                                    }
                                } catch (Exception e) {
                                    // Any error is only logged, and the header keeps its current
                                    // background.
                                    LogUtils.e(ProfileFragment.class.getName(), e);
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            LogUtils.d(ProfileFragment.class.getName(), "setBackground onLoadingFailed");
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            LogUtils.d(ProfileFragment.class.getName(), "setBackground onLoadingCancelled");
                            // A cancelled load calls setBackground again, which repeats the same
                            // checks and request.
                            setBackground();
                        }
                    });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Selecting a page refreshes the options menu and hides the activity's indeterminate progress.
     */
    @Override
    public void onPageSelected(int position) {
        ActivityCompat.invalidateOptionsMenu(getActivity());
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Registers a layout listener that recomputes howManyAvatarsInRow from the view width in dp.
     * The listener is never removed, so the value follows later size changes.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float dpWidth = ViewUtils.convertPixelsToDp(view.getWidth(), view.getContext());
                // Example: a view 360 dp wide gives (360 - 40) / 60 = 5 by integer division, plus
                // 1, so 6 avatars per row.
                howManyAvatarsInRow = (((int) dpWidth - 40) / 60) + 1;
            }
        });
    }

    /**
     * Records a started loader and refreshes the spinner. The full progress view replaces the
     * content once more than two tracked loaders run. When onStart starts all seven, that happens
     * as the third one is added.
     */
    private void addLoaderToList(int id) {
        loadersList.add(id);
        refreshLoadingStatus();
        if (loadersList.size() > 2) {
            showLoadProgress();
        }
    }

    /**
     * Removes the first occurrence of id; an id that is not listed changes nothing. Content is
     * shown again whenever 4 or fewer remain, so with seven loaders started together the content
     * returns after three have finished.
     */
    private void removeLoaderFromList(int id) {
        int index = loadersList.indexOf(id);
        if (index != -1) {
            // The position comes from indexOf because calling remove with the int id would treat
            // the id as a position, not as a value.
            loadersList.remove(index);
            if (loadersList.size() <= 4) {
                showContent();
            }
            refreshLoadingStatus();
        }
    }

    /**
     * The spinner stays on while any tracked loader is still listed.
     */
    private void refreshLoadingStatus() {
        refreshInProgress(loadersList.size() != 0);
    }

    /**
     * Reads the profile owner and flags from the arguments, then lets saved state override them
     * and restore every cached response and the playing record. Finally it logs an analytics event
     * that separates own profiles from other users' profiles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            userId = getArguments().getInt("id");
            // -1 marks an opening from a push notification; the user id then comes under
            // "from.user.id".
            if (userId == -1) {
                userId = getArguments().getInt("from.user.id");
                FlurryAgent.logEvent("Open user profile from push notification");
            }
            // In single-pane mode the action bar shows the passed name, replaced by the stored
            // profile name for the own profile.
            if (!isTwoPane()) {
                setActionBarTitle(getArguments().getString("object.name"));
                if (isMe()) {
                    setActionBarTitle(getPreferences().getProfile().getName());
                }
            }
            preview = getArguments().getBoolean("preview");
            // Only an explicit "has.avatar" argument changes the default of true.
            if (getArguments().containsKey("has.avatar")) {
                hasAvatar = getArguments().getBoolean("has.avatar");
            }
        }
        // Saved state takes priority over the arguments for every field it restores.
        if (savedInstanceState != null) {
            tabPosition = savedInstanceState.getInt("tabPosition");
            userId = savedInstanceState.getInt("id");
            preview = savedInstanceState.getBoolean("preview");
            hasAvatar = savedInstanceState.getBoolean("has.avatar");
            socialStatsResponse = (SocialStatsResponse) savedInstanceState.getSerializable("socialStatsResponse");
            topPositionResponse = (TopPositionResponse) savedInstanceState.getSerializable("topPositionResponse");
            alarmNextResponse = (AlarmNextResponse) savedInstanceState.getSerializable("alarmNextResponse");
            profileSocialResponse = (ProfileSocialResponse) savedInstanceState.getSerializable("profileSocialResponse");
            publicRecordResponse = (RecordResponse) savedInstanceState.getSerializable("publicRecordResponse");
            followHeListResponse = (FollowListResponse) savedInstanceState.getSerializable("followHeListResponse");
            followHimListResponse = (FollowListResponse) savedInstanceState.getSerializable("followHimListResponse");
            recordPlayed = (Record) savedInstanceState.getSerializable("recordPlayed");
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("Type", (isMe()) ? "My profile" : "Other user profile");
        FlurryAgent.logEvent("Open user profile", params);
    }

    /**
     * True only when a stored profile exists, its id equals userId, and this is not a preview. It
     * decides whether commands send a user id, which label wording is used, and whether the edit
     * button and follow controls appear.
     */
    private boolean isMe() {
        Preferences preferences = getPreferences();
        return preferences.getProfile() != null && preferences.getProfile().getId() == userId && !preview;
    }

    /**
     * Starts or renders every block and wires the edit button on the own profile. It then creates
     * a fresh MediaPlayer with this fragment as every listener and plays again any record restored
     * from saved state.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadAllData();
        if (isMe()) {
            // onActivityResult checks request code 100 to refresh the profile after editing.
            aq.id(R.id.edit_profile_button).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivityForResult(getActivity(), intent, 100, options.toBundle());
                }
            });
            // The follow switch block is hidden on the own profile.
            aq.id(R.id.follow_person_layout).visibility(View.GONE);
        }
        if (preview) {
            aq.id(R.id.preview_layout).visibility(View.VISIBLE);
        }
        // A new player is created on every start because onStop releases the old one and sets the
        // field to null.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        if (recordPlayed != null) {
            play(recordPlayed);
        }
    }

    /**
     * After a successful edit, refreshes the title from the stored profile, reloads the social
     * profile and loads the background again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            setActionBarTitle(getPreferences().getProfile().getName());
            loadProfileSocial();
            setBackground();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For each block, a cached response is rendered and a missing one is fetched. It needs
     * onCreateView to have run, because rendering uses aq and adapter.
     */
    private void loadAllData() {
        if (socialStatsResponse == null) {
            loadSocialStats();
        } else {
            adapter.setSocialStatsResponse(socialStatsResponse);
        }
        if (topPositionResponse == null) {
            loadTopPosition();
        } else {
            adapter.setTopPositionResponse(topPositionResponse);
        }
        if (alarmNextResponse == null) {
            loadNextAlarm();
        } else {
            renderNextAlarm();
        }
        if (followHeListResponse == null) {
            loadFollowHe();
        } else {
            renderFollowHe();
            // On the own profile the follow list is rendered from cache and then fetched again
            // anyway.
            if (isMe()) {
                loadFollowHe();
            }
        }
        if (followHimListResponse == null) {
            loadFollowHim();
        } else {
            renderFollowHim();
        }
        if (profileSocialResponse == null) {
            loadProfileSocial();
        } else {
            renderSocialProfile();
        }
        if (publicRecordResponse == null) {
            loadPublicRecords();
        } else {
            renderPublicRecords();
        }
    }

    /**
     * Stores the ids, flags, every cached response and the playing record, all read back in
     * onCreate. putSerializable requires every one of these response types to be Serializable.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tabPosition", tabPosition);
        outState.putInt("id", userId);
        outState.putBoolean("preview", preview);
        outState.putBoolean("has.avatar", hasAvatar);
        outState.putSerializable("socialStatsResponse", socialStatsResponse);
        outState.putSerializable("topPositionResponse", topPositionResponse);
        outState.putSerializable("alarmNextResponse", alarmNextResponse);
        outState.putSerializable("profileSocialResponse", profileSocialResponse);
        outState.putSerializable("publicRecordResponse", publicRecordResponse);
        outState.putSerializable("followHeListResponse", followHeListResponse);
        outState.putSerializable("followHimListResponse", followHimListResponse);
        outState.putSerializable("recordPlayed", recordPlayed);
    }

    /**
     * restartLoader drops any running load under the same id and starts again with the current
     * userId.
     */
    protected void loadSocialStats() {
        Bundle args = new Bundle();
        args.putInt("id", userId);
        getLoaderManager().restartLoader(1, args, loadSocialStatsCallbacks);
    }

    protected void loadTopPosition() {
        Bundle args = new Bundle();
        args.putInt("id", userId);
        getLoaderManager().restartLoader(2, args, loadTopPositionCallbacks);
    }

    protected void loadNextAlarm() {
        Bundle args = new Bundle();
        args.putInt("id", userId);
        getLoaderManager().restartLoader(3, args, loadNextAlarmCallbacks);
    }

    /**
     * Shows the next alarm with a subscribe button, unless preferences select live-only mode, in
     * which case the block is left untouched. A missing, failed or empty alarm hides the date text
     * but leaves the layout's visibility as it is.
     */
    private void renderNextAlarm() {
        if (!getPreferences().isOnlyLive()) {
            if (alarmNextResponse != null && alarmNextResponse.isSuccess() &&
                    alarmNextResponse.getAlarmNext() != null && alarmNextResponse.getAlarmNext().notEmpty()
                    ) {
                final AlarmNext alarmNext = alarmNextResponse.getAlarmNext();
                aq.id(R.id.next_alarm_layout).visibility(View.VISIBLE);
                aq.id(R.id.next_alarm_text_2).text(DateHelper.beatifyDate(alarmNext.getDate())).visibility(View.VISIBLE);
                // Text and style follow the subscribed flag, so the button always offers the
                // opposite action.
                aq.id(R.id.next_alarm_subscribe_button).
                        text((alarmNext.isSubscribed()) ? "Не будить в это время" : "Будить в это время").
                        background(alarmNext.isSubscribed() ? R.drawable.btn_black_selector : R.drawable.btn_green_selector).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button stays disabled until subscribeCallbacks finishes and enables
                        // it again.
                        aq.id(R.id.next_alarm_subscribe_button).enabled(false);
                        subscribeTo(alarmNext.getDate());
                    }
                });
                // The subscribe button is hidden on the own profile.
                aq.id(R.id.next_alarm_subscribe_button).visibility((isMe()) ? View.GONE : View.VISIBLE);
            } else {
                aq.id(R.id.next_alarm_text_2).visibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sends the current subscribed flag, which subscribeCallbacks inverts, on the activity's
     * loader manager under id 77. It reads alarmNextResponse's alarm, which is non-null whenever
     * renderNextAlarm wired the button.
     */
    private void subscribeTo(Date date) {
        Bundle args = new Bundle();
        args.putSerializable("date", date);
        args.putBoolean("value", alarmNextResponse.getAlarmNext().isSubscribed());
        getActivity().getSupportLoaderManager().restartLoader(77, args, subscribeCallbacks);
    }

    protected void loadFollowHe() {
        Bundle args = new Bundle();
        args.putInt("id", userId);
        getLoaderManager().restartLoader(4, args, loadFollowHeCallbacks);
    }

    /**
     * Fills the strip of people this user follows: the count, a show-all link and one avatar per
     * person.
     */
    private void renderFollowHe() {
        if (followHeListResponse != null && followHeListResponse.getFollowListContainer() != null &&
                followHeListResponse.getFollowListContainer().getCount() > 0) {
            final FollowListContainer followListContainer = followHeListResponse.getFollowListContainer();
            aq.id(R.id.follow_he_layout).visibility(View.VISIBLE);
            aq.id(R.id.follow_he_number).text(Integer.toString(followListContainer.getCount()));
            aq.id(R.id.follow_he_show_all).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FollowListActivity.class);
                    intent.putExtra("id", userId);
                    intent.putExtra("type", "he");
                    // The title passed on is the label text that renderSocialProfile set for this
                    // profile.
                    intent.putExtra("title", aq.id(R.id.follow_he_label).getTextView().getText().toString());
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            });
            addPersonsToScrollView(R.id.follow_he_list_layout, followListContainer.getItems());
            // Example: with room for 6 avatars and 4 people, 6 > 4, so the separator and show-all
            // link are hidden; with 6 or more people they stay.
            if (howManyAvatarsInRow > followListContainer.getItems().size()) {
                aq.id(R.id.follow_he_separator).visibility(View.GONE);
                aq.id(R.id.follow_he_show_all).visibility(View.GONE);
            }

            // After a 600 ms delay the strip scrolls horizontally by followers_left_shift pixels.
            aq.id(R.id.follow_he_layout).getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HorizontalScrollView sv = (HorizontalScrollView) aq.id(R.id.follow_he_list_scroll_view).getView();
                    sv.scrollTo(sv.getResources().getDimensionPixelSize(R.dimen.followers_left_shift), 0);
                }
            }, 600);
        } else {
            // The own list is fetched again on return; once nobody is left, the strip goes.
            aq.id(R.id.follow_he_layout).visibility(View.GONE);
        }
    }

    /**
     * Releases the player and forgets the playing record every time the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        releaseMediaPlayer();
        recordPlayed = null;
    }

    protected void loadFollowHim() {
        Bundle args = new Bundle();
        args.putInt("id", userId);
        getLoaderManager().restartLoader(5, args, loadFollowHimCallbacks);
    }

    /**
     * Works like renderFollowHe, for the people following this user. When the list is missing or
     * empty nothing changes, so the strip keeps its current visibility.
     */
    private void renderFollowHim() {
        if (followHimListResponse != null && followHimListResponse.getFollowListContainer() != null &&
                followHimListResponse.getFollowListContainer().getCount() > 0) {
            final FollowListContainer followListContainer = followHimListResponse.getFollowListContainer();
            aq.id(R.id.follow_him_layout).visibility(View.VISIBLE);
            aq.id(R.id.follow_him_number).text(Integer.toString(followListContainer.getCount()));
            aq.id(R.id.follow_him_show_all).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FollowListActivity.class);
                    intent.putExtra("id", userId);
                    intent.putExtra("type", "him");
                    intent.putExtra("title", aq.id(R.id.follow_him_label).getTextView().getText().toString());
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            });
            addPersonsToScrollView(R.id.follow_him_list_layout, followListContainer.getItems());
            if (howManyAvatarsInRow > followListContainer.getItems().size()) {
                aq.id(R.id.follow_him_separator).visibility(View.GONE);
                aq.id(R.id.follow_him_show_all).visibility(View.GONE);
            }

            aq.id(R.id.follow_him_layout).getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HorizontalScrollView sv = (HorizontalScrollView) aq.id(R.id.follow_him_list_scroll_view).getView();
                    sv.scrollTo(sv.getResources().getDimensionPixelSize(R.dimen.followers_left_shift), 0);
                }
            }, 600);
        }
    }

    /**
     * Rebuilds an avatar row. It clears the layout, adds one padding view before the first person,
     * then one avatar view per person. An empty list leaves the layout empty, without padding.
     */
    private void addPersonsToScrollView(int id, List<FollowPerson> persons) {
        LinearLayout personsLayout = (LinearLayout) aq.id(id).getView();
        personsLayout.removeAllViews();
        int i = 0;
        for (FollowPerson person : persons) {
            if (i == 0) {
                //add padding firstly
                View view = getActivity().getLayoutInflater().inflate(R.layout.person_padding, personsLayout, false);
                personsLayout.addView(view);
            }
            View view = getActivity().getLayoutInflater().inflate(R.layout.person, personsLayout, false);
            ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
            ImageLoader.getInstance().displayImage(AvatarUtils.getAvatarUrl(person.getId()), avatar);
            // Id, name and avatar flag are stored as tags, so the shared click handler can open
            // that person's profile from the clicked view alone.
            view.setTag(R.string.object_id, person.getId());
            view.setTag(R.string.object_name, person.getName());
            view.setTag(R.string.has_avatar, person.hasAvatar());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The casts unbox the three tags set above, in the same order and with the
                    // same keys.
                    ActivityHelper.startPersonActivity((int) v.getTag(R.string.object_id), (String) v.getTag(R.string.object_name),
                            (Boolean) v.getTag(R.string.has_avatar), getActivity(), v);
                }
            });
            personsLayout.addView(view);
            i++;
        }
    }

    protected void loadProfileSocial() {
        Bundle args = new Bundle();
        args.putInt("id", userId);
        getLoaderManager().restartLoader(6, args, loadProfileSocialCallbacks);
    }

    /**
     * Applies the social profile: the title, a default background when there is no avatar, the
     * label wording, and the follow switch state. It does nothing while the response or its
     * profile is missing.
     */
    private void renderSocialProfile() {
        if (profileSocialResponse != null && profileSocialResponse.getProfileSocial() != null) {
            ProfileSocial profileSocial = profileSocialResponse.getProfileSocial();
            setActionBarTitle(profileSocial.getName());
            if (!profileSocial.isHasAvatar()) {
                aq.id(R.id.profile_header).background(R.drawable.lol_dp);
                // Setting the saved bitmap to null removes any blurred avatar already on the
                // pager.
                pager.setSaved_bitmap(null);
            }
            // Each label picks one of three texts: own profile, female user or male user.
            aq.id(R.id.next_alarm_text).text((isMe()) ? "Ближайший будильник" : "Хочет проснуться");
            aq.id(R.id.follow_he_label).text((isMe()) ? "Вы наблюдаете за" : (profileSocial.isFemale()) ? "Она наблюдает за" : "Он наблюдает за");
            aq.id(R.id.follow_him_label).text((isMe()) ? "За вами наблюдают" : (profileSocial.isFemale()) ? "За ней наблюдают" : "За ним наблюдают");
            aq.id(R.id.public_records_label).text((isMe()) ? "Ваши опубликованные разговоры" : (profileSocial.isFemale()) ? "Ее опубликованные разговоры" : "Его опубликованные разговоры");
            CompoundButton compoundButton = (CompoundButton) aq.id(R.id.switch_control).getView();
            // Any earlier listener is detached before the checked state is set, so showing the
            // current state sends no follow request.
            compoundButton.setOnCheckedChangeListener(null);
            compoundButton.setChecked(profileSocial.isFollow());
            compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                    followUser(value);
                }
            });

            // The follow block is shown only on another user's profile outside preview.
            if (!isMe() && !preview) {
                aq.id(R.id.follow_person_layout).visibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loader 8 replaces any follow request of this fragment that is still running.
     */
    private void followUser(boolean value) {
        Bundle args = new Bundle();
        args.putInt("id", userId);
        args.putBoolean("value", value);
        getLoaderManager().restartLoader(8, args, followUserCallbacks);
    }

    protected void loadPublicRecords() {
        Bundle args = new Bundle();
        args.putInt("id", userId);
        getLoaderManager().restartLoader(7, args, loadPublicRecordsCallbacks);
    }

    /**
     * Shows up to five public records with the total count and wires the show-all link and item
     * clicks. An empty or missing list changes nothing.
     */
    private void renderPublicRecords() {
        if (publicRecordResponse != null && publicRecordResponse.getRecordsList().size() > 0) {
            aq.id(R.id.public_records_layout).visibility(View.VISIBLE);
            aq.id(R.id.public_records_number).text(Integer.toString(publicRecordResponse.getCount()));
            aq.id(R.id.public_records_show_all).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserRecordsListActivity.class);
                    intent.putExtra("id", userId);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                }
            });

            // getCount is the server's total, not the size of the list. A count of 12 keeps
            // show-all, and a count of 5 or less hides it.
            if (publicRecordResponse.getCount() <= 5) {
                aq.id(R.id.public_records_show_all_separator).visibility(View.GONE);
                aq.id(R.id.public_records_show_all).visibility(View.GONE);
            }
            ListView listView = aq.id(R.id.public_records_list).getListView();
            // The adapter receives this fragment as its player.
            listView.setAdapter(new RecordsPublicProfileListAdapter(getActivity(), publicRecordResponse.getRecordsList(), userId,
                    this));
            listView.setDividerHeight(0);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The Record comes from a tag on the item's name view; an item without one
                    // does nothing on click.
                    View nameView = view.findViewById(R.id.prirelix_name);
                    if (nameView != null) {
                        Object ob = nameView.getTag(R.string.record);
                        if (ob instanceof Record) {
                            startActivity(ActivityHelper.getPublicRecordIntent(view.getContext(), (Record) ob));
                        }
                    }
                }
            });
            // The list height is computed from its rows, so this must run after the adapter is
            // set.
            ViewUtils.setListViewHeightBasedOnChildren(listView);
        }
    }

    /**
     * Redraws the records list so play and buffering states update. It is skipped when the list
     * view is not found.
     */
    private void notifyDataSetChanged() {
        ListView listView = aq.id(R.id.public_records_list).getListView();
        if (listView != null) {
            RecordsPublicProfileListAdapter adapter = (RecordsPublicProfileListAdapter) listView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    //////////////////////////////////////////////PLAYER//////////////////////////////////////////////

    private MediaPlayer mediaPlayer;
    /**
     * Record whose audio was last started. It is set before preparation ends and cleared on
     * completion, error, stop and onStop. isPlaying and isPreparing compare against its id.
     */
    private Record recordPlayed;

    /**
     * Only buffering start and end are handled: the list is redrawn and true is returned. Any
     * other code returns false.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int code, int extra) {
        boolean runOk = true;
        switch (code) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                LogUtils.d(ProfileFragment.class.getName(), "onInfo: buffering " + ((code == MediaPlayer.MEDIA_INFO_BUFFERING_START) ? "start" : "end") + ", extra = " + extra);
                notifyDataSetChanged();
                break;
            default:
                runOk = false;
                break;
        }
        return runOk;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Logs progress only while it is below 100 percent.
        if (percent < 100) {
            LogUtils.d(ProfileFragment.class.getName(), "onBufferingUpdate percent: " + percent);
        }
    }

    /**
     * Clears the record so the list shows it as stopped.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtils.d(ProfileFragment.class.getName(), "onCompletion");
        recordPlayed = null;
        notifyDataSetChanged();
    }

    /**
     * Clears the playing record and shows a timeout message or a generic load message. Returning
     * false makes MediaPlayer call onCompletion as well.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtils.d(ProfileFragment.class.getName(), "onError");
        recordPlayed = null;
        notifyDataSetChanged();
        String errorReason;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errorReason = "Тайм аут";
                break;
            default:
                errorReason = "Ошибка загрузки записи";
                break;
        }
        Toast.makeText(getActivity(), errorReason, Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        LogUtils.d(ProfileFragment.class.getName(), "onPrepared");
        // The field is checked, not the argument, and the field may already be null after
        // releaseMediaPlayer.
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        notifyDataSetChanged();
    }

    /**
     * Stops playback if it is running, releases the player and sets the field to null. play does
     * nothing after that until onStart creates a new player.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Toggles playback for a record. Tapping the record that is playing stops it; tapping another
     * record stops the current one and starts the new one. A record without audio does nothing,
     * and so does any call while there is no player.
     */
    @Override
    public void play(Record record) {
        String link = record.getAudio();
        if (StringUtils.isNotEmpty(link)) {
            if (mediaPlayer != null) {
                try {
                    // Records count as the same when their ids are equal.
                    boolean sameRecord = recordPlayed != null && recordPlayed.getId() == record.getId();
                    if (mediaPlayer.isPlaying()) {
                        FlurryAgent.logEvent("Stop previous demo robot from the list");
                        mediaPlayer.stop();
                        recordPlayed = null;
                        notifyDataSetChanged();
                        // Tapping the record that is playing acts as a stop button and returns
                        // before anything restarts.
                        if (sameRecord) {
                            return;
                        }
                    }
                    // reset puts the player back into its idle state, which setDataSource needs
                    // after an earlier play, stop or error.
                    mediaPlayer.reset();
                    // The stored audio value is a relative path, appended to a fixed base.
                    link = "http://audio-records.example/" + link;
                    mediaPlayer.setDataSource(link);
                    // Preparation runs asynchronously, and onPrepared starts playback.
                    // recordPlayed is set at once, so until then the list shows the record as
                    // preparing.
                    mediaPlayer.prepareAsync();
                    recordPlayed = record;
                    notifyDataSetChanged();
                } catch (Exception e) {
                    // Any exception from stop, reset, setDataSource or prepareAsync is logged and
                    // shown as a toast with its message.
                    LogUtils.d(ProfileFragment.class.getName(), e);
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * True only for the current record while the player is actually playing.
     */
    @Override
    public boolean isPlaying(Record record) {
        return recordPlayed != null && recordPlayed.getId() == record.getId() && mediaPlayer != null &&
                mediaPlayer.isPlaying();
    }

    /**
     * True for the current record whenever a player exists but is not playing, which covers the
     * time between prepareAsync and onPrepared.
     */
    @Override
    public boolean isPreparing(Record record) {
        return recordPlayed != null && recordPlayed.getId() == record.getId() && mediaPlayer != null &&
                !mediaPlayer.isPlaying();
    }
}
