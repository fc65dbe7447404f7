package de.norratia.cyclassics.activities.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.maps.MapActivity;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.utils.ConnectionUtil;

/**
 * Basis der Karten-Activities (Favoritenkarte, Tracking-Aktivierung): keine Routenanzeige und die
 * Abfrage, ob GPS eingeschaltet werden soll.
 */
public abstract class MapBaseActivity extends MapActivity {

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Fragt bei ausgeschaltetem GPS mit der Meldung message, ob es aktiviert werden soll; "Ja"
	 * oeffnet die Standort-Einstellungen. Ist GPS fuer die Activity noetig (required), schliesst
	 * "Nein" die Activity, sonst nur den Dialog. Bei eingeschaltetem GPS passiert nichts.
	 */
	protected void checkGPS(final boolean required, String message) {
		if (ConnectionUtil.isGPSavailable(this)) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(MapBaseActivity.this);
		builder.setIcon(R.drawable.alert_no_inet);
		builder.setTitle(getResources().getString(R.string.notice));
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				if (required) {
					finish();
				}
			}
		});
		builder.show();
	}
}
