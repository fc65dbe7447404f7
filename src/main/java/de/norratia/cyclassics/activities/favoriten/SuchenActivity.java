/*
 * Collects search criteria from a form (year, route, gender, surname, first name, start number)
 * and starts SuchenErgebnisActivity with them as intent extras. onCreate reads the caller's extras
 * to pick layout, title and defaults, then initUI wires the pickers and the search button. The
 * year and eventkey fields are set by picker dialogs and read only when the search button is
 * clicked. The route list comes from the events array of a bundled JSON asset, loaded lazily by
 * getMikaJSON. When the results screen returns RESULT_SEARCH_EMPTY, a notice dialog is shown here.
 */
package de.norratia.cyclassics.activities.favoriten;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.utils.ConnectionUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuchenActivity extends ActionBarActivity {
	
	public final static String TAG = SuchenActivity.class.getSimpleName();
	
	private boolean showFav;
	private boolean showMap;
	private int year;
	private String sortOrder;
	private JSONObject mika;
	private String eventkey;
	private boolean isErgebnisse;
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	   super.onActivityResult(requestCode, resultCode, data); 
	   // Only the result code is checked; any other result, including a normal back press, shows
	   // nothing.
	   if (resultCode == SuchenErgebnisActivity.RESULT_SEARCH_EMPTY) { 
		  DialogFragment newFragment = ConnectionUtil.MyAlertDialogFragment.newInstance(R.string.notice, R.string.ergebnisse_no_results, null); 
			newFragment.show(getSupportFragmentManager(), "SearchEmpty");
	   } 
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() entered...");
        
        Bundle extras = getIntent().getExtras();
        // Missing extras count as non-results mode, so the 2013 favourite layout and the favourite
        // title are used.
        isErgebnisse = extras != null && extras.getBoolean("ergebnisse", false);
        
        if (!isErgebnisse)
        	setContentView(R.layout.favourite_search_2013);
        else
        	setContentView(R.layout.favourite_search);
        
        // Set title
        if (isErgebnisse)
        	setTitle(R.string.ergebnisse_title);	
        else
        	setTitle(getResources().getString(R.string.favourite_search_title));
        
        // Disable the app icon
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Check if favourites must be shown
        if (extras != null) {
        	showFav = extras.getBoolean("showFav", false);
        	showMap = extras.getBoolean("showMap", false);
        	// -1 means no year was given: the year field stays empty and the search maps it to a
        	// null meeting id.
        	year = extras.getInt("year", -1);
        	sortOrder = extras.getString("sortOrder");
		}
        // Falls back to name_asc both when the caller passes no sortOrder and when there are no
        // extras at all.
        if (sortOrder == null) {
        	sortOrder = "name_asc";
        }
        
        initUI();
	}

	@Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

	private void initUI() {
		// Each layout may lack some of these views, so the blocks below skip the ones that
		// findViewById returned as null.
		final EditText jahrEditText = (EditText) findViewById(R.id.editText_fav_search_jahr);
		TextView jahrTextView = (TextView) findViewById(R.id.textview_fav_search_jahr);
		final EditText strecke = (EditText) findViewById(R.id.editText_fav_search_strecke);
		final EditText geschlecht = (EditText) findViewById(R.id.editText_fav_search_geschlecht);
		final EditText name = (EditText) findViewById(R.id.editText_fav_search_name);
		final EditText vorname = (EditText) findViewById(R.id.editText_fav_search_vorname);
		final EditText startnummer = (EditText) findViewById(R.id.editText_fav_search_startnummer);
				
		Button suchen = (Button) findViewById(R.id.button_fav_search);
				
		if (jahrEditText != null) {
			// Choosing an entry updates both the shown text and the year field; the search reads
			// only the field, not the text.
			final String[] items = {"2015", "2014", "2013", "2012", "2011", "2010", "2009", "2008", "2007"};
			if (year != -1) {
				jahrEditText.setText(String.valueOf(year));
			}
			jahrEditText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SuchenActivity.this);
					builder.setTitle("Jahr");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							jahrEditText.setText(items[item]);
							year = Integer.parseInt(items[item]);
						}
					});
					builder.show();
				}
			});
		}
		if (strecke != null) {
			// "Alle" means no route filter: eventkey stays null and no eventkey extra is sent.
			strecke.setText("Alle");
			strecke.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// "Alle" sits at index 0 ahead of each event's nameText, so dialog index
						// item maps to events[item - 1]; for example, picking the third entry
						// (item 2) takes the key of events[1]. If building the list throws
						// JSONException, the stack trace is printed and no dialog opens.
						final JSONArray events = getMikaJSON().getJSONArray("events");
						final String[] items = new String[events.length() + 1];
						items[0] = "Alle";
						for (int i = 1; i < items.length; i++) {
							items[i] = events.getJSONObject(i - 1).getString("nameText");
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(SuchenActivity.this);
						builder.setTitle("Strecke");
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								strecke.setText(items[item]);
								if (item == 0) {
									eventkey = null;
								} else {
									try {
										// If the chosen event has no key, eventkey keeps whatever
										// value it had before.
										eventkey = events.getJSONObject(item - 1).getString("key");
									} catch (JSONException e) {
										// do nothing...
									}									
								}
							}
						});
						builder.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}
			});
		}
		if (geschlecht != null) {
			// This default text is non-empty, so it is sent as the geschlecht extra unless the
			// user picks another entry.
			geschlecht.setText("Männer/Frauen");
			geschlecht.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final CharSequence[] items = getResources().getTextArray(R.array.geschlechter);
					AlertDialog.Builder builder = new AlertDialog.Builder(SuchenActivity.this);
					builder.setTitle("Geschlecht");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							geschlecht.setText(items[item]);
						}
					});
					builder.show();
				}
			});
		}
		
		suchen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent ergebnis = new Intent(getApplicationContext(), SuchenErgebnisActivity.class);
				// Only non-empty fields become extras, so the results screen receives no key at
				// all for a criterion left blank.
				if (eventkey != null && !TextUtils.isEmpty(eventkey)) {
					ergebnis.putExtra("eventkey", eventkey);
				}
				if (geschlecht != null && !TextUtils.isEmpty(geschlecht.getText())) {
					ergebnis.putExtra("geschlecht", geschlecht.getText().toString());
				}
				if (name != null && !TextUtils.isEmpty(name.getText())) {
					ergebnis.putExtra("name", name.getText().toString());
				}
				if (vorname != null && !TextUtils.isEmpty(vorname.getText())) {
					ergebnis.putExtra("vorname", vorname.getText().toString());
				}
				if (startnummer != null && !TextUtils.isEmpty(startnummer.getText())) {
					ergebnis.putExtra("startnummer", startnummer.getText().toString());
				}
				String mika_meeting_id = null;
				// Maps the chosen year to a fixed meeting id; any year outside 2007 to 2015,
				// including -1, leaves it null, and the null is still put as an extra.
				switch (year) {
				case 2015:
					mika_meeting_id = "0000171214B9E1000000008D";
					break;
				case 2014:
					mika_meeting_id = "9999991214B9E10000000065";
					break;
				case 2013:
					mika_meeting_id = "9999991214B9E1000000003D";
					break;
				case 2012:
					mika_meeting_id = "9999991214B9E10000000029";
					break;
				case 2011:
					mika_meeting_id = "9999991214B9E10000000015";
					break;
				case 2010:
					mika_meeting_id = "9999991214B9E10000000003";
					break;
				case 2009:
					mika_meeting_id = "0000171024752D0000000001";
					break;
				case 2008:
					mika_meeting_id = "9999991214B9E10000000052";
					break;
				case 2007:
					mika_meeting_id = "9999991214B9E10000000051";
					break;
				default:
					break;
				}
				ergebnis.putExtra("mika_meeting_id", mika_meeting_id);
				ergebnis.putExtra("showFav", showFav);
				ergebnis.putExtra("showMap", showMap);
				ergebnis.putExtra("sortOrder", sortOrder);
				ergebnis.putExtra("year", year);
				// RESULT_SEARCH_EMPTY doubles as the request code here; onActivityResult looks
				// only at the result code.
				startActivityForResult(ergebnis, SuchenErgebnisActivity.RESULT_SEARCH_EMPTY);
                    	
			}
		});
    }
		
	/**
	 * Reads json/mika.json from assets on first use and caches it in mika, decoded as UTF-8. On a
	 * read or parse error the exception is logged and mika stays null, so the
	 * next call tries again.
	 */
	private JSONObject getMikaJSON() {
		try { 
			if (mika == null) {
			     Reader is = new InputStreamReader(getResources().getAssets().open("json/mika.json"), "UTF-8"); 
			     StringBuffer sb_json= new StringBuffer(""); 
			     // Reads one character at a time until read() returns -1 at end of stream.
			     int x = is.read(); 
			     while (x !=-1) { 
			       sb_json.append((char)x); 
			       x = is.read(); 
			     }
			     is.close();
			     mika = new JSONObject(sb_json.toString());
		     }
		} catch (IOException e) { 
		     e.printStackTrace(); 
		} catch (JSONException e) {
		     e.printStackTrace();
		}
		return mika;
	}
}
