/*
 * Lets the user edit the stored profile's name, email, birthdate and gender, replace the avatar,
 * and then send both to the server. On save, form values are read into a fresh copy of the loaded
 * profile and validated, and a loader posts the copy. On success the copy is written to
 * preferences, and if a new avatar was picked a second loader uploads it before the activity
 * closes. Avatar changes arrive through onActivityResult as either a camera bitmap or a gallery
 * URI. Background loaders decode and resize them before they are shown. Each loader disables the
 * save button while it runs, and the edited profile and resized avatar are kept across recreation
 * through the saved-instance bundle.
 */
package ru.prirelix.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prirelix.R;
import ru.prirelix.api.domain.Profile;
import ru.prirelix.api.profile.ProfileUpdateCommand;
import ru.prirelix.api.profile.UploadAvatarCommand;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.DateTimePickerType;
import ru.prirelix.ui.BaseFragment;
import ru.prirelix.ui.DateTimePickerDialog;
import ru.prirelix.ui.DialogWithItems;
import ru.prirelix.ui.PhotoChooserDialog;
import ru.prirelix.ui.ThrowableLoader;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.DateHolder;
import ru.prirelix.util.ImageUtils;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.PhotoUtils;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Validator;

/**
 * Acts as its own date picker listener; only picker id 0, the birthdate, is handled.
 */
