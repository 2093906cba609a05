/*
 * Supplies the rows of a side menu list, one row per MenuItem, with a separate layout for each
 * MenuItemType. getView reuses a recycled row only when the row's tag holds the same type, and
 * otherwise inflates a fresh one. It then fills the row by type: the profile row gets the name,
 * phone, avatar and a debt badge; the payment row gets colours and text for the billing debt
 * status; the banner row loads its image asynchronously; plain rows get a label, an icon glyph and
 * a new-items counter. The billing service, DB and Preferences are created once in the
 * constructor, but the debt status is read again on every bind and on every click. Clicks on the
 * badge or the payment row open the payment screen, and banner clicks remove the banner and send a
 * local broadcast.
 */
package ru.prirelix.ui.menu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import ru.prirelix.R;
import ru.prirelix.api.domain.Banner;
import ru.prirelix.api.domain.Profile;
import ru.prirelix.enu.BannerResultAction;
import ru.prirelix.enu.BillingDebtStatus;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.srv.BannerService;
import ru.prirelix.srv.BillingService;
import ru.prirelix.ui.payment.PaymentStatusActivity;
import ru.prirelix.util.ActivityHelper;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.FontUtil;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.utils.DB;

public class MenuItemAdapter extends ArrayAdapter<MenuItem> {

    /**
     * Used for resources, starting screens, statistics and broadcasts, and the click and
     * image-loading listeners created in this adapter hold on to it.
     */
    private Activity activity;
    private BillingService billingService;
    private DB db;
    /**
     * Only renderNewItems reads this field; getView and startPaymentActivity each build their own
     * Preferences instance.
     */
    private Preferences preferences;

    /**
     * Passes 0 as the layout resource because getView inflates every row itself, so ArrayAdapter's
     * own view creation is never used.
     */
    public MenuItemAdapter(final Activity activity) {
        super(activity, 0);

        this.activity = activity;
        billingService = new BillingService(activity);
        db = new DB(activity);
        preferences = new Preferences(activity);
    }

