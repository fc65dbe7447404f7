/*
 * Shows one participant's race results for a chosen year and lets the user add or remove that
 * participant as a favourite. onCreate reads the intent extras, picks a meeting id for the year,
 * puts it into the same bundle and starts a background search task with that bundle. The task is
 * built with this activity as its argument, and the public methods showProgressDialog, updateUI
 * and showAlertDialog take its outcomes. updateUI fills the header, split and result views, keeps
 * the result for sharing, and queries the favourites content provider to choose which favourite
 * button to show. Adding or removing writes through ServiceQueryHandler and then returns to the
 * favourites list, finishing this screen.
 */
package de.norratia.cyclassics.activities.favoriten;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.smartadserver.android.library.SASInterstitialView;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.config.Config;
import de.norratia.cyclassics.model.MikaParticipationsResult;
import de.norratia.cyclassics.model.db.FavouriteItem;
import de.norratia.cyclassics.model.db.ServiceQueryHandler;
import de.norratia.cyclassics.task.SearchRequestFavoritenDetailsTask;
import de.norratia.cyclassics.utils.ConnectionUtil;
import de.norratia.cyclassics.utils.CyLog;

/**
 * @description Activity showing the Detail-Ergebnisse
 */
public class FavoritenDetailActivity extends ActionBarActivity {

	public final static String TAG = FavoritenDetailActivity.class
			.getSimpleName();

	/**
	 * Race year from the intent extras: -1 when the extras lack it, and left at 0 when there are
	 * no extras at all. The switch in onCreate maps it to a meeting id, and updateUI prints it in
	 * the results title.
	 */
	private int year;
	/**
	 * Set from the showFav extra (default false). When false, updateUI hides both favourite
	 * buttons and attaches no click handlers.
	 */
	private boolean showFav;

	/**
	 * Last result passed to updateUI. shareResults does nothing while it is still null, that is,
	 * before any data has arrived.
	 */
	private MikaParticipationsResult currentValue;

	private ScrollView resultContainer;

	private TextView textViewSpacer;

	private LinearLayout mBottom_fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate() entered...");
		
		setContentView(R.layout.favourite);
		
		setTitle(getResources().getString(R.string.favourite_title));

		getSupportActionBar().setDisplayShowHomeEnabled(false);

		Bundle extras = getIntent().getExtras();

		// Without extras no meeting id is chosen and no load starts, so the screen stays as
		// inflated.
		if (extras != null) {
			showFav = extras.getBoolean("showFav", false);

			year = extras.getInt("year", -1);

			// Default meeting id from resources. It is kept for any year not matched below,
			// including -1 when the extras carry no year.
			String mika_meeting_id = getString(R.string.mika_meeting_id);
			
			switch (year) {

				case 2007:
					// mika_meeting_id für Cyclassics 2007
					mika_meeting_id = "9999991214B9E10000000051";
				break;
					
				case 2008:
					// mika_meeting_id für Cyclassics 2008
					mika_meeting_id = "9999991214B9E10000000052";
				break;
					
				case 2009:
					// mika_meeting_id für Cyclassics 2009
					mika_meeting_id = "0000171024752D0000000001";
				break;
					
				case 2010:
					// mika_meeting_id für Cyclassics 2010
					mika_meeting_id = "9999991214B9E10000000003";
				break;

				case 2011:
					// mika_meeting_id für Cyclassics 2011
					mika_meeting_id = "9999991214B9E10000000015";
				break;

				case 2012:
					// mika_meeting_id für Cyclassics 2012
					mika_meeting_id = "9999991214B9E10000000029";
				break;

				case 2013:
					// mika_meeting_id für Cyclassics 2013
					mika_meeting_id = "9999991214B9E1000000003D";
				break;

				case 2014:
					// mika_meeting_id für Cyclassics 2014
					mika_meeting_id = "9999991214B9E10000000065";
				break;
				
				case 2015:
					// mika_meeting_id für Cyclassics 2015
					mika_meeting_id = "0000171214B9E1000000008D";
				break;

			}
						
			// The same extras bundle, now carrying meetingId, is what the search task receives, so
			// year and showFav travel along with it.
			extras.putString("meetingId", mika_meeting_id);

			// load Data from Webservice
			loadData(extras);

		}

		mBottom_fragment = (LinearLayout) findViewById(R.id.bottom_fragment);

		resultContainer = (ScrollView) findViewById(R.id.result_container);

		textViewSpacer = (TextView) findViewById(R.id.textView_spacer);

