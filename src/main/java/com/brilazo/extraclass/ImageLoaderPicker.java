/*
 * Loads thumbnails for image views on a pool of three daemon threads and keeps them in an LRU
 * cache keyed by the url string. DisplayImage answers a cache hit at once. On a miss it shows a
 * grey placeholder and queues a task that decodes either a photo from a content uri (downsampled
 * and rotated) or a video frame from a file path, caches it and posts it to the UI thread. The
 * caller must set the view's tag to the same url first, because the task checks the tag both
 * before loading and before setting the bitmap.
 */
package com.brilazo.extraclass;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

// The gallery's thumbnail loader: loads off the UI thread (photo from its content uri,
// video from its path), keeps thumbnails in a memory cache, and sets one only while the view's tag still matches.
public class ImageLoaderPicker {

	/** Thumbnails are decoded to about this many pixels on their shorter side. */
	private static final int THUMB_SIZE = 200;

	private final Context context;
	private final LruCache<String, Bitmap> memoryCache;
	private final ExecutorService executorService;

	public ImageLoaderPicker(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// The cache budget is in bytes, matching sizeOf: a 64 MB heap allows about 8 MB of
		// bitmaps.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		executorService = Executors.newFixedThreadPool(3, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ImageLoaderPicker");
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void DisplayImage(final String url, final int orientation, final Activity activity, final ImageView imageView, final boolean isImage) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(new ColorDrawable(0xFFDDDDDD));
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				// The row was reused for another item before this one started.
				if (!url.equals(imageView.getTag())) return;
				final Bitmap bmp = isImage ? loadPhoto(url, orientation) : loadVideo(url);
				if (bmp == null) return;
				// The bitmap is cached even if the view was re-tagged in the meantime, so a later
				// request for this url is a hit.
				memoryCache.put(url, bmp);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageView.getTag())) imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	private Bitmap loadPhoto(String url, int orientation) {
		InputStream input = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			Uri uri = Uri.parse(url);
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only the dimensions. That stream is consumed, so it is closed
			// and the uri is opened again for the real decode.
			bounds.inJustDecodeBounds = true;
			input = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(input, null, bounds);
			input.close();

			int sample = 1;
			// Doubles the sample size while both halved sides stay at least THUMB_SIZE. For
			// 4000x3000 the sample goes to 2, 4, then 8; 16 would give 250x187 and fail, so the
			// image decodes at 500x375.
			while (bounds.outWidth / (sample * 2) >= THUMB_SIZE && bounds.outHeight / (sample * 2) >= THUMB_SIZE) {
				sample *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			input = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
			if (bitmap == null || orientation == 0) return bitmap;
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// orientation is a rotation in degrees; a value of zero returns early and skips this
			// copy.
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			try {
				if (input != null) input.close();
			} catch (Exception e) {
			}
		}
	}

	private Bitmap loadVideo(String path) {
		try {
			// May be null when the frame cannot be read: the placeholder stays.
			return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Tasks already running can still put their bitmaps back into the cache after this call.
	 */
	public void clearCache() {
		memoryCache.evictAll();
	}
}
