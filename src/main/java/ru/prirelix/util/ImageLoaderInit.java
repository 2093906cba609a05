/*
 * Sets up the shared ImageLoader singleton with cache limits, a worker pool and default display
 * options that apply to any load which passes none of its own; call init once with a Context
 * before images are loaded.
 */
package ru.prirelix.util;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import ru.prirelix.R;

public class ImageLoaderInit {
    public static void init(Context context) {
        File cacheDir = StorageUtils.getCacheDirectory(context);
		ImageLoader imageLoader = ImageLoader.getInstance();

		// Five threads run at priority 3 (NORM_PRIORITY 5 minus 2). The memory cache is capped at
		// 1 MiB (1,048,576 bytes) and the disc cache at 10 MiB under cacheDir. Each load waits 500
		// ms and shows the stub image meanwhile.
		imageLoader.init(new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(5)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true)
                        .cacheOnDisc(true).showStubImage(R.drawable.empty_image)
                        .imageScaleType(ImageScaleType.EXACTLY).delayBeforeLoading(500).build())
				.memoryCache(new UsingFreqLimitedMemoryCache(1 * 1024 * 1024))
				.discCache(new TotalSizeLimitedDiscCache(cacheDir, 10*1024*1024)).build());
    }
}