		// An interstitial ad view is created and told to load with fixed placement values; no
		// reference to it is kept.
		SASInterstitialView mhtSASInterstitialView1 = new SASInterstitialView(this);
		mhtSASInterstitialView1.loadAd(60447, "476637", 26095, true, "");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share, aMenu);

		return super.onCreateOptionsMenu(aMenu);
	}

	/**
	 * activityStart here is paired with activityStop in onStop, so analytics records each visible
	 * period of this screen.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Google Analytics action tracker
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		switch (aItem.getItemId()) {

			// Sharing is handled here, but the call still falls through to super, whose result is
			// returned.
			case R.id.menu_share: {
				shareResults();
				break;
			}
			default: {
				break;
			}
		}
		return super.onOptionsItemSelected(aItem);
	}

	private void shareResults() {
		if (currentValue != null) {
			String title = "Rennergebnisse Norratia Cyclassics";
			// The shared text is the summary built by the result object itself, under a fixed
			// subject line.
			String content = currentValue.getErgebnisSummary();
			
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
			startActivity(Intent.createChooser(sharingIntent, "Teilen durch:"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 
	 * ASYNCH TASK METHODEN
	 * 
	 * 
	 */

	/**
	 * Run AsyncTask loading the Favoriten details
	 */
	private void loadData(Bundle aReq) {
		// When offline nothing is started and no message is shown, so the screen stays empty.
		if (ConnectionUtil.isOnline(getApplicationContext())) {
			SearchRequestFavoritenDetailsTask request = new SearchRequestFavoritenDetailsTask(
					this);
			
			// From Honeycomb on, plain execute runs tasks one after another on a shared serial
			// executor. The thread pool lets this load run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
	                    aReq);
	        } else {
	            request.execute(aReq);
	        }
		}

	}

	/**
	 * Number of outstanding show requests for the progress dialog; see showProgressDialog.
	 */
	private int dialog_count;
	
	private ProgressDialog dialog;

	/**
	 * The OK button finishes the activity, so acknowledging the connection error closes this
	 * screen.
	 */
	public void showAlertDialog() {

		AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
		aBuilder.setTitle("Verbindungsproblem!");
		aBuilder.setMessage("Bitte probiere es noch einmal.");
		aBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();

			}
		});

		aBuilder.show();

	}

	// UI füllen
	public void updateUI(final MikaParticipationsResult aValue) {

		// Stored first, so sharing works as soon as the UI has been filled.
		currentValue = aValue;
		
		// Checks whether this participant's mika id is already stored as a favourite. Only the row
		// count is used further down, and the cursor is closed at the end of the method.
		Cursor cursor = getContentResolver().query(FavouriteItem.CONTENT_URI,
				new String[] { "_id" },
				"mika_id = ?",
				new String[] { aValue.getIdParticipant() },
				null);

		// Each view is null-checked before use, so a layout without one of these ids simply skips
		// that field.
		TextView name = (TextView) findViewById(R.id.textView_fav_name);

		TextView vorname = (TextView) findViewById(R.id.textView_fav_vorname);

		TextView nation = (TextView) findViewById(R.id.textView_fav_nation);

		TextView startnummer = (TextView) findViewById(R.id.textView_fav_startno);

		TextView team = (TextView) findViewById(R.id.textView_fav_team);

		TextView altersklasse = (TextView) findViewById(R.id.textView_fav_altersklasse);

		TextView results_title = (TextView) findViewById(R.id.textView_fav_results_title);

		TableLayout results = (TableLayout) findViewById(R.id.tableLayout_fav_results);

		TextView noresults = (TextView) findViewById(R.id.textView_fav_noresults);

		TextView strecke = (TextView) findViewById(R.id.textView_fav_strecke);

		TextView ankunft = (TextView) findViewById(R.id.textView_fav_ankunft);

		TextView gesch = (TextView) findViewById(R.id.textView_fav_gesch);

		TextView platz_mw = (TextView) findViewById(R.id.textView_fav_platz_mw);

		TextView platz_ak = (TextView) findViewById(R.id.textView_fav_platz_ak);

		TextView platz = (TextView) findViewById(R.id.textView_fav_platz);

		TextView zielzeit = (TextView) findViewById(R.id.textView_fav_zielzeit);
		
		TextView totalDistance = (TextView) findViewById(R.id.textView_fav_length_total);

		TableLayout key_09_layout = (TableLayout) findViewById(R.id.tableLayout_fav_results_splits_09);

		TextView key_09_label = (TextView) findViewById(R.id.textView_fav_splits_09_label);

		TextView key_09_zeit = (TextView) findViewById(R.id.textView_fav_splits_09_zeit);

		TextView key_09_platz = (TextView) findViewById(R.id.textView_fav_splits_09_platz);

		TableLayout key_10_layout = (TableLayout) findViewById(R.id.tableLayout_fav_results_splits_10);

		TextView key_10_label = (TextView) findViewById(R.id.textView_fav_splits_10_label);

		TextView key_10_zeit = (TextView) findViewById(R.id.textView_fav_splits_10_zeit);

		TextView key_10_platz = (TextView) findViewById(R.id.textView_fav_splits_10_platz);

		final Button add = (Button) findViewById(R.id.button_fav_add);

		final Button remove = (Button) findViewById(R.id.button_fav_remove);

		LinearLayout Map_container = (LinearLayout) findViewById(R.id.linearLayout_map_container);

		// #HEADER
		if (name != null) {
			name.setText(aValue.getLastname());
		}

		if (vorname != null) {
			vorname.setText(aValue.getFirstname());
		}

		if (nation != null) {
			nation.setText(aValue.getNationality());
		}

		if (startnummer != null) {
			startnummer.setText(aValue.getStartNo());
		}

		if (team != null) {
			team.setText(aValue.getClub());
		}

		if (altersklasse != null) {
			altersklasse.setText(aValue.getAgeGroupLabel());
		}
		
		if (results_title != null) {
			CyLog.i("year", ">" + year + "<");
			// Year -1 leaves an empty string, and trim removes the trailing space: 2013 gives
			// "Rennergebnisse 2013", while -1 gives "Rennergebnisse".
			String yearStr = (year != -1 ? String.valueOf(year) : "");
			results_title.setText(String.format("Rennergebnisse %s", yearStr).trim());
		}

		// #MEASUREMENT
		if (aValue.getPlace() != -1 && aValue.getFinishTimeNetSeconds() != -1) {

			// The results table appears only when both the place and the net finish seconds differ
			// from -1. For example, place 57 with seconds -1 shows the no-results text instead.
			if (results != null) {
				results.setVisibility(View.VISIBLE);
			}

			if (noresults != null) {
				noresults.setVisibility(View.GONE);
			}

		} else {
			
			if (results != null) {
				results.setVisibility(View.GONE);
			}

			if (noresults != null) {
				noresults.setVisibility(View.VISIBLE);
			}
		}
			
		if (strecke != null) {
			strecke.setText(aValue.getEventTitle());
		}
		
		// The key 09 split block is shown only when a label exists. A place of "0" or an empty
		// place is left out, a place such as "12" is shown as "12.", and a non-empty time gets "
		// h" appended.
		if (aValue.getKey_09_label() != null && aValue.getKey_09_label().length() > 0){
			
			if (key_09_label != null) {
				key_09_layout.setVisibility(View.VISIBLE);
				key_09_label.setText(aValue.getKey_09_label());
			}

			if (key_09_platz != null && !aValue.getKey_09_platz().equals("0") && aValue.getKey_09_platz().length() > 0) {
				key_09_platz.setText(aValue.getKey_09_platz().concat("."));
			}

			if (key_09_zeit != null && aValue.getKey_09_zeit().length() > 0) {
				key_09_zeit.setText(aValue.getKey_09_zeit().concat(" h"));
			}
			
		}
		
		// Distance is shown with " km" appended only when it is non-empty; otherwise the view
		// keeps its layout text.
		if (totalDistance != null) {
			if (aValue.getTotalDistance() != null && aValue.getTotalDistance().length() > 0) {
				totalDistance.setText(aValue.getTotalDistance().concat(" km"));
			}
		}
			
		// Same rules as the key 09 split above.
		if (aValue.getKey_10_label() != null && aValue.getKey_10_label().length() > 0){

			if (key_10_label != null) {
				key_10_layout.setVisibility(View.VISIBLE);
				key_10_label.setText(aValue.getKey_10_label());
			}

			if (key_10_platz != null && !aValue.getKey_10_platz().equals("0") && aValue.getKey_10_platz().length() > 0) {
				key_10_platz.setText(aValue.getKey_10_platz().concat("."));
			}

			if (key_10_zeit != null && aValue.getKey_10_zeit().length() > 0) {
				key_10_zeit.setText(aValue.getKey_10_zeit().concat(" h"));
			}

		}
		
		// #RESULT
		if (ankunft != null) {
			ankunft.setText(aValue.getAnkunftsZeit());
		}
		
		if (gesch != null) {
			gesch.setText(aValue.getGeschwindigkeitFormatted());
		}
		
		// -1 marks a missing place. A place such as 57 is shown as "57.", matching the ordinal
		// style of the split places.
		if (platz_mw != null && aValue.getPlace() != -1 && String.valueOf(aValue.getPlace()).length() > 0) {
			platz_mw.setText(String.valueOf(aValue.getPlace()).concat("."));
		}
		
		if (platz_ak != null && aValue.getPlaceAgeGroup() != -1 && String.valueOf(aValue.getPlaceAgeGroup()).length() > 0) {
			platz_ak.setText(String.valueOf(aValue.getPlaceAgeGroup()).concat("."));
		}
		
		if (platz != null && aValue.getPlaceNoSex() != -1 && String.valueOf(aValue.getPlaceNoSex()).length() > 0) {
			platz.setText(String.valueOf(aValue.getPlaceNoSex()).concat("."));
		}
		
		// The net finish time gets " h" appended only when non-empty.
		if (zielzeit != null && aValue.getFinishTimeNet().length() > 0) {
			zielzeit.setText(aValue.getFinishTimeNet().concat(" h"));
		}

		if (!showFav) {
			// Favoriten-Buttons ausblenden

			if (add != null)
				add.setVisibility(View.GONE);

			if (remove != null)
				remove.setVisibility(View.GONE);

		} else {

			if (add != null) {

				if (remove != null) {

					// A count of 0 means the participant is not yet a favourite, so Add is
					// offered. Any other outcome, including a null cursor, offers Remove.
					if (cursor != null
							&& cursor.getCount() == 0) {

						add.setVisibility(View.VISIBLE);
						remove.setVisibility(View.GONE);

					} else {
						add.setVisibility(View.GONE);
						remove.setVisibility(View.VISIBLE);
					}

				}

			}

			if (add != null) {

				// Each column is filled from the captured aValue. strecke is filled from getKarte,
				// not from the event title shown on screen.
				add.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// in Datenbank
						ServiceQueryHandler queryHandler = new ServiceQueryHandler(
								getContentResolver());

						ContentValues cvalues = new ContentValues();

						cvalues.put("startnummer",
								aValue.getStartNo());

						cvalues.put("mika_id",
								aValue.getIdParticipant());

						cvalues.put("race_id",
								aValue.getIdRace());

						cvalues.put("name",
								aValue.getLastname());

						cvalues.put("vorname",
								aValue.getFirstname());

						cvalues.put("strecke",
								aValue.getKarte());

						// The insert runs asynchronously through the query handler with token 0
						// and no cookie, so the buttons flip and the list opens without waiting
						// for the write to finish.
						queryHandler.startInsert(0, null,
								FavouriteItem.CONTENT_URI, cvalues);

						add.setVisibility(View.GONE);

						remove.setVisibility(View.VISIBLE);

						// Opening the list finishes this activity, so the button flip above is
						// only briefly visible.
						startFavoritenListActivity();

					}
				});

			}

			if (remove != null) {

				remove.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// Confirmation is required here. Because setCancelable(false) is set, back
						// or an outside tap will not close the dialog; only Ja or Nein will.
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								FavoritenDetailActivity.this);

						dialog.setIcon(R.drawable.alert_no_inet);

						dialog.setTitle(getResources().getString(
								R.string.favourite_delete_title));

						dialog.setMessage(getResources().getString(
								R.string.favourite_delete_msg,
								aValue.getFirstname(),
								aValue.getLastname()));

						dialog.setCancelable(false);

						dialog.setPositiveButton("Ja",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {

										ServiceQueryHandler queryHandler = new ServiceQueryHandler(
												getContentResolver());

										// Deletes by the same mika_id selection used for the
										// lookup at the top, so every stored row for this
										// participant is removed.
										queryHandler
												.startDelete(
														0,
														null,
														FavouriteItem.CONTENT_URI,
														"mika_id = ?",
														new String[] { aValue
																.getIdParticipant() });

										add.setVisibility(View.VISIBLE);

										remove.setVisibility(View.GONE);

										startFavoritenListActivity();
									}
								});

						dialog.setNegativeButton("Nein",
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {

										dialog.dismiss();
									}
								});

						dialog.show();

					}
				});

			}

		}

		// Closed only after the button state has been read from it.
		if (cursor != null)
			cursor.close();

	}

	/**
	 * 
	 * Go Back to Favoriten List
	 */

	private void startFavoritenListActivity() {

		Intent intent = new Intent(getApplicationContext(),
				FavoritenListActivity.class);

		// The list always opens with favourites and map on and the year set to Config.YEAR, whatever year
		// was shown here.
		intent.putExtra("showFav", true);

		intent.putExtra("showMap", true);

		intent.putExtra("year", Config.YEAR);

		intent.putExtra("ergebnisse", false);

		// CLEAR_TOP reuses a list activity already on the back stack and drops the screens above
		// it; finish then removes this one as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

		finish();

	}

	/**
	 * The dialog is reference-counted. Each show(true) increments the count and each show(false)
	 * decrements it, and the dialog stays up while the count is positive. For example, two loads
	 * start (count 2), one ends (1, still shown), and the other ends (0, dismissed). The dialog is
	 * created on the first call and reused afterwards.
	 */
	public void showProgressDialog(boolean show) {

		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getResources()
					.getString(R.string.progress_pleasewait));
			dialog.setIndeterminate(true);
		}

		if (show) {
			dialog_count++;
		} else {
			dialog_count--;
		}

		if (dialog_count > 0) {
			dialog.show();
		} else {
			dialog.dismiss();
		}

	}

	public void showLoadingError() {

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				finish();

			}
		};

	}

}
