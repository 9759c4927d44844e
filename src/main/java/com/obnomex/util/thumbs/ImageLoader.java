package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

/**
 * Loads covers into image views through Glide. The version key (e.g. the modification
 * time) is part of the cache key, so a changed cover is loaded anew.
 */
public class ImageLoader {

	private static final long DISK_CACHE_SIZE = 100L * 1024 * 1024;

	private static ImageLoader instance;

	/**
	 * Sets Glide up with a memory cache of ThumbnailLoader.memorySize kilobytes and a disk cache in
	 * "images" of the given cache folder (the internal cache where it is null).
	 */
	public static synchronized void init(Context context, File cacheDir) {
		File dir = new File(cacheDir != null ? cacheDir : context.getCacheDir(), "images");
		Glide.init(context, new GlideBuilder()
				.setMemoryCache(new LruResourceCache(ThumbnailLoader.memorySize * 1024L))
				.setDiskCache(new DiskLruCacheFactory(dir.getAbsolutePath(), DISK_CACHE_SIZE)));
		instance = new ImageLoader();
	}

	public static ImageLoader getInstance() {
		return instance;
	}

	public void load(Fragment fragment, String url, String version, ImageView view) {
		Glide.with(fragment).load(url).signature(new ObjectKey(version)).into(view);
	}

	public void loadWithListener(Activity activity, String url, String version, ImageView view,
			RequestListener<Bitmap> listener) {
		Glide.with(activity).asBitmap().load(url).signature(new ObjectKey(version))
				.listener(listener).into(view);
	}
}
