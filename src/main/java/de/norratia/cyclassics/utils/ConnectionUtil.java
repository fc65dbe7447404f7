package de.norratia.cyclassics.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import de.norratia.cyclassics.R;

public class ConnectionUtil {

	/**
	 * Prueft ob die App Online ist, also das Handy Internet Empfang hat
	 * 
	 * @param context
	 *            Context der App
	 * @return wahr, wenn Handy Internet hat
	 */
	public static boolean isOnline(Context context) {

		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conMan.getActiveNetworkInfo();

		// Online only when an active network exists and is both available and connected; with no
		// active network this returns false.
		if ((ni != null) && ni.isAvailable() && ni.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Any exception from the location service yields false, so callers cannot tell an error apart
	 * from GPS being switched off.
	 */
	public static boolean isGPSavailable(Context context) {
        boolean gps_enabled = false;
        LocationManager lm = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
        }
        return gps_enabled;
	}
	
	/**
	 * Prueft ob WLAN vorhanden ist
	 * @param context Context der App
	 * @return wahr, wenn WLAN vorhanden und gewaehlt ist
	 */
	public static boolean isWifi(Context context) {
	
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conMan.getActiveNetworkInfo();

		// Same checks as isOnline, plus the active network must be of wifi type; a connected
		// mobile network gives false.
		if ((ni != null) && ni.isAvailable() && ni.isConnected()
				&& ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	public static void showNoConnectionDialog(FragmentActivity parent) {
		// The dialog is skipped for a null or finishing activity, so no fragment is shown on an
		// activity that is going away.
		if(parent != null && !parent.isFinishing()) {
			DialogFragment newFragment = MyAlertDialogFragment.newInstance(R.string.dialog_noconerror_title, R.string.dialog_noconerror_msg, null);
			newFragment.show(parent.getSupportFragmentManager(), "NoINetConnection");
		}
	}
	
	public static void showLoadingErrorDialog(FragmentActivity parent) {
		// With a null listener the Okay button only closes the dialog.
		showLoadingErrorDialog(parent,null);
	}
	
	public static void showLoadingErrorDialog(FragmentActivity parent, OnClickListener run) {
		if(parent != null && !parent.isFinishing()) {
			DialogFragment newFragment = MyAlertDialogFragment.newInstance(R.string.dialog_loadingerror_title, R.string.dialog_loadingerror_msg, run);
			newFragment.show(parent.getSupportFragmentManager(), "LoadingError");
		}
	}
	/**
	 * Alert dialog whose title and message are string resource ids, set only through newInstance.
	 * They are kept in the arguments, which the system restores when it recreates the dialog.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {

	    public static MyAlertDialogFragment newInstance(int title, int msg, OnClickListener run) {
	        MyAlertDialogFragment frag = new MyAlertDialogFragment();
	        Bundle args = new Bundle();
	        args.putInt("title", title);
	        args.putInt("msg", msg);
	        frag.setArguments(args);
	        frag.run=run;
	        return frag;
	    }

	    private OnClickListener run;
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	        dialog.setIcon(R.drawable.alert_no_inet);
	        dialog.setTitle(getArguments().getInt("title"));
	        dialog.setMessage(getArguments().getInt("msg"));
	        // A null listener still gives a button, which then just dismisses the dialog.
	        dialog.setNeutralButton("Okay", run);
	        return dialog.create();
	    }
	}
	
}
