/*
 * Builds the Intents that open the app's screens from banners, user profiles and records, and
 * starts the profile screen with a scale-up transition. getBannerIntent picks a target screen
 * class from the banner's action, creates the Intent, and then adds the extras that screen needs.
 * startPersonActivity goes through getUserActivityIntent, so the profile extras "id",
 * "object.name" and "has.avatar" are defined in one place.
 */
package ru.prirelix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import ru.prirelix.api.domain.Banner;
import ru.prirelix.api.domain.Record;
import ru.prirelix.api.domain.RecordPerson;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.ui.market.RobotActivity;
import ru.prirelix.ui.profile.ProfileActivity;
import ru.prirelix.ui.records.RecordActivity;

public class ActivityHelper {

    public static Intent getBannerIntent(Context context, Banner banner) {
        Intent bannerIntent = null;

        // Any action not matched below keeps AlarmActivity and gets an Intent with no extras.
        Class<?> cls = AlarmActivity.class;

        switch (banner.getBannerAction()) {
            case ROBOT:
                cls = RobotActivity.class;
                break;
            case ROBOT_BUY:
                cls = RobotActivity.class;
                break;
            case ROBOT_MARKET:
                cls = AlarmActivity.class;
                break;
            // URL yields an ACTION_VIEW Intent for the banner's link, or null if building it
            // throws. NONE also returns null, so callers must handle a null Intent.
            case URL:
                try {
                    bannerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getUrl()));
                } catch (Exception e) {
                }
                return bannerIntent;
            case NONE:
                return bannerIntent;
        }

        bannerIntent = new Intent(context, cls);

        // The second switch runs only once the Intent exists. ROBOT_BUY adds the "buy.robot" flag
        // on top of the same "target.id" that ROBOT passes, and ROBOT_MARKET sends AlarmActivity
        // the fixed "position" 1.
        switch (banner.getBannerAction()) {
            case ROBOT:
                bannerIntent.putExtra("target.id", banner.getObjectId());
                break;
            case ROBOT_BUY:
                bannerIntent.putExtra("target.id", banner.getObjectId());
                bannerIntent.putExtra("buy.robot", true);
                break;
            case ROBOT_MARKET:
                bannerIntent.putExtra("position", 1);
                break;
        }

        return bannerIntent;
    }

    public static Intent getUserActivityIntent(Context context, int id, String name, boolean hasAvatar) {
        Intent i = new Intent(context, ProfileActivity.class);
        i.putExtra("id", id);
        i.putExtra("object.name", name);
        i.putExtra("has.avatar", hasAvatar);
        return i;
    }

    /**
     * Does nothing when either person or view is null, and always reports that the person has an
     * avatar.
     */
    public static void startPersonActivity(RecordPerson person, Activity activity, View view) {
        if (person != null && view != null) {
            startPersonActivity(person.getId(), person.getName(), true, activity, view);
        }
    }

    /**
     * Starts nothing when view is null. The options scale the new screen up from the tapped view's
     * bounds, 0,0 to its width and height, and a null hasAvatar is treated as true.
     */
    public static void startPersonActivity(int personId, String personName, Boolean hasAvatar, Activity activity, View view) {
        if (view != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(),
                    view.getHeight());
            Bundle bundle = options.toBundle();
            ActivityCompat.startActivity(activity, getUserActivityIntent(activity, personId, personName,
                            hasAvatar != null ? hasAvatar : true),
                    bundle);
        }
    }

    /**
     * Passes the whole record under "record" and its id separately under "id". The record must be
     * non-null, because getId is called on it.
     */
    public static Intent getPublicRecordIntent(Context context, Record record) {
        Intent i = new Intent(context, RecordActivity.class);
        i.putExtra("record", record);
        i.putExtra("id", record.getId());
        return i;
    }
}
