/*
 * Broadcast receiver that passes each received intent to a listener it holds only through a weak
 * reference, so registering it does not by itself keep the listener alive.
 */
package de.norratia.cyclassics.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class BatterieObserver extends BroadcastReceiver {
	
	private WeakReference<Listener> ref;

	public BatterieObserver(Listener listener) {
		ref = new WeakReference<Listener>(listener);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ref.get().handleBatterieMessage(intent);
	}

	public static interface Listener {
		public void handleBatterieMessage(Intent intent);
	}
	
}
