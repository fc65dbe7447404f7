package de.norratia.cyclassics.activities.favoriten;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ExpandableListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.activities.map.FavMapActivity;
import de.norratia.cyclassics.config.Config;
import de.norratia.cyclassics.model.db.FavouriteItem;

import java.lang.ref.WeakReference;

/**
 * Activity fuer die Anzeige der Gruppen-Infobloecke innerhalb des Fragments.
 * 
 */
public class FavoritenListActivity extends ActionBarActivity {

	/* KONSTANTEN */
	/** @var String - Debugging-Tag */
	public static final String TAG = FavoritenListActivity.class.getSimpleName();

	/** @var String - Suchbegriff fuer Gruppenbezeichnung */
	private static final String ALLE_FAVORITEN_ALLE_STRECKEN = "Alle Favoriten alle Strecken";

	/* MEMBER */
	private boolean showFav, showMap; // onResume-Schalter

	/**
	 * Einstiegspunkt Activity Lifecycle.
	 * 
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() entered...");

		// UI
		setTitle(getResources().getString(R.string.favourite_list_title));
		// Only the title is shown in the action bar, without the app icon.
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// FavouriteListFragment erzeugen (bzw. holen)
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			FavouriteListFragment list = new FavouriteListFragment();
			// Extras an Fragment weiterdelegieren
			list.setArguments(this.getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			showFav = bundle.getBoolean("showFav", false);
			showMap = bundle.getBoolean("showMap", false);
		}
	}

	/**
	 * Analytics start logger.
	 * 
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking starts and stops with the visible lifecycle, which pairs this call
		// with the one in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	/**
	 * Analytics stop logger.
	 * 
	 */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.favoriten, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_addFavourite:

			// Pruefung ob max. Anzahl an Favoriten erreicht ist
			Cursor cursor = managedQuery(FavouriteItem.CONTENT_URI, new String[] { "_id" }, null, null, null);
			// The limit is 20 favourites. Only "_id" is queried because only the row count
			// matters. At 20 or more the dialog is shown and search is not opened.
			if (cursor != null && cursor.getCount() >= 20) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(FavoritenListActivity.this);
				dialog.setIcon(R.drawable.alert_no_inet);
				dialog.setTitle(getResources().getString(R.string.favourite_list_full_title));
				dialog.setMessage(getResources().getString(R.string.favourite_list_full_msg));

