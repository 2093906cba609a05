/*
 * Binds each Robot to a list row: icon, title, author, rating, live-call mark, payment status, a
 * price or status line, a buy button and a demo play control. Playback and buying go through the
 * IRobotMediaPlayer passed in, and its isRobotPlaying and isRobotPreparing answers decide how the
 * play control looks each time a row is bound. A robot with several price periods opens a dialog,
 * and RobotListAdapterBuyDialogListener handles the choice made there.
 */
package ru.prirelix.ui.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RatingBar;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import ru.prirelix.R;
import ru.prirelix.api.market.Robot;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.util.DateHelper;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Utils;

public class RobotListAdapter extends SingleTypeAdapter<Robot> {
    private Activity activity;
    /**
     * Package-private so RobotListAdapterBuyDialogListener can call buyRobot through the adapter.
     */
    IRobotMediaPlayer robotMediaPlayer;
    private AlarmService alarmService;

    public RobotListAdapter(Activity activity, List<Robot> items,
            IRobotMediaPlayer robotMediaPlayer) {
        super(activity, R.layout.robot_row);
        setItems(items);
        this.activity = activity;
        this.robotMediaPlayer = robotMediaPlayer;
        this.alarmService = new AlarmService(activity);
    }

    @Override
    protected int[] getChildViewIds() {
        // Index order: 0 title, 1 author, 2 play, 3 status, 4 icon, 5 play_loading, 6 play_layout,
        // 7 live_call_icon, 8 abuse_layout_2, 9 abuse_text, 10 rating_bar, 11 buy_button,
        // 12 buy_button_layout.
        return new int[] {
                R.id.title,
                R.id.author,
                R.id.play,
                R.id.status,
                R.id.icon,
                R.id.play_loading,
                R.id.play_layout,
                R.id.live_call_icon,
                R.id.abuse_layout_2,
                R.id.abuse_text,
                R.id.rating_bar,
                R.id.buy_button,
                R.id.buy_button_layout
        };
    }

    @Override
    protected void update(int position, final Robot item) {

        ImageLoader.getInstance().displayImage(item.getIcon(), imageView(4));

        // Besides showing the icon, a copy is fetched through AlarmService whenever none is stored
        // for this robot id.
        if (!alarmService.isRobotIconExists(item.getId())) {
            alarmService.downloadRobotIcon(item.getId(), item.getIcon());
        }


        setText(0, item.getTitle());
        setText(1, item.getAuthor());

        // The whole play layout is the tap target. The handler only asks the player to play, and
        // the row's controls change only when update runs again.
        view(6).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtils.d(RobotListAdapter.class.getName(), "onclick: " + item.getDemo());
                robotMediaPlayer.playDemo(item);
            }
        });

        view(7).setVisibility(item.isLiveCall() ? View.VISIBLE : View.INVISIBLE);
        // Unrated robots (rating 0 or less) keep the bar's space but hide it.
        view(10).setVisibility(item.getRating() > 0 ? View.VISIBLE : View.INVISIBLE);
        RatingBar bar = ((RatingBar) view(10));
        bar.setRating(item.getRating());

        boolean isSet = item.getStatus() != null ? item.getStatus().isSet() : false;
        boolean bought = item.getStatus() != null ? item.getStatus().isAvailable() : false;
        boolean needBuy = false;
        String priceText = "";
        // The price line follows a precedence. A price gives a buy label, an available status
        // replaces it, a set status replaces both, and a sale replaces all of them only when the
        // robot is neither available nor set. The value is cast to int, so a first period of 99.9
        // shows as 99, with a prefix added when there are several periods.
        if (item.getPrice() != null) {
            priceText
                    = (item.getPrice().hasSeveralPeriods() ? "от " : "") + (int) item.getPrice().getFirstPeriod().getValue()
                    + " руб.";
            needBuy = true;

            // An available robot with no price leaves the text empty and needBuy false, so the
            // status line shows blank.
            if (item.getStatus() != null && item.getStatus().isAvailable()) {
                priceText = "действует";
                needBuy = false;

                if (item.getExpireDate() != null) {
                    priceText += " до " + DateHelper.beatifyRobotExpirationDate(item.getExpireDate());
                }
            }
        }

        if (item.getStatus() != null && item.getStatus().isSet()) {
            priceText = "установлен";
            needBuy = false;

            if (item.getExpireDate() != null) {
                priceText += " до " + DateHelper.beatifyRobotExpirationDate(item.getExpireDate());
            }
        }


        textView(3).setTypeface(null, 0);
        // The typeface was reset just above because rows are reused; without that, a row that was
        // once bold would stay bold.
        if (item.getPrice() != null && item.getPrice().isSale() && !bought && !isSet) {
            priceText = "СУПЕР ЦЕНА!";
            needBuy = true;
            textView(3).setTypeface(null, Typeface.BOLD);
        }


        setText(3, priceText);
        // The status text is hidden when a purchase is needed; the buy button shows it instead.
        view(3).setVisibility(needBuy ? View.GONE : View.VISIBLE);
        // The buy button shows the same text, so it carries the price or sale label. needBuy is
        // only true when a price exists, and the click handler relies on that when it reads
        // getPrice.
        setText(11, priceText);
        view(12).setVisibility(needBuy ? View.VISIBLE : View.GONE);
        view(11).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single period is bought at once; several are offered as day, week, month.
                if (!item.getPrice().hasSeveralPeriods()) {
                    robotMediaPlayer.buyRobot(item, item.getPrice().getFirstPeriodName());
                    return;
                }
                RobotListAdapterBuyDialogListener buyListener = new RobotListAdapterBuyDialogListener();
                buyListener.robot = item;
                buyListener.adapter = RobotListAdapter.this;
                new AlertDialog.Builder(activity).setTitle("Выберите период")
                        .setItems(Utils.getTitles(activity, item), buyListener)
                        .setNegativeButton("Отмена", new RobotListAdapterDismissDialogListener()).show();
            }
        });



        // The play image is visible in every case except while preparing and not playing, when the
        // loading view shows instead. The image set in this block is then replaced by one chosen
        // from the same two answers: pause while playing, spinner while preparing, play otherwise.
        if(robotMediaPlayer.isRobotPlaying(item)){
            view(2).setVisibility(View.VISIBLE);
            view(5).setVisibility(View.GONE);
            imageView(2).setImageResource(R.drawable.ic_play);
        }else if(robotMediaPlayer.isRobotPreparing(item)){
            view(2).setVisibility(View.GONE);
            view(5).setVisibility(View.VISIBLE);
        }else{
            view(2).setVisibility(View.VISIBLE);
            view(5).setVisibility(View.GONE);
            imageView(2).setImageResource(R.drawable.ic_pause);
        }


        // play, pause, spin
        imageView(2).setImageResource(
                    robotMediaPlayer.isRobotPlaying(item)
                            ? R.drawable.ic_pause : (
                            robotMediaPlayer.isRobotPreparing(item)
                                    ?
                                    R.drawable.play_spinner : R.drawable.ic_play));
        // The payment block shows only when the robot has a payment status, and its title is set
        // only then; on a reused row the old text stays hidden.
        view(8).setVisibility(item.getPaymentStatus() != null ? View.VISIBLE : View.GONE);

        if (item.getPaymentStatus() != null) {
            setText(9, item.getPaymentStatus().getTitle());
        }
    }
}
