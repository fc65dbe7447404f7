/*
 * Shows a race map with route lines, route pins, rider positions and the user's own location, set
 * up by intent extras. onCreate reads the extras into the show_* flags and the shared start-number
 * list and finds the views. initializeUI then builds the overlays, loads route files by show_path
 * and wires the buttons. The same list object is handed to DriverMapOverlay and later refilled in
 * place by setStartNosForRace when a race is picked in the radio group. Rider updates start in
 * onResume and stop in onPause, and the overlay reports back through setMeterToFinish and
 * onTrackClick.
 */
package de.norratia.cyclassics.activities.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.model.db.FavouriteItem;
import de.norratia.cyclassics.utils.KmlHelper;

import java.util.ArrayList;

public class FavMapActivity extends MapBaseActivity implements DriverMapOverlay.DriverMapOverlayListener, DriverMapOverlay.TrackListener {
	public final static String TAG = FavMapActivity.class.getSimpleName();

	private TapControlledMapView map;
	private MyLocationOverlay myLocMapOverlay;
	private PathMapOverlay pathMapOverlay;
	private PathExtraMapOverlay pathExtraMapOverlay;
	private DriverMapOverlay driverMapOverlay;
	private ScaleMapOverlay scaleMapOverlay;
	private ImageButton layers;
	private CheckBox locateme;
	private RadioGroup mapselector;
	private TextView massstab_text;
	/**
	 * Start numbers shown by DriverMapOverlay. The same instance is passed to it, so it is cleared
	 * and refilled in place rather than replaced.
	 */
	private ArrayList<Integer> list;
	private TextView tracking_info;
	private FrameLayout eventinfopopup;
	private EventinfoMapOverlay eventinfoMapOverlay;
    /**
     * Set on the first info click so the popup rows are inflated once. It stays true for the
     * activity's life, so later clicks only show the popup.
     */
    protected boolean eventinfopopupcreated;
	private ImageButton info;
	
	
	private boolean show_locateme;
	private boolean show_layers;
	private boolean show_eventinfo;
	/**
	 * Race route key from the "show_path" extra. 55, 100, 155 and 210 each pick one track file and
	 * radio button, 999 loads all four tracks, and any other value loads none.
	 */
	private int show_path;
	private boolean show_path_selector;
	private RelativeLayout metersToFinish_container;
	private TextView metersToFinish_text;
	private ImageView massstab_img;
	/**
	 * Created on the thread running onCreate, the main thread, so runnables posted from
	 * setMeterToFinish run there.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() entered...");

		setContentView(R.layout.map);
		
        mHandler = new Handler();
		list = new ArrayList<Integer>();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Each extra falls back to 0 or false when absent. Without any extras all flags keep
			// those field defaults.
			show_path = extras.containsKey("show_path") ?  extras.getInt("show_path") : 0;
			show_path_selector = extras.containsKey("show_path_selector") ? extras.getBoolean("show_path_selector") : false;
			show_layers = extras.containsKey("show_layers") ? extras.getBoolean("show_layers") : false;
		    show_locateme = extras.containsKey("show_locateme") ? extras.getBoolean("show_locateme") : false;
		    show_eventinfo = extras.containsKey("show_eventinfo") ? extras.getBoolean("show_eventinfo") : false;
		    String tmpList = extras.containsKey("show_list") ?  extras.getString("show_list") : null;
		    
            if (tmpList != null) {
                // Example: "12,7,12" gives [12, 7], with the repeated 12 skipped. Each entry goes
                // through Integer.valueOf, so entries must be plain integers.
                String[] startNos = tmpList.split(",");
                int length = startNos.length;
                for (int i=0; i<length; i++) {
                    if (!list.contains(Integer.valueOf(startNos[i]))) list.add(Integer.valueOf(startNos[i]));
                }
		    }

            String[] race = null;
            if (extras.containsKey("show_race")) {
                race = extras.getStringArray("show_race");
		    }
            // A race list, when given, replaces whatever show_list put in the list, because
            // setStartNosForRace clears it first.
            if(race != null) {
                setStartNosForRace(race);
            }
		}
		
		map = (TapControlledMapView) findViewById(R.id.mapview_fav_map);
		tracking_info = (TextView) findViewById(R.id.textView_fav_map_tracking_info);
		layers = (ImageButton) findViewById(R.id.imageButton_fav_map_layers);
		info = (ImageButton) findViewById(R.id.imageButton_fav_map_info);
		eventinfopopup = (FrameLayout) findViewById(R.id.frameLayout_fav_map_info);
		locateme = (CheckBox) findViewById(R.id.checkBox_fav_map_locateme);
		mapselector = (RadioGroup) findViewById(R.id.radioGroup_fav_map_mapselector);
		metersToFinish_container = (RelativeLayout) findViewById(R.id.linearLayout_fav_map_metersToFinish_container);
		metersToFinish_text = (TextView) findViewById(R.id.textView_fav_map_metersToFinish_text);
		massstab_img = (ImageView) findViewById(R.id.imageView_fav_map_massstab_img);
		massstab_text = (TextView) findViewById(R.id.textView_fav_map_massstab_text);
		
		// The overlay exists from here on but only follows the location once onResume or the
		// locate-me box enables it.
		myLocMapOverlay = new MyLocationOverlay(this, map);
		// When the first position fix arrives, the map is centred on it at zoom 19.
		myLocMapOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				map.getController().animateTo(myLocMapOverlay.getMyLocation());
				map.getController().setZoom(19);
			}
		});

		// Must run after the views above are found and myLocMapOverlay is created, since it uses
		// both.
		initializeUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkGPS(false, "Um Ihre Position auf der Karte zu sehen, wird GPS ben\u00f6tigt, m\u00f6chten Sie es aktivieren?");
		
		// Reapplies the hidden state of the selector on every resume.
		if (!show_path_selector) mapselector.setVisibility(View.GONE);
		// Pairs with stopUpdate in onPause, so rider positions update only while the activity is
		// in the foreground.
		if (driverMapOverlay != null) driverMapOverlay.startUpdate();
		if (locateme != null && locateme.isChecked()) myLocMapOverlay.enableMyLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (driverMapOverlay != null) driverMapOverlay.stopUpdate();
		// Location tracking is switched off on every pause, and on again on resume while locate-me
		// is checked.
		if (myLocMapOverlay != null) myLocMapOverlay.disableMyLocation();
	}

	/**
	 * Builds the overlays and listeners and runs once from onCreate. Overlays are drawn in list
	 * order, so rider pins from driverMapOverlay are drawn above the route lines and route pins.
	 */
	private void initializeUI() {
		if (map != null) {
			map.setBuiltInZoomControls(false);
			map.displayZoomControls(false);
			map.setClickable(true);
			map.getOverlays().add(myLocMapOverlay);
			map.setSatellite(false);

			pathMapOverlay = new PathMapOverlay(this, map);
			map.getOverlays().add(pathMapOverlay);
			pathExtraMapOverlay = new PathExtraMapOverlay(this, map);
			pathExtraMapOverlay.setShowClose(false);
			pathExtraMapOverlay.setShowDisclosure(false);
			pathExtraMapOverlay.setShowNavi(true);
			pathExtraMapOverlay.setSnapToCenter(true);
			map.getOverlays().add(pathExtraMapOverlay);

			scaleMapOverlay = new ScaleMapOverlay(this);
			scaleMapOverlay.setOnZoomLevelListener(new ScaleMapOverlay.ZoomLevelListener() {
				@Override
				public void onZoomLevelChanged(int scale, String unit) {
					if (massstab_img != null && massstab_text != null) {
						massstab_text.setText(String.format("%d %s", scale, unit));
					}
				}
			});
			map.getOverlays().add(scaleMapOverlay);
			
			// Gets show_path as the race and the shared list, plus this activity as the listener
			// for both callback interfaces.
			driverMapOverlay = new DriverMapOverlay(this, map, show_path, list, this, this);
			driverMapOverlay.setShowClose(true);
			driverMapOverlay.setShowDisclosure(false);
			driverMapOverlay.setShowNavi(false);
			driverMapOverlay.setShowTrack(true);
			driverMapOverlay.setSnapToCenter(true);
			map.getOverlays().add(driverMapOverlay);
			
			map.setOnSingleTapListener(new OnSingleTapListener() {
				@Override
				public boolean onSingleTap(MotionEvent e) {
					// A tap on the map closes any open rider balloon. Returning true consumes the
					// tap.
					driverMapOverlay.hideAllBalloons();
					return true;
				}
			});
			
			if (tracking_info != null) {
			    tracking_info.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Hiding the banner also ends tracking of the start number that
                        // onTrackClick put there.
                        tracking_info.setVisibility(View.GONE);
                        driverMapOverlay.resetTracking();
                    }
                });
			}
			
			// 999 stacks all four routes in the same overlay, each tagged with its own race
			// number. Any unlisted value loads no route.
			switch (show_path) {
            case 55:
                pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(this, "strecke1"), 55);
                break;
            case 100:
                pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(this, "strecke2"), 100);
                break;
            case 155:
                pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(this, "strecke3"), 155);
                break;
            case 210:
                pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(this, "strecke4"), 210);
                break;
            case 999:
                pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(this, "strecke1"), 55);
                pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(this, "strecke2"), 100);                
                pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(this, "strecke3"), 155);
                pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(this, "strecke4"), 210);
                break;
                default: break;
			}
		}

		if (layers != null) {
			if (show_layers) layers.setVisibility(View.VISIBLE);
				else layers.setVisibility(View.GONE);

			layers.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Item index 0 turns satellite off and 1 turns it on, so the order of these
					// labels must match the switch below.
					final CharSequence[] items = { "Karte", "Satellit" };

					AlertDialog.Builder builder = new AlertDialog.Builder(FavMapActivity.this);
					builder.setTitle("Kartenansicht");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								map.setSatellite(false);
								break;
							case 1:
								map.setSatellite(true);
								break;
							default: break;
							}
						}
					});
					builder.show();
				}
			});
		}
		
		if (locateme != null) {
			if (show_locateme) locateme.setVisibility(View.VISIBLE);
				else locateme.setVisibility(View.GONE);

		    locateme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Redraws so the location marker appears or disappears at once.
					if (isChecked) myLocMapOverlay.enableMyLocation();
						else myLocMapOverlay.disableMyLocation();
					map.invalidate();
				}
			});
		}
		
		// Runs before the selector's listener is set below, so this initial check does not refill
		// the list or reload the route. The finish distance box is shown only for 210. For 999 and
		// other values, both the radio group and the box stay as the layout sets them.
		switch (show_path) {
            case 55:
                mapselector.check(R.id.radio_fav_map_mapselector_55km);
                metersToFinish_container.setVisibility(View.GONE);                
                break;
            case 100:
                mapselector.check(R.id.radio_fav_map_mapselector_100km);
                metersToFinish_container.setVisibility(View.GONE);                
                break;
            case 155:
                mapselector.check(R.id.radio_fav_map_mapselector_155km);
                metersToFinish_container.setVisibility(View.GONE);                
                break;
            case 210:
                mapselector.check(R.id.radio_fav_map_mapselector_elite);
                metersToFinish_container.setVisibility(View.VISIBLE);                
                break;
            default: break;
		}
		if (mapselector != null) {
			if (show_path_selector) mapselector.setVisibility(View.VISIBLE);
				else mapselector.setVisibility(View.GONE);
			mapselector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Each choice refills the shared list with the favourites for that race label,
					// tells the overlay the race and list, and loads that route. The finish
					// distance is shown only for the elite race.
					switch (checkedId) {
					case R.id.radio_fav_map_mapselector_55km:
						setStartNosForRace(new String[] {"55km"});
						driverMapOverlay.setRace(55);
						driverMapOverlay.setStartNos(list);
						pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(FavMapActivity.this, "strecke1"), 55);
						metersToFinish_container.setVisibility(View.GONE);
						break;
					case R.id.radio_fav_map_mapselector_100km:
					    setStartNosForRace(new String[] {"100km"});
					    driverMapOverlay.setRace(100);
                        driverMapOverlay.setStartNos(list);
                        pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(FavMapActivity.this, "strecke2"), 100);
						metersToFinish_container.setVisibility(View.GONE);
						break;
					case R.id.radio_fav_map_mapselector_155km:
					    setStartNosForRace(new String[] {"155km"});
					    driverMapOverlay.setRace(155);
                        driverMapOverlay.setStartNos(list);
                        pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(FavMapActivity.this, "strecke3"), 155);
						metersToFinish_container.setVisibility(View.GONE);
						break;
					case R.id.radio_fav_map_mapselector_elite:
					    setStartNosForRace(new String[] {"Profirennen"});
					    driverMapOverlay.setRace(210);
                        driverMapOverlay.setStartNos(list);
                        pathMapOverlay.loadPath(KmlHelper.getLatestLocalFilePath(FavMapActivity.this, "strecke4"), 210);
						metersToFinish_container.setVisibility(View.VISIBLE);
						break;
					default: break;
					}
					// Restarts updates for the new selection. This also runs for an unknown id,
					// with the race and list unchanged.
					driverMapOverlay.startUpdate();
				}
			});
		}

		// The event info pins and the info button exist only when the show_eventinfo extra is
		// true; otherwise the button is hidden.
		if (show_eventinfo) {
		    eventinfoMapOverlay = new EventinfoMapOverlay(this, map);
		    eventinfoMapOverlay.setShowClose(true);
            eventinfoMapOverlay.setShowDisclosure(false);
            eventinfoMapOverlay.setShowNavi(true);
            eventinfoMapOverlay.setSnapToCenter(true);
            map.getOverlays().add(eventinfoMapOverlay);
			info.setVisibility(View.VISIBLE);

			info.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					eventinfopopup.setVisibility(View.VISIBLE);
					
					// the popup content is built only on the first click
					if (!eventinfopopupcreated) {
					    eventinfopopupcreated = true;
                        
					    LayoutInflater infalInflater = (LayoutInflater) FavMapActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(5, 5, 5, 5);
                        LinearLayout content = (LinearLayout) eventinfopopup.findViewById(R.id.linearLayout_fav_map_info_content);
                        
                        // Each pin of eventinfoMapOverlay becomes one row with its marker, title
                        // and snippet, in overlay order. The rows reflect the pins present at the
                        // first click and are not rebuilt later.
                        ArrayList<OverlayItem> overlays = eventinfoMapOverlay.getOverlays();
                        int count = overlays.size();
                        for (int i=0; i<count; i++) {
                            OverlayItem overlay = overlays.get(i);
                            
                            View view = infalInflater.inflate(R.layout.info_item, null);
                            ImageView image = (ImageView) view.findViewById(R.id.imageView_info_item_image);
                            Drawable drw = overlay.getMarker(-1);
                            image.setImageDrawable(drw);
                            TextView title = (TextView) view.findViewById(R.id.textView_info_item_title);
                            title.setText(overlay.getTitle());
                            TextView text = (TextView) view.findViewById(R.id.textView_info_item_text);
                            text.setText(overlay.getSnippet());
                            
                            content.addView(view, lp);
                            content.invalidate();

                        }                        
					}
				}
			});
			
			// Both close controls share one listener. They only hide the popup and keep its rows
			// for the next open.
			View.OnClickListener close = new View.OnClickListener() {
				public void onClick(View v) {
					eventinfopopup.setVisibility(View.GONE);
				}
			};
			Button btn = (Button) eventinfopopup.findViewById(R.id.button_fav_map_info_close);
			btn.setOnClickListener(close);
			
			ImageButton ibtn = (ImageButton) eventinfopopup.findViewById(R.id.imageButton_fav_map_info_close);
			ibtn.setOnClickListener(close);
		} else {
		    info.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the pin overlay made in initializeUI, with navigation and snap-to-centre on. It is
	 * null before initializeUI runs or when no map view was found.
	 */
	public PathExtraMapOverlay getPathExtraMapOverlay() {
		return pathExtraMapOverlay;
	}
	
    /**
     * Clears the shared list, then adds each distinct start number whose favourite's "strecke"
     * equals one of the given races. An empty array leaves the list empty. The list object itself
     * is kept because DriverMapOverlay holds it. Each cursor is closed once read.
     */
    private void setStartNosForRace(String[] race) {
        list.clear();
        for(String r : race) {
            Cursor cursor = getContentResolver().query(FavouriteItem.CONTENT_URI, new String[] { "startnummer" }, "strecke = ?", new String[] { r }, null);
            while(cursor.moveToNext()) {
                int startNo = cursor.getInt(0);
                // contains boxes startNo and compares by value, so a start number repeated across
                // rows or races is kept once.
                if (!list.contains(startNo)) list.add(Integer.valueOf(startNo));
            }
            cursor.close();
        }       
    }   

	@Override
	public void setMeterToFinish(int metertofinish) {
	    // Copied into a final local so the anonymous runnable can read it.
	    final int metertofinish_final = metertofinish;

        Runnable mUpdateResults = new Runnable() {
            public void run() {
                if (metersToFinish_text != null) {
                    // The text is updated only while the box is visible, which initializeUI and
                    // the race selector arrange only for the 210 race.
                    if (metersToFinish_container.getVisibility() == View.VISIBLE) {
                        // Values over 1000 are shown in whole km, rounded down. For example, 2500
                        // gives "Ziel in 2 km", 1000 gives "Ziel in 1000 m" and 800 gives "Ziel in
                        // 800 m".
                        metersToFinish_text.setText(String.format("Ziel in %d %s", metertofinish_final > 1000 ? metertofinish_final / 1000 : metertofinish_final, metertofinish_final > 1000 ? "km" : "m"));
                    }
                }
            }
        };
	    
        // postInvalidate and mHandler.post both hand the work to the main thread, so this method
        // may be called from another thread.
        map.postInvalidate();
        mHandler.post(mUpdateResults);
	}

    @Override
    public void onTrackClick(String startNo) {
        // An empty or null start number leaves the banner unchanged. Otherwise the banner shows
        // the number until it is tapped.
        if (tracking_info != null && !TextUtils.isEmpty(startNo)) { 
            tracking_info.setVisibility(View.VISIBLE);
            tracking_info.setText(startNo);
        }
    }	
}