				dialog.setNeutralButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				dialog.show();
			} else {
				Intent suchen = new Intent(getApplicationContext(), SuchenActivity.class);
				suchen.putExtra("showFav", showFav);
				suchen.putExtra("showMap", showMap);

				// Rueckgabe-Parameter definieren
				suchen.putExtra("year", Config.YEAR);
				suchen.putExtra("ergebnisse", false);
				
				startActivity(suchen);
			}
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Favoritenliste zur Anzeige von Gruppen-Infobloecken realisieren. Die
	 * Vorgehensweise erfolgt hierbei ueber einen {@link SparseArray} mit der
	 * Strecken-ID als Index.<br>
	 * Zum Erstellen des Fragments wird das
	 * {@link ExpandableListFragment#ExpandableListFragment} ueber
	 * {@link ExpandableListFragment#setListAdapter} mit dem
	 * {@link CursorLoader} verknuepft.<br>
	 * Innerhalb des {@link FavouriteListAdapter}s wird das Strecken-Layout
	 * (Gruppen-Ansicht) und die Favoriten (Kind-Ansicht) je Strecke
	 * beruecksichtigt.
	 * 
	 */
	public static class FavouriteListFragment extends ExpandableListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

		private static final String[] PROJECTION_GROUP = { "_id", "strecke" };
		private static final String[] PROJECTION_CHILD = { "_id", "name", "vorname", "race_id", "mika_id" };

		private FavouriteListAdapter adapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			adapter = new FavouriteListAdapter(this);
			Bundle bundle = getArguments();
			if (bundle != null) {
				adapter.showFav = bundle.getBoolean("showFav", false);
				adapter.showMap = bundle.getBoolean("showMap", false);
			}
			setListAdapter(adapter);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			setEmptyText(getResources().getString(R.string.favourite_no_entries));
			// This shows the progress state until the first group cursor arrives in
			// onLoadFinished.
			setListShown(false);

			// Ausblenden des Gruppen-Indicators (+/-) in der Gruppen-Ansicht
			getListView().setGroupIndicator(null);
		}

		@Override
		public void onResume() {
			super.onResume();
			// start loading DATA
			Loader<Cursor> loader = getLoaderManager().getLoader(-1);
			// check if loader is valid
			if (loader != null && !loader.isReset())
				getLoaderManager().restartLoader(-1, null, FavoritenListActivity.FavouriteListFragment.this);
			else
				getLoaderManager().initLoader(-1, null, FavoritenListActivity.FavouriteListFragment.this);
		}

		@Override
		public void onPause() {
			super.onPause();
			// Only the group loader (-1) is stopped here. The child loaders keep their own state.
			getLoaderManager().getLoader(-1).stopLoading();
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader;
			// pruefen ob ID fuer Child-Ansicht verwendet wird
			if (id != -1) {
				// aus Group-Map den Streckennamen ermitteln
				SparseArray<String> groupMap = adapter.getGroupMapName();
				String strecke = groupMap.get(id);
				// Favoriten der ermittelten Strecke (bzw. ohne Strecke) laden
				loader = new CursorLoader(getActivity(), FavouriteItem.CONTENT_URI, PROJECTION_CHILD, strecke != null ? "strecke = ?" : "strecke IS NULL", strecke != null ? new String[] { strecke } : null, "name ASC, vorname ASC, startnummer ASC");
			}
			else {
				// Groups come from the "/races" sub-URI, ordered by race_id. Columns are 0 = "_id"
				// and 1 = "strecke".
				loader = new CursorLoader(getActivity(), Uri.parse(FavouriteItem.CONTENT_URI + "/races"), PROJECTION_GROUP, null, null, "race_id ASC");
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			int id = loader.getId();
			// pruefen ob ID fuer Child-Ansicht verwendet wird
			if (id != -1) {
				if (!data.isClosed()) {
					// aus Group-Map den korrekten Index ermitteln
					SparseIntArray groupMap = adapter.getGroupMapID();
					// SparseIntArray.get returns 0 for an unknown id, so an unmapped id places the
					// children at group position 0.
					int groupPos = groupMap.get(id);
					// Any NullPointerException from setChildrenCursor is swallowed, so that child
					// result is dropped and the group keeps its previous children.
					try {
						// hier wird der Wert fuer die Group-Position benoetigt (nicht die ID)
						adapter.setChildrenCursor(groupPos, data);
					} catch (NullPointerException e) {
						// intentionally left blank
					}
				}
			}
			else {
				adapter.setGroupCursor(data);

				// Only the group load changes list visibility. It animates when the fragment is
				// resumed and switches without animation otherwise.
				if (!isDetached()) {
					if (isResumed())
						setListShown(true);
					else
						setListShownNoAnimation(true);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			int id = loader.getId();
			// pruefen ob ID fuer Child-Ansicht verwendet wird
			if (id != -1) {
				try {
					// hier wird der Wert fuer die Group-Position benoetigt (nicht die ID)
					adapter.setChildrenCursor(adapter.getGroupMapID().get(id), null);
				} catch (NullPointerException e) {
					// intentionally left blank
				}
			}
			else {
				adapter.setGroupCursor(null);
			}
		}
	}

	/**
	 * Adapter fuer die Anzeige der Favoritenliste mit Gruppen-Infoblocks.<br>
	 * Als Indikator fuer Gruppen wird die Strecken-ID verwendet, welche auch
	 * als Index im {@link SparseArray} verwendet wird.<br>
	 * Da hier die Gruppen-Infoblocks sich als Spaltennamen innerhalb der
	 * Datenbank befinden, werden speziell die unterschiedlichen Layouts direkt
	 * im {@link ResourceCursorTreeAdapter} behandelt.
	 * 
	 */
	public static class FavouriteListAdapter extends ResourceCursorTreeAdapter {
		/* MEMBERS */
		public boolean showFav, showMap; // onResume-Schalter

		/* DEKLARATIONEN */
		private final WeakReference<FavouriteListFragment> ref;
		private final SparseIntArray groupMapID;
		private final SparseArray<String> groupMapName;
		private final int group_layout, child_layout;

		/* KONSTRUKTOREN */
		public FavouriteListAdapter(FavouriteListFragment fragment) {
			// Layout id 0 is passed because newGroupView and newChildView inflate group_layout and
			// child_layout themselves.
			super(fragment.getActivity(), null, 0, 0 /* (init ueber newGroupView und newChildView) */);
			// Held weakly so the adapter does not keep the fragment alive. Every ref.get() call
			// assumes the fragment still exists.
			ref = new WeakReference<FavouriteListFragment>(fragment);
			// Group-ID und Group-Position zuweisen (fuer Child-Anzeige)
			groupMapID = new SparseIntArray();
			// (fuer Benennung der Gruppen-Ueberschriften)
			groupMapName = new SparseArray<String>();

			/* Layout zur Anzeige der Gruppen- und Kind-Elemente (XML) */
			group_layout = R.layout.favourite_table_group_item;
			child_layout = R.layout.favourite_table_child_item;
		}

		/* METHODEN FUER GETTER UND SETTER */
		public SparseIntArray getGroupMapID() {
			return groupMapID;
		}

		public SparseArray<String> getGroupMapName() {
			return groupMapName;
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Group-Position innerhalb der Ansicht (!= Datenbank)
			int groupPos = groupCursor.getPosition();
			// Group-Spaltenindizes
			int groupIdColumnIndex = 0;
			// Group-IDs
			int groupId = groupCursor.getInt(groupIdColumnIndex);
			String groupName = groupCursor.getString(1);
			// map each group id to the group position and store the group position according to the group's id.
			groupMapID.put(groupId, groupPos);
			// map each group id to the group name and store the group name according to the group's id.
			groupMapName.put(groupId, groupName);
			// pruefen ob Loader mit Group-ID bereits initialisiert wurde
			Loader<Cursor> loader = ref.get().getLoaderManager().getLoader(groupId);
			// Loader neu starten, falls gueltig, sonst initialisieren; Kinder kommen asynchron
			if (loader != null && !loader.isReset()) {
				ref.get().getLoaderManager().restartLoader(groupId, null, ref.get());
			} else {
				ref.get().getLoaderManager().initLoader(groupId, null, ref.get());
			}

			// Children are not returned here. Null leaves the group empty until the child loader
			// for this group id finishes and onLoadFinished hands its cursor to setChildrenCursor
			// at the stored position.
			return null;
		}

		@Override
		public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(group_layout, parent, false);

			// speichern der Referenzen zur Titelzeile
			final ViewHolder holder = new ViewHolder();
			holder.tv_title = (TextView) view.findViewById(R.id.textView_fav_table_group_item);
			view.setTag(holder);

			return view;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// erzwingen, dass die Gruppen-Ansichten expandiert sind (nutzt expandGroup() aus ExpandableListView-Klasse)
			((ExpandableListView) parent).expandGroup(groupPosition);
			return super.getGroupView(groupPosition, isExpanded, convertView, parent);
		}

		@Override
		protected void bindGroupView(final View view, final Context context, Cursor cursor, boolean isExpanded) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			final String event = cursor.getString(1);
			// Titelzeile bearbeiten
			if (holder.tv_title != null) {
				// Title rules: an empty name shows "nicht zugeordnet", and the "all routes" label
				// is shown unchanged. Any other name is wrapped, so "55km" becomes: jetzt auf
				// Karte "55km" anzeigen.
				if (!TextUtils.isEmpty(event)) {
					// abhaengig von der Race-Bezeichnung anpassen
					if (ALLE_FAVORITEN_ALLE_STRECKEN.equals(event))
						holder.tv_title.setText(event);
					else
						holder.tv_title.setText(String.format("jetzt auf Karte \"%s\" anzeigen", event));
				} else {
					holder.tv_title.setText("nicht zugeordnet");
				}
			}

			// Reaktion auf TouchEvents
			view.setOnTouchListener(new View.OnTouchListener() {
				// Speichert den neuen Klick
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Auf Aktion eingehen
					switch (event.getAction()) {
					/*
					 * Beginn der Beruehrung
					 */
					case MotionEvent.ACTION_DOWN:
						// weisse Schrift der Titelzeile und hellgrauer Hintergrund
						if (holder.tv_title != null)
							holder.tv_title.setTextAppearance(context, R.style.Cyclassics_Widget_TextView_Bold_White);
						view.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_first_gray));
						break;
					/*
					 * Ende der Beruehrung
					 */
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// dunkelgraue Schrift der Titelzeile und weisser Hintergrund
						if (holder.tv_title != null)
							holder.tv_title.setTextAppearance(context, R.style.Cyclassics_Widget_TextView_Bold_DarkGray);
						view.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_first_white));
						break;
					}

					// Returning false lets the click listener below still receive the tap. This
					// listener only changes the pressed look.
					return false;
				}
			});

			// Reaktion bei Klick auf Titel
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// erzeuge Intent fuer FavMapActivity
					Intent map = new Intent(ref.get().getActivity(), FavMapActivity.class);
					// Parameter dem Intent anhaengen
					map.putExtra("show_layers", true); // ja - Layer
					map.putExtra("show_locateme", true); // ja - LocateMe
					map.putExtra("show_path_selector", true); // ja - PathSelector

					// Parameter anpassen
					if ("55km".equalsIgnoreCase(event)) {
						// fuer kurze Strecke - Streckenanzeige
						map.putExtra("show_path", 55);
						map.putExtra("show_race", new String[] { "55km" });
					} else if ("100km".equalsIgnoreCase(event)) {
						// fuer mittlere Strecke - Streckenanzeige
						map.putExtra("show_path", 100);
						map.putExtra("show_race", new String[] { "100km" });
					} else if ("155km".equalsIgnoreCase(event)) {
						// fuer lange Strecke - Streckenanzeige
						map.putExtra("show_path", 155);
						map.putExtra("show_race", new String[] { "155km" });
					} else if ("Profirennen".equalsIgnoreCase(event)) {
						// fuer extra Strecke - Streckenanzeige
						map.putExtra("show_path", 210);
						map.putExtra("show_race", new String[] { "Profirennen" });
					} else if (ALLE_FAVORITEN_ALLE_STRECKEN.equals(event)) {
						// fuer alle Strecken
						map.putExtra("show_path", 999);
						map.putExtra("show_race", new String [] { "55km", "100km", "155km", "Profirennen" });
						// With every route shown at once, the path selector and the event info
						// dialog are turned off.
						map.putExtra("show_path_selector", false);
						// KEINE Anzeige von Eventinfo-Dialog
						map.putExtra("show_eventinfo", false);
					}

					// rufe neue Activity auf
					ref.get().startActivity(map);
				}
			});
		}

		@Override
		public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(child_layout, parent, false);

			// speichern der Referenzen zur Titelzeile
			final ViewHolder holder = new ViewHolder();
			holder.tv_title = (TextView) view.findViewById(R.id.textView_fav_table_child_item);
			view.setTag(holder);

			// Column 3 of PROJECTION_CHILD is "race_id". Children whose race_id equals the "all
			// routes" label are hidden, and bindChildView skips binding them.
			if (ALLE_FAVORITEN_ALLE_STRECKEN.equals(cursor.getString(3)))
				view.setVisibility(View.GONE);

			return view;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void bindChildView(final View view, final Context context, final Cursor cursor, final boolean isLastChild) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			final String name = cursor.getString(cursor.getColumnIndex("name"));
			final String vorname = cursor.getString(cursor.getColumnIndex("vorname"));
			final String race = cursor.getString(cursor.getColumnIndex("race_id"));
			final String mika = cursor.getString(cursor.getColumnIndex("mika_id"));
			// recycelte Ansichten: nur Eintraege von "Alle Favoriten alle Strecken" bleiben ausgeblendet
			view.setVisibility(ALLE_FAVORITEN_ALLE_STRECKEN.equals(race) ? View.GONE : View.VISIBLE);
			// Eintraege der Gruppe "Alle Favoriten alle Strecken" nicht binden
			if (!ALLE_FAVORITEN_ALLE_STRECKEN.equals(race)) {
				// Textvalues
				if (holder.tv_title != null && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(vorname))
					holder.tv_title.setText(String.format("%s %s", vorname, name));
				/* Hintergrund */
				// abhaengig von der Position innerhalb der Listenansicht
				if (isLastChild) { // - letzte Eintrag
					view.findViewById(R.id.linearLayout_fav_table_title).setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_last));
					view.findViewById(R.id.textView_fav_table_divider_item).setVisibility(View.VISIBLE);
				} else { // - mittlere Eintraege
					view.findViewById(R.id.linearLayout_fav_table_title).setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_middle));
					view.findViewById(R.id.textView_fav_table_divider_item).setVisibility(View.GONE);
				}

				// Reaktion auf TouchEvents
				view.setOnTouchListener(new View.OnTouchListener() {
					// Speichert den neuen Klick
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Auf Aktion eingehen
						switch (event.getAction()) {
						/*
						 * Beginn der Beruehrung - setze bei Beruehrung den Hintergrund der Titelzeile
						 */
						case MotionEvent.ACTION_DOWN:
							if (holder.tv_title != null)
								/*
								 * Weisse Schrift der Titelzeile
								 */
								holder.tv_title.setTextAppearance(context, R.style.Cyclassics_Widget_TextView_Bold_White);
							if (isLastChild) {
								view.findViewById(R.id.linearLayout_fav_table_title).setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_last_blue));
								view.findViewById(R.id.textView_fav_table_divider_item).setVisibility(View.VISIBLE);
							} else {
								view.findViewById(R.id.linearLayout_fav_table_title).setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_middle_blue));
								view.findViewById(R.id.textView_fav_table_divider_item).setVisibility(View.GONE);
							}
							break;
						/*
						 * Ende der Beruehrung - setze bei Beruehrung den
						 * Hintergrund der Titelzeile zurueck
						 */
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							if (holder.tv_title != null)
								/*
								 * Setze blaue Schrift der Titelzeile
								 */
								holder.tv_title.setTextAppearance(context, R.style.Cyclassics_Widget_TextView_Bold_Blue);
							if (isLastChild) {
								view.findViewById(R.id.linearLayout_fav_table_title).setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_last_white));
								view.findViewById(R.id.textView_fav_table_divider_item).setVisibility(View.VISIBLE);
							} else {
								view.findViewById(R.id.linearLayout_fav_table_title).setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_middle_white));
								view.findViewById(R.id.textView_fav_table_divider_item).setVisibility(View.GONE);
							}
							break;
						}

						// Returning false keeps the click listener reachable, as in the group
						// rows.
						return false;
					}
				});

				// Reaktion bei Klick auf Titel
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Detailansicht des Favoriten oeffnen
						Intent intent = new Intent(ref.get().getActivity(), FavoritenDetailActivity.class);
						// The key "RACE_ID" is upper case, while "mika_id" is lower case.
						intent.putExtra("RACE_ID", race);
						intent.putExtra("mika_id", mika);
						intent.putExtra("showFav", showFav);
						intent.putExtra("showMap", showMap);
						
						// Rueckgabe-Parameter definieren
						intent.putExtra("year", Config.YEAR);

						ref.get().startActivity(intent);
					}
				});
			}
		}

		/* ViewHolder-Pattern zur Entlastung von findViewById() */
		static class ViewHolder {
			public TextView tv_title;
		}
	}

}
