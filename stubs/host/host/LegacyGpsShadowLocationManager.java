// Host shim: Robolectric's LocationManager refuses GpsStatus.Listener on SDK > 30, which a device with
// the app's targetSdk allows. This shadow keeps the listeners and fires GPS_EVENT_* from the
// simulateGnss* calls, on the looper of the thread that registered them.
package host;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class LegacyGpsShadowLocationManager extends ShadowLocationManager {
	private final Map<GpsStatus.Listener, Handler> legacy = new LinkedHashMap<>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		synchronized (legacy) {
			legacy.put(listener, new Handler(looper));
		}
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		synchronized (legacy) {
			legacy.remove(listener);
		}
	}

	private void fire(int event) {
		synchronized (legacy) {
			for (Map.Entry<GpsStatus.Listener, Handler> e : legacy.entrySet()) {
				GpsStatus.Listener l = e.getKey();
				e.getValue().post(() -> l.onGpsStatusChanged(event));
			}
		}
	}

	@Override
	public void simulateGnssStatusStarted() {
		super.simulateGnssStatusStarted();
		fire(GpsStatus.GPS_EVENT_STARTED);
	}

	@Override
	public void simulateGnssStatusFirstFix(int ttffMillis) {
		super.simulateGnssStatusFirstFix(ttffMillis);
		fire(GpsStatus.GPS_EVENT_FIRST_FIX);
	}

	@Override
	public void simulateGnssStatusStopped() {
		super.simulateGnssStatusStopped();
		fire(GpsStatus.GPS_EVENT_STOPPED);
	}
}
