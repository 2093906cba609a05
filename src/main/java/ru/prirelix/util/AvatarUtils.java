/*
 * Builds the service URLs for user avatars and robot icons, evicts a user's avatars from the image
 * loader's caches, and sets a country flag drawable on an ImageView. removeUserAvatarFromCache
 * builds its cache keys from getAvatarUrl and getBigAvatarUrl, so it only evicts images that were
 * loaded under those same URLs.
 */
package ru.prirelix.util;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.util.Locale;

public class AvatarUtils {

    /**
     * Evicts both sizes, 100 and 200, from the memory and disc caches. Any exception is logged
     * rather than thrown, so a failure partway leaves the later entries in place.
     */
    public static void removeUserAvatarFromCache(int userId) {
        try {
            MemoryCacheUtil.removeFromCache(getAvatarUrl(userId), ImageLoader.getInstance().getMemoryCache());
            MemoryCacheUtil.removeFromCache(getBigAvatarUrl(userId), ImageLoader.getInstance().getMemoryCache());
            DiscCacheUtil.removeFromCache(getAvatarUrl(userId), ImageLoader.getInstance().getDiscCache());
            DiscCacheUtil.removeFromCache(getBigAvatarUrl(userId), ImageLoader.getInstance().getDiscCache());
        } catch (Exception e) {
            LogUtils.e(AvatarUtils.class.getName(), e);
        }
    }

    public static String getAvatarUrl(int userId) {
        return "http://service.example/user/" + userId + "/avatar/100";
    }

    public static String getBigAvatarUrl(int userId) {
        return "http://service.example/user/" + userId + "/avatar/200";
    }

    public static String getRobotIconUrl(int robotMarketId) {
        return "http://service.example/market/robots/icon/" + robotMarketId + "/";
    }

    public static void setCountryImage(String countryPrefix, ImageView imageView, Context context) {
        if (!StringUtils.isEmpty(countryPrefix)) {
            // For example, prefix "RU" becomes "drawable/zflag_ru". Locale.US keeps the
            // lowercasing the same on every device locale.
            String drawableName = "drawable/zflag_" + countryPrefix.toLowerCase(Locale.US);
            try {
                // getIdentifier returns 0 instead of throwing when no drawable matches. The catch
                // only logs, at debug level, a NotFoundException.
                int countryImageResourceId = context.getResources().getIdentifier(drawableName, null, context.getPackageName());
                imageView.setImageResource(countryImageResourceId);
            } catch (Resources.NotFoundException e) {
                LogUtils.d(AvatarUtils.class.getName(), e);
            }
        }
    }
}