public class ProfileEditFragment extends BaseFragment implements DateTimePickerDialog.OnDateTimeSetListener{
    /**
     * Mutable date behind the birthdate label; renderProfile creates it, onDateSet changes it, and
     * applyValuesToProfile reads it.
     */
    private DateHolder birthdateDataHolder;
    /**
     * Baseline profile, read from preferences on a fresh start or from the saved bundle after
     * recreation; it is never edited directly and serves both as the source of each copy and as
     * the clone passed to the update command.
     */
    private Profile profile;
    /**
     * Working copy, rebuilt from profile plus the form values on each save click and on each state
     * save.
     */
    private Profile updatedProfile;
    private RadioGroup radioGroup;
    /**
     * Shared between validate, which fills it, and showValidationErrors, which displays and then
     * empties it.
     */
    protected List<String> validationErrors = new ArrayList<String>();
    /**
     * Resized avatar waiting for upload; it stays null until a photo is processed, and whether it
     * is set decides if saving ends with an avatar upload.
     */
    private Bitmap updatedAvatar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.profile_edit_fragment, null);

        aq = new AQuery(view);
        radioGroup = (RadioGroup) view.findViewById(R.id.gender_radio_group);

        aq.id(R.id.save).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh copy on each click keeps a rejected attempt from leaking into profile,
                // which the update command later receives as the unchanged original.
                updatedProfile = profile.getCopy();
                applyValuesToProfile();

                // validate returns true when it found problems, so the true branch shows the
                // dialog and only an error-free form is saved.
                if (validate()) {
                    showValidationErrors("Ошибка");
                } else {
                    saveProfile();
                }
            }
        });

        aq.id(R.id.avatar_background).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two numbers are the request codes that onActivityResult switches on: 100
                // brings a bitmap in the data extra, and 200 brings a content URI.
                PhotoChooserDialog photoChooserDialog = new PhotoChooserDialog(v.getContext(), 100, 200);
                photoChooserDialog.show(getFragmentManager(), "PHOTO_CHOOSER_DIALOG");
            }
        });

        aq.id(R.id.age_country_label).text("Поменять фотографию");

        // renderProfile fills the fields and creates the birthdate holder; loadImages then shows
        // either the server avatar or the pending one.
        renderProfile();
        loadImages();
        return view;
    }

    private void applyValuesToProfile() {
        updatedProfile.setName(aq.id(R.id.name).getText().toString());
        updatedProfile.setEmail(aq.id(R.id.email).getText().toString());
        updatedProfile.setBirthdate(birthdateDataHolder.getDate());

        // Any checked button other than male, including none checked, gives 0.
        updatedProfile.setSex(radioGroup.getCheckedRadioButtonId() == R.id.gender_male ? 1 : 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results are ignored, and the super call below still runs for every result.
        if (resultCode == Activity.RESULT_OK) {
            if(intent != null) {
                switch (requestCode) {
                    case 100:
                        // Camera result: the bitmap sits in the extras under data and goes
                        // straight to resizing.
                        if (intent.getExtras() != null && intent.getExtras().get("data") != null) {
                            Bitmap imageData = (Bitmap) intent.getExtras().get("data");
                            resize(imageData);
                        }
                        break;
                    case 200:
                        // Gallery result: only a URI arrives, so the bitmap is decoded in a loader
                        // before resizing.
                        if (intent.getData() != null) {
                            loadAvatarFromUri(intent.getData());
                        }
                        break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void loadAvatarFromUri(Uri uri) {
        Bundle bb = new Bundle();
        Toast.makeText(getActivity(), "Загрузка фотографии из альбома...", Toast.LENGTH_SHORT).show();
        bb.putParcelable("value", uri);
        // restartLoader drops any loader already running with id 12 and starts again with this
        // URI, so a second pick replaces the first.
        getLoaderManager().restartLoader(12, bb, loadAvatarCallbacks);
    }

    private void resize(Bitmap bitmap) {
        Bundle bb = new Bundle();
        Toast.makeText(getActivity(), "Обработка фотографии...", Toast.LENGTH_SHORT).show();
        bb.putParcelable("value", bitmap);
        // Same replace-on-restart rule for id 11; the bitmap travels to the loader inside the
        // bundle.
        getLoaderManager().restartLoader(11, bb, resizeAvatarCallbacks);
    }

    private void loadImages() {
        // A pending avatar takes precedence, so recreation does not swap the picked photo back to
        // the server one.
        if(updatedAvatar == null) {

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisc(true)
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            // The URL is built from the id of the profile held in preferences, not from the edited
            // copy.
            ImageLoader.getInstance().loadImage(AvatarUtils.getBigAvatarUrl(getPreferences().getProfile().getId()), options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    super.onLoadingComplete(s, view, bitmap);
                    LogUtils.d(ProfileFragment.class.getName(), "loadImages onLoadingComplete");

                    try {
                        renderAvatar(bitmap);
                    } catch (Exception e) {
                        LogUtils.e(ProfileFragment.class.getName(), e);
                    }
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    super.onLoadingFailed(s, view, failReason);
                    LogUtils.d(ProfileFragment.class.getName(), "loadImages onLoadingFailed");
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    super.onLoadingCancelled(s, view);
                    LogUtils.d(ProfileFragment.class.getName(), "loadImages onLoadingCancelled");

                    // can be redownloaded if not actual
                    if (isVisible()) {
                        // Retrying only while visible ends the reload cycle once the fragment is
                        // no longer shown.
                        loadImages();
                    }
                }
            });
        } else {
            renderAvatar(updatedAvatar);
        }

        ImageView pieImageView = aq.id(R.id.pie_image).getImageView();
        // The pie is drawn with both values set to zero.
        pieImageView.setImageBitmap(ProfileCanvasUtil.createPie(getActivity(), 0, 0));
    }

    private void renderAvatar(Bitmap bitmap) {
        aq.id(R.id.avatar).getImageView().setImageBitmap(bitmap);
        aq.id(R.id.pie_image).visibility(View.VISIBLE);

        try {
            // Background: the avatar is combined with another image and blurred with radius 30.
            // The combined intermediate is recycled once the blur has returned, and a null blur
            // result falls back to a bundled drawable.
            Bitmap combined = ImageUtils.combineImages(getActivity(), bitmap);
            Bitmap res = ImageUtils.fastblur(combined, 30);
            combined.recycle();

            if (res != null) {
                aq.id(R.id.avatar_background).getImageView().setImageBitmap(res);
            } else {
                aq.id(R.id.avatar_background).getImageView().setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lol_dp));
            }
        } catch (Exception e) {
            // Failures are logged locally and reported to Flurry with the exception message; the
            // avatar itself was already set above.
            LogUtils.e(ProfileEditFragment.class.getName(), e);

            Map<String, String> params = new HashMap<String, String>();
            params.put("Where", "Profile edit");
            params.put("Message", e.getMessage());
            FlurryAgent.logEvent("Image processing error", params);
        }
    }

    //region VALIDATION
    protected void showValidationErrors(String title) {
        // An IllegalStateException from showing the dialog is only logged, and in that case the
        // list is not cleared here.
        try {
            DialogWithItems newFragment = new DialogWithItems(validationErrors);
            newFragment.setTitle(title);
            newFragment.show(getFragmentManager(), "DIALOG_WITH_ITEMS");

            // Clearing after the dialog is shown empties the shared list; validate also clears it
            // at its start.
            validationErrors.clear();
        } catch (IllegalStateException exception) {
            LogUtils.e(ProfileEditFragment.class.getName(), exception);
        }
    }

    private boolean validate() {
        // Each check below runs independently, so one field can add more than one message, and all
        // of them are shown together.
        validationErrors.clear();

        if (StringUtils.isEmpty(updatedProfile.getName())) {
            validationErrors.add("Укажите свое имя");
        }

        if (StringUtils.isEmpty(updatedProfile.getEmail())) {
            validationErrors.add("Укажите e-mail");
        }

        if (!Validator.isEmailValid(updatedProfile.getEmail())) {
            validationErrors.add("Формат e-mail не правильный");
        }

        if (updatedProfile.getSex() == -1) {
            validationErrors.add("Укажите пол");
        }

        if (updatedProfile.getBirthdate() == null) {
            validationErrors.add("Укажите дату рождения");


        }
        // Example: an empty name with everything else filled gives one message, so the method
        // returns true.
        return validationErrors.size() > 0;
    }
    //endregion

    private void saveProfile() {
        Bundle bb = new Bundle();
        // The bundle is empty because the loader reads updatedProfile and profile straight from
        // the fragment.
        getLoaderManager().restartLoader(10, bb, saveProfileCallbacks);
    }

    private void refreshLeftMenu() {
        //Отправляем Броадкаст для обновления левого меню
        //На основе задержки, уже немного опасно, надо придумать более надежный механизм
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The broadcast manager is captured before posting, so the runnable sends its broadcast
        // one second later without calling getActivity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                broadcastManager
                        .sendBroadcast(new Intent(BroadcastEvent.USER_PROFILE_IS_FETCHED.getAction()));
            }
        }, 1000l);
    }

    private void finish() {
        // Skipped when the fragment is not visible, so a loader finishing after the user left
        // neither sets a result nor closes the activity.
        if(isVisible()) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void saveAvatar() {
        Bundle bb = new Bundle();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG at quality 100, held in memory and passed to the loader bundle under value.
        updatedAvatar.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        try {
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = bos.toByteArray();
        Toast.makeText(getActivity(), "Отправка фотографии...", Toast.LENGTH_LONG).show();
        bb.putByteArray("value", data);
        getLoaderManager().restartLoader(13, bb, saveAvatarCallbacks);
    }

    //region LOADERS
    protected LoaderManager.LoaderCallbacks<Bitmap> loadAvatarCallbacks = new LoaderManager.LoaderCallbacks<Bitmap>() {
        @Override
        public Loader<Bitmap> onCreateLoader(final int id, final Bundle bundle) {
            // Each loader shows progress and disables save on creation and undoes both on finish
            // or reset, so two saves cannot overlap with each other or with image processing.
            refreshInProgress(true);

            aq.id(R.id.save).enabled(false);

            return new ThrowableLoader<Bitmap>(getActivity(), null) {
                @Override
                public Bitmap loadData() throws Exception {
                    Uri uri = bundle.getParcelable("value");
                    return PhotoUtils.getBitmapFromUri(getActivity(), uri);
                }
            };
        }

        @Override
        public void onLoadFinished(final Loader<Bitmap> responseLoader, Bitmap bitmapResponse) {
            refreshInProgress(false);

            aq.id(R.id.save).enabled(true);

            // A null bitmap, whatever the cause, is reported with code 12 in both the analytics
            // event and the toast.
            if (bitmapResponse == null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Code", "12");
                FlurryAgent.logEvent("Avatar error", params);
                Toast.makeText(getActivity(), "Невозможно загрузить фотографию. Код ошибки: 12", Toast.LENGTH_SHORT).show();
            } else {
                resize(bitmapResponse);
            }
        }

        @Override
        public void onLoaderReset(final Loader<Bitmap> loader) {
            refreshInProgress(false);

            aq.id(R.id.save).enabled(true);
        }
    };

    /**
     * Loader 11 scales the bitmap to the avatar size, then shows it and keeps it in updatedAvatar
     * for the upload on save.
     */
    protected LoaderManager.LoaderCallbacks<Bitmap> resizeAvatarCallbacks = new LoaderManager.LoaderCallbacks<Bitmap>() {
        @Override
        public Loader<Bitmap> onCreateLoader(final int id, final Bundle bundle) {
            refreshInProgress(true);

            aq.id(R.id.save).enabled(false);

            return new ThrowableLoader<Bitmap>(getActivity(), null) {
                @Override
                public Bitmap loadData() throws Exception {
                    // The input bitmap is recycled here, so any bitmap passed to resize, including
                    // the one decoded by loader 12, must not be drawn afterwards.
                    Bitmap bitmap = bundle.getParcelable("value");
                    Bitmap res = PhotoUtils.resize(PhotoUtils.AVATAR_WIDTH, PhotoUtils.AVATAR_HEIGHT, bitmap);
                    bitmap.recycle(); //без этого в памяти лежит 2 фотографии
                    return res;
                }
            };
        }

        @Override
        public void onLoadFinished(final Loader<Bitmap> responseLoader, Bitmap bitmapResponse) {
            refreshInProgress(false);
            aq.id(R.id.save).enabled(true);
            if (bitmapResponse == null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Code", "14");
                FlurryAgent.logEvent("Avatar error", params);
                // Resize failure is reported the same way as a load failure but with code 14, and
                // updatedAvatar keeps its previous value.
                Toast.makeText(getActivity(), "Невозможно обработать фотографию. Код ошибки: 14", Toast.LENGTH_SHORT).show();
            } else {
                renderAvatar(bitmapResponse);
                // Set only after a successful resize, so a failed attempt leaves any earlier
                // pending avatar in place.
                updatedAvatar = bitmapResponse;
            }
        }

        @Override
        public void onLoaderReset(final Loader<Bitmap> loader) {
            refreshInProgress(false);

            aq.id(R.id.save).enabled(true);
        }
    };

    /**
     * Loader 10 sends updatedProfile together with the untouched profile to the update command.
     */
    protected LoaderManager.LoaderCallbacks<Response> saveProfileCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(final int id, final Bundle bundle) {
            refreshInProgress(true);

            aq.id(R.id.save).enabled(false);

            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    ProfileUpdateCommand cmd = new ProfileUpdateCommand(getActivity());
                    cmd.setProfile(updatedProfile);
                    cmd.setClone(profile);
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(final Loader<Response> responseLoader, Response response) {
            refreshInProgress(false);

            aq.id(R.id.save).enabled(true);

            // A null response shows a generic message and a failed one shows its first error; in
            // both cases the form stays open for another try.
            if (response == null || !response.isSuccess()) {
                Toast.makeText(getActivity(), response == null ? "Ошибка" : response.getFirstError(), Toast.LENGTH_SHORT).show();
            } else {
                // The stored profile is replaced first, and then the menu refresh is scheduled.
                getPreferences().setProfile(updatedProfile);
                refreshLeftMenu();

                // With a pending avatar the flow goes on to loader 13 and closing waits for the
                // upload; otherwise the screen closes now.
                if(updatedAvatar != null) {
                    saveAvatar();
                } else {
                    finish();
                }
            }
        }

        @Override
        public void onLoaderReset(final Loader<Response> loader) {
            refreshInProgress(false);

            aq.id(R.id.save).enabled(true);
        }
    };

    /**
     * Loader 13 uploads the JPEG bytes prepared by saveAvatar.
     */
    protected LoaderManager.LoaderCallbacks<Response> saveAvatarCallbacks = new LoaderManager.LoaderCallbacks<Response>() {
        @Override
        public Loader<Response> onCreateLoader(final int id, final Bundle bundle) {
            refreshInProgress(true);

            aq.id(R.id.save).enabled(false);

            return new ThrowableLoader<Response>(getActivity(), null) {
                @Override
                public Response loadData() throws Exception {
                    UploadAvatarCommand cmd = new UploadAvatarCommand(getActivity());
                    cmd.setAvatar(bundle.getByteArray("value"));
                    return cmd.getResponse();
                }
            };
        }

        @Override
        public void onLoadFinished(final Loader<Response> responseLoader, Response response) {
            refreshInProgress(false);

            aq.id(R.id.save).enabled(true);

            // The profile is already saved at this point, so an upload failure only shows a
            // message and still closes the screen.
            if(response == null || !response.isSuccess()) {
                Toast.makeText(getActivity(),response == null ? "Ошибка при отправке фотографии" : response.getFirstError(), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // On success the cached avatar for the stored profile id is removed before the
                // menu refresh is scheduled.
                AvatarUtils.removeUserAvatarFromCache(getPreferences().getProfile().getId());
                refreshLeftMenu();
                finish();
            }
        }

        @Override
        public void onLoaderReset(final Loader<Response> loader) {
            refreshInProgress(false);

            aq.id(R.id.save).enabled(true);
        }
    };
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start reads the stored profile. After recreation, the bundle holds the form
        // values captured in onSaveInstanceState, which become the baseline and reappear in the
        // fields, and the resized avatar comes back with them.
        if(savedInstanceState == null) {
            profile = getPreferences().getProfile();
        }
        else {
            profile = (Profile)savedInstanceState.getSerializable("value");
            updatedAvatar = savedInstanceState.getParcelable("preview");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The form is read into a fresh copy so unsaved edits survive recreation; the avatar is
        // stored as a parcelable even when it is null.
        updatedProfile = profile.getCopy();
        applyValuesToProfile();
        outState.putSerializable("value", updatedProfile);
        outState.putParcelable("preview", updatedAvatar);
    }

    private void renderProfile() {
        setUpDateComponents();

        // When no birthdate is stored, the holder built by the no-argument DateHolder constructor
        // is used.
        birthdateDataHolder = profile.getBirthdate() != null ? new DateHolder(profile.getBirthdate()) : new DateHolder();

        aq.id(R.id.name).text(profile.getName());
        aq.id(R.id.email).text(profile.getEmail());
        aq.id(R.id.birthdate).text(birthdateDataHolder.format(DateTimePickerType.DATE_ONLY));

        // Any sex value other than 1, including -1, checks the female button.
        radioGroup.check(profile.getSex() == 1 ? R.id.gender_male : R.id.gender_female);
    }

    public void onDateSet(int id, DatePicker view, int year, int month, int day) {
        // Only id 0, the id passed by setUpDateComponents, is handled; other ids are ignored.
        switch (id) {
            case 0:
                birthdateDataHolder.setYear(year);
                birthdateDataHolder.setMonth(month);
                birthdateDataHolder.setDay(day);

                aq.id(R.id.birthdate).text(birthdateDataHolder.format(DateTimePickerType.DATE_ONLY));
                break;
        }
    }

    /**
     * The birthdate picker is date-only, so time callbacks need no action.
     */
    public void onTimeSet(int id, TimePicker view, int hours, int minutes) {}

    private void setUpDateComponents() {
        // DATE
        View.OnClickListener onBirthdateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateTimePickerDialog newFragment = new DateTimePickerDialog(0
                        , "День рождения"
                        , birthdateDataHolder
                        , DateTimePickerType.DATE_ONLY
                        , ProfileEditFragment.this);
                newFragment.show(getFragmentManager(), "DATE_TIME_PICKER_DIALOG");
            }
        };

        // The label and the button open the same picker.
        aq.id(R.id.birthdate).clicked(onBirthdateClickListener);
        aq.id(R.id.birthdate_button).clicked(onBirthdateClickListener);
    }
}
