/*
 * A vertical menu view that turns a JSON array of entries into tappable rows, each opening a
 * submenu, a CMS web page, or one of the app's screens, depending on the entry's elements, uid and
 * appAction fields. initUI does the building and clears earlier rows, so calling it again rebuilds
 * the menu. Rows titled Rennen or GPS-Tracking get a status dot coloured from shared preferences
 * (start number, tracking flag) and from connectivity and GPS checks. mDotImageView is shared
 * between initUI and mHandlerTask. startRepeatingTask refreshes the dot at once and then every
 * INTERVAL through mTrackingHandler until stopRepeatingTask is called.
 */
package de.norratia.cyclassics.activities.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeIntents;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.activities.favoriten.FavoritenListActivity;
import de.norratia.cyclassics.activities.favoriten.SuchenActivity;
import de.norratia.cyclassics.activities.imagegallery.ImageGalleryActivity;
import de.norratia.cyclassics.activities.map.FavMapActivity;
import de.norratia.cyclassics.activities.news.NewsActivity;
import de.norratia.cyclassics.activities.tracking.TrackingActivationActivity;
import de.norratia.cyclassics.activities.tracking.TrackingActivity;
import de.norratia.cyclassics.activities.web.WebActivity;
import de.norratia.cyclassics.config.Config;
import de.norratia.cyclassics.utils.ConnectionUtil;
import de.norratia.cyclassics.utils.CyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyclassicsMenu extends LinearLayout {

	private static final String TAG = CyclassicsMenu.class.getSimpleName();

	/**
	 * Action names are compared with equalsIgnoreCase against an entry's appAction in the click
	 * listener, so each value must match the menu JSON character for character apart from case.
	 */
	private static final String APP_ACTION_SOW_NEWS = "appActionSowNews";

	private static final String APP_ACTION_EVENTKARTE = "appActionEventkarte";

	private static final String APP_ACTION_APPEMPFEHLEN = "appActionAppEmpfehlen";

	private static final String APP_ACTION_SHOWALERT = "appActionShowAlert";

	/**
	 * Entries with this action are never rendered: initUI skips them and also uses this value to
	 * decide which shown row counts as last.
	 */
	private static final String APP_ACTION_SHOWMEINERGEBNIS = "appActionShowMeinErgebniss";

	private static final String APP_ACTION_SHOWERGEBNISSE = "appActionShowErgebnisse";

	private static final String APP_ACTION_YOUTUBECHANNEL = "appActionYoutubeChannel";

	private static final String APP_ACTION_SHOWIMAGEGALLERY = "appActionShowImageGallery";

	private static final String APP_ACTION_FAVORITES = "appActionFavoriten";

	private static final String APP_ACTION_SHOW_STRECKEN = "appActionShowStrecken";
	private static final String APP_ACTION_SHOW_PROFI_STRECKE = "appActionShowProfiStrecke";

	private static final String APP_ACTION_TRACKING_SETTINGS = "appActionTrackingSettings";

	/**
	 * Passed to the YouTube app as the playlist to open when the YouTube channel entry is tapped.
	 */
	private static final String YOUTUBE_PLAYLIST_ID = "PLcpTobcl3Bn1Cmq_02tOpwiS_7fqzmr5V";

	/**
	 * A market: URI for the YouTube app's store listing, opened by the install button when no
	 * installed app can open the playlist.
	 */
	private static final String YOUTUBE_PLAY_STORE_URL = "market://details?id=com.google.android.youtube";
	
	private LinearLayout mViewById;

	/**
	 * Only the XML-inflation constructor is provided; every child row is added later by initUI.
	 */
	public CyclassicsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A null array returns at once and leaves the current rows untouched. Otherwise one row is
	 * appended per shown entry in array order, so the JSON order is the on-screen order.
	 */
	public void initUI(final JSONArray myJSONArray) {
		if (myJSONArray == null) {
			return;
		}
		// Clearing first keeps getChildCount() at zero for the first shown entry, which the
		// first-row test below relies on.
		if (getChildCount() > 0) {
			removeAllViews();
		}
		// A JSONException anywhere in the loop ends it: rows appended before the failing entry
		// stay on screen and the remaining entries are not built.
		try {
			int count = myJSONArray.length();
			for (int i = 0; i < count; i++) {
				// first and last refer to the rows shown: an entry skipped below is neither, and a
				// row followed only by a skipped last entry is the last. They pick the rounded
				// background variants both here and in the touch listener.
				boolean first = (getChildCount() == 0);
				// Example: with five entries whose last has appAction appActionShowMeinErgebniss,
				// index 3 is last because index 4 will be skipped; if the last entry has any other
				// action, only index 4 is last.
				boolean last = (i >= count - 1) || (i == count - 2 && APP_ACTION_SHOWMEINERGEBNIS
						.equals(myJSONArray.getJSONObject(count - 1).optString("appAction")));

				final JSONObject element = myJSONArray.getJSONObject(i);
				// isNull is true both for a missing key and for JSON null, so either case becomes
				// an empty string and the equals check below cannot throw.
				final String myAppAction = element.isNull("appAction") ? ""
						: element.getString("appAction");
				if(myAppAction.equals(APP_ACTION_SHOWMEINERGEBNIS))
					continue;
				final LinearLayout.LayoutParams tv_params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				tv_params.gravity = Gravity.CENTER_VERTICAL
						| Gravity.LEFT;
				tv_params.leftMargin = dp2px(10);
				tv_params.topMargin = dp2px(10);
				tv_params.bottomMargin = dp2px(10);
				tv_params.weight = 1;
				// Inflated without a parent, so the layout root's own params are dropped and
				// container_params are set explicitly; the layout must contain tv_indicator and
				// iv_dot, which are looked up below.
				final LinearLayout container = (LinearLayout) LayoutInflater
						.from(getContext()).inflate(R.layout.text_indicator,
								null);

				LinearLayout.LayoutParams container_params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Weight 1 lets the text container take the row's free width, pushing the arrow to
				// the right edge.
				container_params.weight = 1;
				container.setLayoutParams(container_params);

				final TextView tv = (TextView) container
						.findViewById(R.id.tv_indicator);
				tv.setText((element.isNull("title") ? ""
						: element.getString("title")));
				tv.setTypeface(null, Typeface.BOLD);

				/* ImageView */
				LinearLayout.LayoutParams iv_params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Weight 0 keeps the arrow at its natural size after the weighted container.
				iv_params.weight = 0;
				iv_params.leftMargin = dp2px(10);
				iv_params.rightMargin = dp2px(10);
				iv_params.topMargin = dp2px(10);
				iv_params.bottomMargin = dp2px(10);
				iv_params.gravity = Gravity.CENTER_VERTICAL
						| Gravity.RIGHT;
				final ImageView iv = new ImageView(getContext());
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.arrow_blue_right));
				iv.setLayoutParams(iv_params);

				/* LinearLayout */
				LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				ll_params.leftMargin = dp2px(10);
				ll_params.rightMargin = dp2px(10);
				final LinearLayout ll = new LinearLayout(getContext());
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setLayoutParams(ll_params);
				// One of four backgrounds is chosen from first and last; e.g. a menu with a single
				// shown row gets bg_white, and one with three shown rows gets first, middle and
				// last in turn.
				ll.setBackgroundResource(first && last ? R.drawable.bg_white
						: (first ? R.drawable.bg_first_white
								: (last ? R.drawable.bg_last_white
										: R.drawable.bg_middle_white)));
				ll.addView(container);

				String tmpTitle = !element.isNull("title") ? element
						.getString("title") : null;

				// Exact, case-sensitive title match decides which rows carry the tracking dot. If
				// both titles appear, mDotImageView ends up on the later row's dot, and only that
				// dot is updated by mHandlerTask.
				if ("Rennen".equals(tmpTitle) || "GPS-Tracking".equals(tmpTitle)) {
					mDotImageView = (ImageView) container.findViewById(R.id.iv_dot);
					mDotImageView.setVisibility(ImageView.VISIBLE);

                    // MODE_MULTI_PROCESS makes the framework reload the preferences file, so
                    // tracking state written from another process is read fresh.
                    SharedPreferences pref = getContext().getSharedPreferences("Cyclassics2012_PREF", Context.MODE_MULTI_PROCESS);
					String start_no = pref.getString("TRACKING_START_NO",null);

					boolean tracking_is_tracking = pref.getBoolean("TRACKING_IS_TRACKING",false);

					Log.d(TAG, "listening for indicator changes: tracking="+tracking_is_tracking+" inet="+
														ConnectionUtil.isOnline(getContext()
														.getApplicationContext())+" GPS="+
														ConnectionUtil.isGPSavailable(getContext()
														.getApplicationContext()));

					// The colour rules are the same as in mHandlerTask: no start number gives
					// gray; online, GPS available and the tracking flag set gives green; any other
					// case gives red.
					if (TextUtils.isEmpty(start_no)) {
						if (mDotImageView != null)
							mDotImageView.setImageResource(R.drawable.dot_gray);
					} else {
						if (ConnectionUtil
							.isOnline(getContext().getApplicationContext())
							&& ConnectionUtil
									.isGPSavailable(getContext().getApplicationContext())
							&& tracking_is_tracking) {
							if (mDotImageView != null)
								{
									// The tag records the last colour so mHandlerTask can tell a
									// change from green apart from a dot that was already red.
									mDotImageView.setTag("green");
									mDotImageView.setImageResource(R.drawable.dot_green);
								}
						} else {
							// While tracking is on but the connection or GPS is missing, this hint
							// is shown each time initUI runs; with tracking off the dot just turns
							// red without a dialog.
							if (tracking_is_tracking &&
									(!ConnectionUtil
									.isOnline(getContext().getApplicationContext()) ||
									!ConnectionUtil
									.isGPSavailable(getContext().getApplicationContext()))) {

								   	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								   	builder.setTitle("Hinweis!");

									StringBuilder msg = new StringBuilder();

									// The newline is added only when both checks fail, so the
									// message has one line per missing service; e.g. offline with
									// GPS on gives only the internet sentence.
									if(!ConnectionUtil.isOnline(getContext().getApplicationContext())) {
										msg.append("Bitte stelle eine Verbindung mit dem Internet her");
										if(!ConnectionUtil.isGPSavailable(getContext().getApplicationContext()))
									   		msg.append("\n"); 	
									}

									if(!ConnectionUtil.isGPSavailable(getContext().getApplicationContext()))
								   		msg.append("Bitte aktiviere den Standort-Dienst in deinen Einstellungen.");

									builder.setMessage(msg.toString());

									builder.setNeutralButton("OK",  new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}});
									
									//Create the dialog
									builder.show();
							}
							if (mDotImageView != null)
							{
								mDotImageView.setTag("red");
								mDotImageView.setImageResource(R.drawable.dot_red);
							}
						}
					}
					mDotImageView.setVisibility(ImageView.VISIBLE);
				}
				// Added after the container so the arrow sits at the right end of the horizontal
				// row.
				ll.addView(iv);

				// Resolution order: a non-null elements array opens a submenu whatever the
				// appAction; otherwise an empty appAction with a uid opens the CMS page; otherwise
				// a non-empty appAction is dispatched. An entry with none of these does nothing.
				ll.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
                            // Same preferences file read with MODE_PRIVATE; debugMode here and
                            // TRACKING_START_NO in the tracking branch both come from this
                            // instance, read at click time.
                            SharedPreferences pref = getContext().getSharedPreferences("Cyclassics2012_PREF", Context.MODE_PRIVATE);
                            boolean debugMode = pref.getBoolean("debugMode", false);
							String title = !element.isNull("title") ? element
									.getString("title") : null;
							String appAction = !element.isNull("appAction") ? element
									.getString("appAction") : null;
							String uid = !element.isNull("uid") ? element
									.getString("uid") : null;
							JSONArray elements = !element.isNull("elements") ? element
									.getJSONArray("elements") : null;
							CyLog.i("MenuBuilder",
									String.format(
											"title: %s - appAction %s - uid: %s",
											title, appAction, uid));
							// The submenu receives the nested array as a JSON string under
							// MENU_JSON and the entry's title under MENU_TITLE.
							if (elements != null) {
								CyLog.i("MenuBuilder", "lade Untermen\u00fc");
								Intent intent = new Intent(
										getContext().getApplicationContext(),
										MenuBuilderActivity.class);
								intent.putExtra("MENU_TITLE", title);
								intent.putExtra("MENU_JSON", elements.toString());
								getContext().startActivity(intent);
							} else if (TextUtils.isEmpty(appAction)
									&& !TextUtils.isEmpty(uid)) {
								CyLog.i(
										"MenuBuilder",
										"lade Webseite: "
												+ String.format(
														"http://race-portal.example/cms/index.php?withhtml=1&id=%s",
														uid));
								Intent intent = new Intent(getContext()
										.getApplicationContext(),
										WebActivity.class);
								intent.putExtra("title", title);
								// The uid is inserted verbatim as the id query parameter; e.g. uid
								// 42 gives a URL ending in id=42.
								intent.putExtra("url", String.format(
										"http://race-portal.example/cms/index.php?withhtml=1&id=%s",
										uid));
								getContext().startActivity(intent);
							} else if (!TextUtils.isEmpty(appAction)) {
								CyLog.i("MenuBuilder", "lade appAction: "
										+ appAction);
								// In debug mode, alert entries titled Meine Favoriten or
								// GPS-Tracking have appAction rewritten. Because the checks that
								// follow are separate if statements, not an else chain, the
								// rewritten value then reaches the favourites or tracking branch
								// further down. Without debug mode, appActionAlertText is shown
								// instead.
								if (appAction
										.equalsIgnoreCase(APP_ACTION_SHOWALERT)) {
                                    if(debugMode) {
                                        if("Meine Favoriten".equals(title)) {
                                            appAction = APP_ACTION_FAVORITES;
                                        }else if("GPS-Tracking".equals(title)) {
                                            appAction = APP_ACTION_TRACKING_SETTINGS;
                                        }
                                    } else {
                                        String s = !element
                                                .isNull("appActionAlertText") ? element
                                                .getString("appActionAlertText") : null;

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle("Hinweis!");

                                        // A missing appActionAlertText leaves s null, giving a
                                        // dialog with only the title and the OK button.
                                        builder.setMessage(s);

                                        builder.setNeutralButton("OK",  new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }});
                                        builder.show();
                                    }
								}
								// This is a separate if, not an else-if: every action is tested
								// against news and then against the else-if chain that starts with
								// the event map.
								if (appAction
										.equalsIgnoreCase(APP_ACTION_SOW_NEWS)) {
									Intent news = new Intent(getContext()
											.getApplicationContext(),
											NewsActivity.class);
									getContext().startActivity(news);

								}
								if (appAction
										.equalsIgnoreCase(APP_ACTION_EVENTKARTE)) {
									Intent eventkarte = new Intent(getContext()
											.getApplicationContext(),
											FavMapActivity.class);
									// The event map opens with the event info, layers and
									// locate-me flags and no show_path, unlike the two route
									// entries below.
									eventkarte.putExtra("show_eventinfo", true);
									eventkarte.putExtra("show_layers", true);
									eventkarte.putExtra("show_locateme", true);
									getContext().startActivity(eventkarte);
								} else if (appAction
										.equalsIgnoreCase(APP_ACTION_APPEMPFEHLEN)) {
									// An ACTION_SEND of text/plain is wrapped in a chooser so the
									// user picks the sending app; the subject and body come from
									// string resources, and the recipient array holds one empty
									// string.
									final Intent emailIntent = new Intent(
											android.content.Intent.ACTION_SEND);
									emailIntent.setType("text/plain");

									emailIntent.putExtra(
											android.content.Intent.EXTRA_EMAIL,

											new String[] { "" });
									emailIntent
											.putExtra(Intent.EXTRA_SUBJECT,
													getResources()
															.getString(
																	R.string.app_empfehlen_subject));
									emailIntent
											.putExtra(
													Intent.EXTRA_TEXT,
													getResources()
															.getString(
																	R.string.app_empfehlen_text));
									getContext()
											.startActivity(
													Intent.createChooser(
															emailIntent, null));

								} else if (appAction
										.equalsIgnoreCase(APP_ACTION_SHOWERGEBNISSE)) {
									Intent ergebnisse = new Intent(getContext()
											.getApplicationContext(),
											SuchenActivity.class);
									ergebnisse.putExtra("sortOrder",
											"place_asc");
									ergebnisse.putExtra("ergebnisse", true);
									// The results search always requests the results of Config.YEAR.
									ergebnisse.putExtra("year", Config.YEAR);
									getContext().startActivity(ergebnisse);

								} else if (appAction
										.equalsIgnoreCase(APP_ACTION_SHOWIMAGEGALLERY)) {

									final Intent intent = new Intent(
											getContext()
													.getApplicationContext(),
											ImageGalleryActivity.class);
									intent.putExtra("title", title);
									// The image list is forwarded as a JSON string, or as a null
									// extra when the entry has no appActionImages.
									intent.putExtra("images", !element
											.isNull("appActionImages") ? element
											.getJSONArray("appActionImages")
											.toString() : null);
									getContext().startActivity(intent);
								} else if (appAction
										.equalsIgnoreCase(APP_ACTION_YOUTUBECHANNEL)) {
									// When no installed app can handle the playlist intent, a
									// dialog offers to open the Play Store listing instead of
									// failing the start.
									if (YouTubeIntents
											.canResolveOpenPlaylistIntent(getContext()
													.getApplicationContext())) {
										Intent intent = YouTubeIntents
												.createOpenPlaylistIntent(
														getContext()
																.getApplicationContext(),
														YOUTUBE_PLAYLIST_ID);
										getContext().startActivity(intent);
									} else {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												getContext());
										builder.setTitle(getResources()
												.getString(
														R.string.no_youtube_title));
										builder.setMessage(getResources()
												.getString(
														R.string.no_youtube_msg));
										builder.setNegativeButton(
												"Abbrechen",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
													}
												});
										builder.setPositiveButton(
												"Jetzt installieren",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														Intent intent = new Intent(
																Intent.ACTION_VIEW);
														intent.setData(Uri
																.parse(YOUTUBE_PLAY_STORE_URL));
														getContext().startActivity(intent);
													}
												});
										// Create the dialog
										builder.show();
									}
								}
								else if (appAction
										.equalsIgnoreCase(APP_ACTION_TRACKING_SETTINGS)) {

									Intent intent = null;
								    // With no stored start number TrackingActivity opens,
								    // otherwise TrackingActivationActivity, so the choice follows
								    // the value stored at the moment of the tap.
								    if(TextUtils.isEmpty(pref.getString("TRACKING_START_NO",null)))
									intent = new Intent(
					                    getContext().getApplicationContext(),TrackingActivity.class);
			                        else
                                    intent = new Intent(
                                        getContext().getApplicationContext(),TrackingActivationActivity.class);	

									if (intent != null)
										getContext().startActivity(intent);
								} else if (appAction
										.equalsIgnoreCase(APP_ACTION_FAVORITES)) {
									// Started with the view's own context, unlike the other
									// screens, which use the application context when building
									// their intent.
									final Intent intent = new Intent(
											getContext(), FavoritenListActivity.class);
									intent.putExtra("showFav", true);
									intent.putExtra("showMap", true);
					
									getContext().startActivity(intent);
								}else if (appAction
										.equalsIgnoreCase(APP_ACTION_SHOW_STRECKEN)) {
									Intent eventkarte = new Intent(getContext()
											.getApplicationContext(),
											FavMapActivity.class);
									// The two route entries differ only in the show_path value
									// (100 or 210) and the show_race label they pass to
									// FavMapActivity.
									eventkarte.putExtra("show_path", 100);
									eventkarte.putExtra("show_path_selector", true);
									eventkarte.putExtra("show_layers", true);
									eventkarte.putExtra("show_locateme", true);
									eventkarte.putExtra("show_race", new String[]{"100km"});
									getContext().startActivity(eventkarte);
								}else if (appAction
										.equalsIgnoreCase(APP_ACTION_SHOW_PROFI_STRECKE)) {
									Intent eventkarte = new Intent(getContext()
											.getApplicationContext(),
											FavMapActivity.class);
									eventkarte.putExtra("show_path", 210);
									eventkarte.putExtra("show_path_selector", true);
									eventkarte.putExtra("show_layers", true);
									eventkarte.putExtra("show_locateme", true);
									eventkarte.putExtra("show_race", new String[]{"Profirennen"});
									getContext().startActivity(eventkarte);
								}
							}

						} catch (JSONException e) {

						}
					}
				});

				// Gives the row the blue pressed look on down and restores the white look on up or
				// cancel. Returning false leaves the event unconsumed, so the click listener still
				// fires.
				ll.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Masking removes the pointer-index bits, so events are matched on their
						// action type alone.
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:

							// Uses the same first/last choice as the initial background, so the
							// rounded shape is kept while pressed.
							v.setBackgroundDrawable(getResources()
									.getDrawable(
											first && last ? R.drawable.bg_blue
													: (first ? R.drawable.bg_first_blue
															: (last ? R.drawable.bg_last_blue
																	: R.drawable.bg_middle_blue))));
							tv.setTextColor(getResources().getColor(
									R.color.text_white));
							iv.setImageDrawable(getResources().getDrawable(
									R.drawable.arrow_white_right));
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							v.setBackgroundDrawable(getResources()
									.getDrawable(
											first && last ? R.drawable.bg_white
													: (first ? R.drawable.bg_first_white
															: (last ? R.drawable.bg_last_white
																	: R.drawable.bg_middle_white))));
							tv.setTextColor(getResources().getColor(
									R.color.text_blue));
							iv.setImageDrawable(getResources().getDrawable(
									R.drawable.arrow_blue_right));
							break;
						default:
							break;
						}
						return false;
					}
				});
				addView(ll);
			}
		} catch (JSONException e) {

		}
	}

	/**
	 * Scales by display density and adds 0.5 before truncating, so the result rounds to the
	 * nearest pixel; e.g. 10 dp at density 1.75 is 17.5 + 0.5 = 18 px, and at 1.5 it is 15.5,
	 * truncated to 15.
	 */
	public int dp2px(int dp) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return (int) (dp * dm.density + 0.5f);
	}

	/**
	 * Points to the dot of the most recent Rennen or GPS-Tracking row built by initUI; it stays
	 * null until such a row exists, so every use in mHandlerTask checks for null.
	 */
	private ImageView mDotImageView;

	/**
	 * Created when the view is constructed, so its posts run on the Looper of the constructing
	 * thread, where the task touches the dot and shows dialogs.
	 */
	Handler mTrackingHandler = new Handler();

	private static final int INTERVAL = 10 * 1000; // 10 seconds
	
	/**
	 * Runnable that executes repeatly and shows current tracking status
	 */
	Runnable mHandlerTask = new Runnable() {
	  @Override 
	  public void run() {

            // Each run re-reads the tracking flag and start number and applies the same gray,
            // green and red rules as initUI.
            SharedPreferences pref = getContext().getSharedPreferences("Cyclassics2012_PREF", Context.MODE_MULTI_PROCESS);
	  	    boolean tracking_is_tracking = pref.getBoolean("TRACKING_IS_TRACKING",false);
	        String start_no = pref.getString("TRACKING_START_NO",null);
			Log.d(TAG, "listening for indicator changes: tracking="+tracking_is_tracking+" inet="+
													ConnectionUtil.isOnline(getContext()
													.getApplicationContext())+" GPS="+
													ConnectionUtil.isGPSavailable(getContext()
													.getApplicationContext()));

			if (start_no == null || start_no.length() == 0)
				{
					if (mDotImageView != null)
						mDotImageView.setImageResource(R.drawable.dot_gray);
				}
			else
			if (ConnectionUtil
				.isOnline(getContext().getApplicationContext())
				&& ConnectionUtil
					.isGPSavailable(getContext().getApplicationContext())
				&& tracking_is_tracking)
			{
				if (mDotImageView != null)
				{
					mDotImageView.setTag("green");
					mDotImageView.setImageResource(R.drawable.dot_green);
				}
			}
			else
			{
				// The hint dialog appears only on a change from green, judged by the tag. A dot
				// that is already red stays silent, so a lasting outage brings one dialog rather
				// than one each interval.
				if (mDotImageView != null && mDotImageView.getTag() != null && mDotImageView.getTag().toString().equals("green"))
				{
                    if (tracking_is_tracking &&
								(!ConnectionUtil.isOnline(getContext().getApplicationContext()) ||
								!ConnectionUtil.isGPSavailable(getContext().getApplicationContext())))
					{
						   	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						   	builder.setTitle("Hinweis!");

							StringBuilder msg = new StringBuilder();
							if(!ConnectionUtil.isOnline(getContext().getApplicationContext())) {
								msg.append("Bitte stelle eine Verbindung mit dem Internet her");
								if(!ConnectionUtil.isGPSavailable(getContext().getApplicationContext()))
							   		msg.append("\n");
							}
							if(!ConnectionUtil.isGPSavailable(getContext().getApplicationContext()))
						   		msg.append("Bitte aktiviere den Standort-Dienst in deinen Einstellungen.");

							builder.setMessage(msg.toString());

							builder.setNeutralButton("OK",  new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
								if (mDotImageView != null)
								{
									mDotImageView.setTag("red");
									mDotImageView.setImageResource(R.drawable.dot_red);
								}
								dialog.cancel();
							}});
							
							//Create the dialog
							builder.show();
					}
				}
				// Set red at once, before the dialog is dismissed; the OK handler sets the same
				// value again.
				if (mDotImageView != null)
				{
					mDotImageView.setTag("red");
					mDotImageView.setImageResource(R.drawable.dot_red);
				}
			}
			// Reposting at the end keeps the task running every INTERVAL milliseconds until
			// stopRepeatingTask removes the pending post; each run schedules exactly one next run.
			mTrackingHandler.postDelayed(mHandlerTask, INTERVAL);
	      
	  }
	};

	/**
	 * The first check runs synchronously on the calling thread and then schedules the next one
	 * through mTrackingHandler; each call starts its own chain of posts.
	 */
	void startRepeatingTask()
	{
	    mHandlerTask.run(); 
	}

	/**
	 * removeCallbacks drops every pending post of mHandlerTask, so a single call stops all chains
	 * started by startRepeatingTask.
	 */
	void stopRepeatingTask()
	{
	    mTrackingHandler.removeCallbacks(mHandlerTask);
	}

}
