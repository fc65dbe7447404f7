// Stand-in for the ad service's ad view: it serves no ad, every load answers adLoadingFailed.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

public class SASAdView extends FrameLayout {

	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	public SASAdView(Context context) {
		super(context);
	}

	public SASAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target) {
		loadAd(siteId, pageId, formatId, master, target, null);
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target,
			final AdResponseHandler handler) {
		if (handler == null)
			return;
		executeOnUIThread(new Runnable() {
			@Override
			public void run() {
				handler.adLoadingFailed(new Exception("no ad served"));
			}
		});
	}

	public void executeOnUIThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Always null, since no ad is ever loaded here; the service's SDK gives the ad currently
	 * shown.
	 */
	public SASAdElement getCurrentAdElement() {
		return null;
	}

	public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
		return false;
	}

	public void onDestroy() {
	}
}
