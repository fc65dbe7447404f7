package de.norratia.cyclassics;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Application der App: haelt die Volley-Queues und den ImageLoader fuer alle Activities.
 */
public class CyApp extends Application {

	public static final String TAG = CyApp.class.getSimpleName();

	private static CyApp sInstance;

	private RequestQueue mRequestQueue;
	private RequestQueue mMetadataRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static CyApp getInstance() {
		return sInstance;
	}

	/**
	 * Queue fuer News-Feed, Seiten und Bilder.
	 */
	public synchronized RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	/**
	 * Eigene Queue fuer CMS-Menues und Parameter, damit diese nicht hinter Bildern warten.
	 */
	public synchronized RequestQueue getMetadataRequestQueue() {
		if (mMetadataRequestQueue == null) {
			mMetadataRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mMetadataRequestQueue;
	}

	public synchronized ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getRequestQueue(), new BitmapCache());
		}
		return mImageLoader;
	}

	/**
	 * Bitmap-Cache im Speicher, begrenzt auf ein Achtel des verfuegbaren Heaps (in KB).
	 */
	private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		public BitmapCache() {
			super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