    /**
     * EMPTY rows report themselves disabled, so the list does not treat the spacer as clickable;
     * every other type defers to ArrayAdapter.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position).type == MenuItemType.EMPTY ? false : super.isEnabled(position);
    }

    /**
     * Adds items one at a time in argument order through add, so with ArrayAdapter's default
     * notify-on-change setting each item triggers its own data-set-changed notification.
     */
    public void addAll(MenuItem... items) {
        for (MenuItem item : items) {
            super.add(item);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // The tag is the MenuItemType stored when the row was inflated, and it is null when no
        // recycled row is offered.
        MenuItemType convertMenuType =
                convertView == null ? null : (MenuItemType) convertView.getTag();

        // get item for operations
        final MenuItem menuItem = getItem(position);

        // Each type has its own layout and child ids, so a recycled row built for another type
        // must be replaced rather than refilled.
        if (convertView == null || convertMenuType != menuItem.type) {
            // Each of the six MenuItemType values has a case here, so convertView is always
            // non-null at the setTag call.
            switch (menuItem.type) {
                case ACTIVITY:
                    convertView =
                            LayoutInflater.from(getContext()).inflate(
                                    R.layout.side_menu_row, null);
                    break;
                case PROFILE:
                    convertView =
                            LayoutInflater.from(getContext()).inflate(
                                    R.layout.side_menu_profile, null);
                    break;
                case EMPTY:
                    convertView =
                            LayoutInflater.from(getContext()).inflate(R.layout.side_menu_space,
                                    null);
                    break;
                case SEPARATOR:
                    convertView =
                            LayoutInflater.from(getContext()).inflate(
                                    R.layout.side_menu_separator, null);
                    break;
                case PAYMENT_STATUS:
                    convertView =
                            LayoutInflater.from(getContext()).inflate(
                                    R.layout.side_menu_payment_status, null);
                    break;
                case BANNER:
                    convertView =
                            LayoutInflater.from(getContext()).inflate(
                                    R.layout.side_menu_banner, null);
                    break;
            }
            // This tag is what the recycling check at the top of getView reads back on the next
            // bind.
            convertView.setTag(menuItem.type);
        }

        // Spacer and separator rows carry no data, so they are returned without binding.
        if (menuItem.type == MenuItemType.EMPTY || menuItem.type == MenuItemType.SEPARATOR) {
            return convertView;
        }

        // Each lookup returns null when the current row's layout has no view with that id, so
        // which of these references are usable depends on the item type.
        TextView label = (TextView) convertView.findViewById(R.id.label);
        final TextView phone = (TextView) convertView.findViewById(R.id.phone);
        TextView fontIcon = (TextView) convertView.findViewById(R.id.font_icon);
        TextView phoneIcon = (TextView) convertView.findViewById(R.id.phone_icon);
        final ImageView icon = (ImageView) convertView.findViewById(R.id.menu_icon);
        RelativeLayout paymentInnerLayout = (RelativeLayout) convertView.findViewById(R.id.inner_layout);
        LinearLayout newItemsLayout = (LinearLayout) convertView.findViewById(R.id.new_items_layout);
        TextView newItemsView = (TextView) convertView.findViewById(R.id.new_items_count);
        // This local instance shadows the field of the same name for the rest of getView.
        Preferences preferences = new Preferences(getContext());

        switch (menuItem.type) {
            case PROFILE: {
                // A null profile shows "Anonymous" with an empty phone and skips the avatar load;
                // the avatar URL is built from the profile id.
                Profile profile = preferences.getProfile();
                label.setText(profile != null ? profile.getName() : "Anonymous");
                FontUtil.applyRobotoFont(label);
                label.setSelected(true);

                phone.setText(profile != null ? "+" + profile.getPhone() : "");
                FontUtil.applyRobotoFont(phone);

                FontUtil.applyBudaFont(phoneIcon);
                FontUtil.applyBudaFont(fontIcon);

                if (profile != null) {
                    // The avatar is cached in memory, shows a stub image while loading and is
                    // scaled to fit the view exactly.
                    DisplayImageOptions displayImageOptions =
                            new DisplayImageOptions.Builder().cacheInMemory(true)
                                    .showStubImage(R.drawable.empty_image).imageScaleType(ImageScaleType.EXACTLY).build();
                    ImageLoader.getInstance().displayImage(AvatarUtils.getAvatarUrl(profile.getId()), icon, displayImageOptions);
                }

                final LinearLayout balanceLayout = (LinearLayout) convertView.findViewById(R.id.balance_layout);
                final TextView balanceValue = (TextView) convertView.findViewById(R.id.balance_value);

                // The badge is made visible and the font icon hidden before the switch, because a
                // recycled profile row may have been left in the opposite state by the default
                // branch.
                balanceLayout.setVisibility(View.VISIBLE);
                fontIcon.setVisibility(View.GONE);
                // TECH, SOFT and HARD keep the badge with their own background, and SOFT uses dark
                // text. Any other status falls to the default branch, which hides the badge and
                // shows the font icon instead.
                switch (billingService.getBillingDebtStatus()) {
                    case TECH:
                        balanceLayout.setBackgroundDrawable(activity.getResources().getDrawable(
                                R.drawable.side_menu_balance_tech));
                        balanceValue.setTextColor(activity.getResources().getColor(
                                R.color.like_white));
                        break;
                    case SOFT:
                        balanceLayout.setBackgroundDrawable(activity.getResources().getDrawable(
                                R.drawable.side_menu_balance_soft));
                        balanceValue.setTextColor(activity.getResources().getColor(R.color.dark));
                        break;
                    case HARD:
                        balanceLayout.setBackgroundDrawable(activity.getResources().getDrawable(
                                R.drawable.side_menu_balance_hard));
                        balanceValue.setTextColor(activity.getResources().getColor(
                                R.color.like_white));
                        break;
                    default:
                        balanceLayout.setBackgroundResource(R.drawable.side_menu_balance_ok);
                        balanceValue.setTextColor(activity.getResources().getColor(
                                R.color.like_white));
                        balanceLayout.setVisibility(View.GONE);
                        fontIcon.setVisibility(View.VISIBLE);
                        break;
                }

                // A positive debt is truncated to an integer and prefixed with a minus sign, so
                // 150.7 becomes "-150" followed by the currency. A zero or negative debt shows "?
                // " followed by the currency.
                if (db.GetPaymentDebt() > 0) {
                    balanceValue.setText("-" + (int) db.GetPaymentDebt() + db.GetPaymentCurrency());
                } else {
                    balanceValue.setText("? " + db.GetPaymentCurrency());
                }

                // The badge and the font icon both open the payment screen and log the same
                // "badge" event.
                balanceLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        logOpenPaymentEvent("badge");
                        startPaymentActivity();
                    }
                });

                fontIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        logOpenPaymentEvent("badge");
                        startPaymentActivity();
                    }
                });
                break;
            }
            case PAYMENT_STATUS: {
                customizePaymentView(paymentInnerLayout, icon, label, billingService.getBillingDebtStatus());
                break;
            }
            case BANNER: {
                // A banner row with no banner, or with an empty image URL, is left as inflated.
                if (menuItem.banner != null && StringUtils.isNotEmpty(menuItem.banner.getImageUrl())) {
                    ImageView banner = (ImageView) convertView.findViewById(R.id.banner);
                    // The banner loads only while its view is GONE and no load for it is under
                    // way. Once a load succeeds the view is visible, so rebinding the row does not
                    // reload it, but a click hides it again.
                    if (banner.getVisibility() == View.GONE && banner.getTag() != menuItem.banner) {
                        showBanner(menuItem.banner, banner);
                    }
                }
                break;
            }
            default: {
                int textColorResId;
                // A textColorResId of -1 means no colour was set for the item, and white is used.
                if (menuItem.textColorResId == -1) {
                    textColorResId = R.color.like_white;
                } else {
                    textColorResId = menuItem.textColorResId;
                }
                // The row matching the stored current drawer row is highlighted green, and this
                // overrides the item's own colour.
                if (preferences.getCurrentDrawerRow() == menuItem.id) {
                    textColorResId = R.color.green;
                }

                label.setTextColor(convertView.getResources().getColor(textColorResId));
                label.setText(menuItem.label);
                FontUtil.applyRobotoFont(label);
                renderNewItems(menuItem, newItemsLayout, newItemsView);

                FontUtil.applyBudaFont(fontIcon);
                // The icon glyph comes from the item's identifier and takes the same colour as the
                // label.
                fontIcon.setText(menuItem.id.getIconFontSymbol());
                fontIcon.setTextColor(convertView.getResources().getColor(textColorResId));
                break;
            }
        }

        return convertView;
    }

    /**
     * Sets the tag to the banner before starting the load, so getView's tag check sees a load in
     * progress and does not start a second one. loadImage does not bind the image to the view, so
     * the listener sets the bitmap itself, makes the view visible and records a SHOW statistic.
     * The click listener is replaced each time this method runs.
     */
    private void showBanner(final Banner bannerObject,
                            final ImageView banner) {
        // load the current banner
        banner.setTag(bannerObject);
        ImageLoader.getInstance().loadImage(bannerObject.getImageUrl(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                LogUtils.d(MenuItemAdapter.class.getName(), "banner loading complete: uri = " + imageUri);
                banner.setImageBitmap(loadedImage);
                banner.setVisibility(View.VISIBLE);

                // store statistic
                BackgroundService.bannerShowed(activity, bannerObject.getId(), BannerResultAction.SHOW);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                LogUtils.d(MenuItemAdapter.class.getName(), "banner loading failed: uri = " + imageUri + ", failReason = " + failReason);
                // Clearing the tag while the view is still GONE lets the next bind of the row
                // start the load again.
                banner.setTag(null);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                super.onLoadingCancelled(imageUri, view);
                LogUtils.d(MenuItemAdapter.class.getName(), "banner loading canceled: uri = " + imageUri);
                // A cancelled load is restarted at once with the same banner and view, so each
                // cancellation starts one more load.
                showBanner(bannerObject, banner);
            }
        });

        // A click hides the view and clears its tag, removes the banner through BannerService,
        // records an ACTION statistic and broadcasts BANNER_SHOWED before opening the banner's
        // target.
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(MenuItemAdapter.class.getName(), "banner clicked: " + bannerObject);
                banner.setVisibility(View.GONE);
                banner.setTag(null);
                BannerService bannerService = new BannerService(activity);
                bannerService.removeBanner(bannerObject);
                BackgroundService.bannerShowed(activity, bannerObject.getId(), BannerResultAction.ACTION);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(
                        new Intent(BroadcastEvent.BANNER_SHOWED.getAction()));

                Intent intent = ActivityHelper.getBannerIntent(activity, bannerObject);
                // A null intent means the banner has no screen to open, so only the removal,
                // statistic and broadcast take effect.
                if (intent != null) {
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Only the RECORDS_MY item has a counter, read from preferences; every other identifier counts
     * as 0. The count is padded with two spaces on each side, so 3 is shown as "  3  ".
     */
    private void renderNewItems(MenuItem menuItem, LinearLayout newItemsLayout, TextView newItemsView) {
        int newItems;
        switch (menuItem.id) {
            case RECORDS_MY:
                newItems = preferences.getMyRequestsCount();
                break;
            default:
                newItems = 0;
        }

        if (newItems > 0) {
            newItemsLayout.setVisibility(View.VISIBLE);
            newItemsView.setText("  " + Integer.toString(newItems) + "  ");
        } else {
            // INVISIBLE rather than GONE keeps the counter's space in the row when there is
            // nothing to show.
            newItemsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores PAYMENT as the current drawer row before opening the screen, and getView highlights
     * whichever row matches this stored identifier.
     */
    private void startPaymentActivity() {
        Preferences preferences = new Preferences(activity);
        preferences.setCurrentDrawerRow(MenuItemIdentifier.PAYMENT);
        activity.startActivity(new Intent(activity, PaymentStatusActivity.class));
    }

    /**
     * The layout parameters are reset to wrap content first, because the NO branch sets a fixed
     * height that a reused row would otherwise keep. Every listed status hides the icon and shows
     * the inner layout.
     */
    private void customizePaymentView(View paymentInnerLayout, ImageView icon, TextView label, BillingDebtStatus billingDebtStatus) {
        ImageView arrow = (ImageView) paymentInnerLayout.findViewById(R.id.arrow);
        paymentInnerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        switch (billingDebtStatus) {
            case TECH: {
                icon.setVisibility(View.GONE);
                paymentInnerLayout.setVisibility(View.VISIBLE);
                paymentInnerLayout.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.payment_tech_bg_color)));

                String st = activity.getResources().getString(R.string.payment_remind);
                // In the TECH text, {debt} becomes the full double and the currency, so 150.5
                // gives "150.5 " plus the currency. {debt_minutes} becomes the absolute value, so
                // -30 gives "30".
                st = st.replace("{debt}", Double.toString(db.GetPaymentDebt()) + " " + db.GetPaymentCurrency());
                st = st.replace("{debt_minutes}", Integer.toString(Math.abs(db.GetPaymentDebtMinutes())));
                label.setText(st);
                label.setTextColor(activity.getResources().getColor(R.color.like_white));

                arrow.setImageResource(R.drawable.next_item_black);
                arrow.setVisibility(View.VISIBLE);
                break;
            }
            case SOFT: {
                icon.setVisibility(View.GONE);
                paymentInnerLayout.setVisibility(View.VISIBLE);
                paymentInnerLayout.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.payment_soft_bg_color)));

                String ss = activity.getResources().getString(R.string.payment_ask);
                // In the SOFT text, {free_minutes} becomes the free-duration string from the DB.
                ss = ss.replace("{free_minutes}", db.GetFreeDurationString());
                label.setText(ss);
                label.setTextColor(activity.getResources().getColor(R.color.dark));

                arrow.setImageResource(R.drawable.next_item_black);
                arrow.setVisibility(View.VISIBLE);
                break;
            }
            case HARD: {
                icon.setVisibility(View.GONE);
                paymentInnerLayout.setVisibility(View.VISIBLE);
                paymentInnerLayout.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.payment_hard_bg_color)));

                label.setText(R.string.payment_demand);
                label.setTextColor(activity.getResources().getColor(R.color.like_white));

                arrow.setImageResource(R.drawable.next_item_white);
                arrow.setVisibility(View.VISIBLE);
                break;
            }
            // With no debt, the row shrinks to the spacer height and takes the separator colour,
            // with empty text and a hidden arrow, so it appears as a thin divider.
            case NO: {
                icon.setVisibility(View.GONE);
                paymentInnerLayout.setVisibility(View.VISIBLE);

                paymentInnerLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, paymentInnerLayout.getResources().getDimensionPixelSize(R.dimen.left_menu_space_height)));
                paymentInnerLayout.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.drawer_separator)));

                label.setText("");
                label.setTextColor(activity.getResources().getColor(R.color.drawer_separator));

                arrow.setVisibility(View.INVISIBLE);
                break;
            }
            case WAITING: {
                icon.setVisibility(View.GONE);
                paymentInnerLayout.setVisibility(View.VISIBLE);
                paymentInnerLayout.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.payment_wait_bg_color)));

                label.setText(R.string.payment_waiting);
                label.setTextColor(activity.getResources().getColor(R.color.like_white));

                arrow.setImageResource(R.drawable.next_item_white);
                arrow.setVisibility(View.VISIBLE);
                break;
            }
            // The PAID row shows a confirmation with no arrow.
            case PAID: {
                icon.setVisibility(View.GONE);
                paymentInnerLayout.setVisibility(View.VISIBLE);
                paymentInnerLayout.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.payment_paid_bg_color)));

                label.setText(R.string.payment_ok);
                label.setTextColor(activity.getResources().getColor(R.color.like_white));
                arrow.setVisibility(View.GONE);
                break;
            }
            // Any status not listed above leaves the views as they were last bound.
            default:
                break;
        }

        // The click reads the status again rather than using the one the row was drawn with. A
        // PAID row is dismissed by setting the status to NO, and any other status opens the
        // payment screen. In both cases the event is logged and DEBT_STATUS_CHANGED is broadcast,
        // even when nothing has changed.
        paymentInnerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (billingService.getBillingDebtStatus()) {
                    case PAID:
                        billingService.setBillingDebtStatus(BillingDebtStatus.NO);
                        break;
                    default:
                        startPaymentActivity();
                        break;
                }
                logOpenPaymentEvent("text paragraph");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(BroadcastEvent.DEBT_STATUS_CHANGED.getAction()));
            }
        });
    }

    /**
     * Each itemName becomes a separate event name, for example "Click on payment badge".
     */
    private void logOpenPaymentEvent(String itemName) {
        // log it to flurry
        FlurryAgent.logEvent("Click on payment " + itemName);
    }
}
