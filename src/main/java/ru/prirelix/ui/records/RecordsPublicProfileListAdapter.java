/*
 * Binds a public profile's records to rows showing the other party, the duration and an inline
 * play control. For each row, update picks whichever of prirelix and sleepy is not the profile
 * user, fills text and avatar, links the avatar to that person's screen, and sends play taps to
 * the shared IMediaPlayer. The play and loading views are then shown or hidden, and the icon is
 * chosen, from that player's playing or preparing state for the row's record.
 */
package ru.prirelix.ui.records;

import android.app.Activity;
import android.view.View;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.domain.Record;
import ru.prirelix.api.domain.RecordPerson;
import ru.prirelix.ui.profile.IMediaPlayer;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.StringUtils;

public class RecordsPublicProfileListAdapter extends SingleTypeAdapter<Record> {

    private Activity activity;
    private int userId;
    /**
     * Shared player that starts playback and reports, per record, whether it is playing or
     * preparing.
     */
    private IMediaPlayer mediaPlayer;
    
    public RecordsPublicProfileListAdapter(Activity activity, List<Record> items, int userId, IMediaPlayer mediaPlayer) {
        super(activity, R.layout.record_public_profile);
        setItems(items);
        this.activity = activity;
        this.userId = userId;
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    
    @Override
    protected int[] getChildViewIds() {
        // The order of these ids sets the indexes used by setText, view, textView and imageView in
        // update: 0 length, 1 name, 2 avatar, 3 age and region, 4 play layout, 5 loading, 6 play
        // icon.
        return new int[] {R.id.length, R.id.prirelix_name, R.id.prirelix_avatar, R.id.prirelix_age_country, R.id.play_layout, R.id.play_loading, R.id.play };
    }

    @Override
    protected void update(int position, final Record item) {
        RecordPerson other;
        
        // When the profile user is the prirelix, the other party is the sleepy; otherwise it is the
        // prirelix.
        if (item.getPrirelix().getId() == userId) {
            other = item.getSleepy();
        } else {
            other = item.getPrirelix();
        }

        setText(0, StringUtils.formatDuration(item.getDuration()));

        // Age and region are joined with ", " only when both are present; with no age and no
        // region the field is empty.
        String info = "";
        if (other.getAge() > 0) {
            info += StringUtils.getPluralString(other.getAge(), "год", "года", "лет");
        }
        if (StringUtils.isNotEmpty(other.getRegion())) {
            if (info.length() > 0) {
                info += ", ";
            }
            info += other.getRegion();
        }
        setText(3, info);
        textView(1).setText(other.getName());
        ImageLoader.getInstance().displayImage(AvatarUtils.getAvatarUrl(other.getId()),   imageView(2));

        // Copied to a final local so the click listener can capture it.
        final RecordPerson person = other;
        view(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.startPersonActivity(person, activity, v);
            }
        });
        
        // Stores the row's record on the name view under the R.string.record key.
        view(1).setTag(R.string.record, item);

        
        view(4).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LogUtils.d(RecordsPublicProfileListAdapter.class.getName(), "onclick: " + item.getAudio());
                mediaPlayer.play(item);
            }
        });
        // While playing or idle the play icon shows and the loading view is hidden; while
        // preparing the icon is made invisible, keeping its space, and the loading view is shown.
        if (mediaPlayer.isPlaying(item)) {
            view(6).setVisibility(View.VISIBLE);
            view(5).setVisibility(View.GONE);
            imageView(6).setImageResource(R.drawable.ic_play);
        } else if (mediaPlayer.isPreparing(item)) {
            view(6).setVisibility(View.INVISIBLE);
            view(5).setVisibility(View.VISIBLE);
        } else {
            view(6).setVisibility(View.VISIBLE);
            view(5).setVisibility(View.GONE);
            imageView(6).setImageResource(R.drawable.ic_pause);
        }
        
        // Final icon is pause while playing, the spinner drawable while preparing, and play
        // otherwise.
        imageView(6).setImageResource(mediaPlayer.isPlaying(item)
                                ? R.drawable.ic_pause
                                : mediaPlayer.isPreparing(item)
                                    ? R.drawable.play_spinner
                                    : R.drawable.ic_play);
    }
}
