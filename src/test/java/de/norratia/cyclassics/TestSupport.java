package de.norratia.cyclassics;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;
import java.util.function.BooleanSupplier;

/** Waiting on the replacement servers' answers, which arrive only while the main looper idles. */
public final class TestSupport {

	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		host.AppLauncher.awaitServers();
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The handler thread of this name started last. */
	public static HandlerThread thread(String name) {
		HandlerThread last = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof HandlerThread && t.getName().equals(name) && (last == null || t.getId() > last.getId()))
				last = (HandlerThread) t;
		return last;
	}
}
