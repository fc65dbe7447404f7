/*
 * Backs a list of participant search results: addItem keeps the list sorted by the results'
 * natural order and refreshes the list, then getView inflates a new row per position and bindView
 * fills it. Each row shows the name, an optional city/country line, an optional start number/event
 * line, and the place with the net finish time. Its background is chosen by whether it is the
 * only, first, last or a middle row. A touch listener swaps text styles and backgrounds while the
 * row is pressed, and a click opens the detail screen.
 */
package de.norratia.cyclassics.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.activities.favoriten.FavoritenDetailActivity;
import de.norratia.cyclassics.activities.favoriten.SuchenErgebnisActivity;
import de.norratia.cyclassics.model.MikaParticipationsResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class SearchResultAdapter extends BaseAdapter {
	public final static String TAG = SearchResultAdapter.class.getSimpleName();
		
	/**
	 * A weak reference does not keep the activity from being garbage collected; every use goes
	 * through ref.get().
	 */
	private final WeakReference<SuchenErgebnisActivity> ref;
	private final LayoutInflater inflater;
	private final ArrayList<MikaParticipationsResult> results;

	/**
	 * These public fields are read only when a row is clicked and passed as intent extras, so
	 * values set after binding still reach the detail screen.
	 */
	public boolean showMap;
	public boolean showFav;
	public int year;

	public SearchResultAdapter(SuchenErgebnisActivity activity) {
		this.ref = new WeakReference<SuchenErgebnisActivity>(activity);
		// The inflater is looked up once from the activity and reused for every row.
		inflater = (LayoutInflater) ref.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		results = new ArrayList<MikaParticipationsResult>();
	}
	
	public void addItem(MikaParticipationsResult res) {
		results.add(res);
		// The whole list is re-sorted on each add, so a new item can land before existing ones and
		// shift their positions, and with them their first, middle or last backgrounds.
		Collections.sort(results);
		// Tells the attached list to redraw so the new order and count show up.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public MikaParticipationsResult getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it follows the item's place in the sorted list rather
		// than the item itself.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated for every position; convertView is not reused
        RelativeLayout ll = createView(parent);
        // Because each row is new, views hidden with GONE in bindView start from the layout
        // defaults and never need to be made visible again.
        bindView(ll, position);
        //return the inflated, tagged and populated View
        return ll;
	}

	private RelativeLayout createView(ViewGroup viewGroup) {
		// Use a layout inflater to get a row view
    	final RelativeLayout ll = (RelativeLayout) inflater.inflate(R.layout.favourite_table_item, viewGroup, false);
    	// The holder caches the child views so the touch listener can restyle them without further
    	// lookups.
    	final ViewHolder holder = new ViewHolder();
    	holder.tv_title = (TextView) ll.findViewById(R.id.textView_favourite_item_title);
    	holder.tv_subtitle = (TextView) ll.findViewById(R.id.textView_favourite_item_subtitle);
    	holder.tv_subsubtitle = (TextView) ll.findViewById(R.id.textView_favourite_item_subsubtitle);
    	holder.tv_place = (TextView) ll.findViewById(R.id.textView_favourite_item_place);
    	holder.tv_time = (TextView) ll.findViewById(R.id.textView_favourite_item_time);
    	holder.iv_time = (ImageView) ll.findViewById(R.id.imageView_favourite_item);
    	// bindView reads the holder back from this tag.
    	ll.setTag(holder);
		return ll;
	}
	
    /**
     * Bind a view to the data found at a certain position in the data set.
     *
     * @param ll the root View of the row, tagged with its ViewHolder
     * @param position the position of the item in the data set to bind to this View
     */
    private void bindView(final RelativeLayout ll, final int position) {
        //use convenience method to get data instead of accessing a field
        final MikaParticipationsResult res = results.get(position);
        final ViewHolder holder = (ViewHolder) ll.getTag();
        // start and last are captured as final values by the touch listener below, so they reflect
        // the list size at bind time.
        final int start = 0;
        final int last = results.size() - 1;
        holder.tv_title.setText(String.format("%s, %s", res.getLastname(), res.getFirstname()));
        // Both parts must be non-null and not the literal text "null" in any letter case. For
        // example, city "Köln" and country "GER" give "Köln (GER)"; if either part is missing, the
        // whole line is hidden.
        if (res.getAddressCity() != null && !res.getAddressCity().equalsIgnoreCase("null") && 
        		res.getAddressCountry() != null && !res.getAddressCountry().equalsIgnoreCase("null")) { 
            holder.tv_subtitle.setText(String.format("%s (%s)", res.getAddressCity(), res.getAddressCountry()).trim());
        }
        else {
        	holder.tv_subtitle.setVisibility(View.GONE);
        }
        if (res.getStartNo() != null && !res.getStartNo().equalsIgnoreCase("null") && 
        		res.getEventTitle() != null && !res.getEventTitle().equalsIgnoreCase("null")) { 
        	holder.tv_subsubtitle.setText(String.format("%s // %s", res.getStartNo(), res.getEventTitle()));
        }
        else {
        	holder.tv_subsubtitle.setVisibility(View.GONE);
        }
        // A value of -1 marks a missing place or time, and both must be present for either to
        // show.
        if (res.getPlace() != -1 && res.getFinishTimeNetSeconds() != -1) {
        	holder.tv_place.setText(String.format("%d.", res.getPlace()));
        	// The seconds are cast to int, and hours are not wrapped at 24. For example, 5025
        	// gives h = 1, m = 1425 / 60 = 23, s = 1425 % 60 = 45, shown as "01:23:45".
        	int time = (int) res.getFinishTimeNetSeconds();
        	int h = (time/3600);
        	int m = (time%3600) / 60;
        	int s = (time%3600) % 60;
        	holder.tv_time.setText(String.format("%02d:%02d:%02d", h, m, s));
        	holder.tv_place.setVisibility(View.VISIBLE);
        	holder.tv_time.setVisibility(View.VISIBLE);
        }
        else {
        	holder.tv_place.setVisibility(View.GONE);
        	holder.tv_time.setVisibility(View.GONE);
        }
        
        // A lone row gets the plain white background. With two rows, position 0 takes the
        // first-row drawable and position 1 takes the last-row drawable.
        if (getCount() == 1)
			ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_white));
        else if (position == start) {
        	ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_first));
        }
        else if (position == last) {
        	ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_last));
        }
        else {
        	ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_middle));
        }
        
        // On press the row switches to inverted text styles and blue backgrounds, and on release
        // or cancel it switches back.
        ll.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(final View v, final MotionEvent event) {
		        // Masking removes the pointer index bits, so the action can be compared with the
		        // plain constants.
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		            case MotionEvent.ACTION_DOWN:
		            	if (holder.tv_title != null) {
		            		holder.tv_title.setTextAppearance(ref.get(), R.style.Cyclassics_Widget_TextView_FavList_Name_Inverted);
		            	}
		            	if (holder.tv_subtitle != null) {
		            		holder.tv_subtitle.setTextAppearance(ref.get(), R.style.Cyclassics_Widget_TextView_FavList_Text_Inverted);
		            	}
		            	if (holder.tv_subsubtitle != null) {
		            		holder.tv_subsubtitle.setTextAppearance(ref.get(), R.style.Cyclassics_Widget_TextView_FavList_Text_Inverted);
		            	}
		            	if (holder.tv_place != null) {
		            		holder.tv_place.setTextAppearance(ref.get(), R.style.Cyclassics_Widget_TextView_FavList_Place_Inverted);
		            		holder.tv_place.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_white));
		            	}
		            	if (holder.tv_time != null) {
		            		holder.tv_time.setTextAppearance(ref.get(), R.style.Cyclassics_Widget_TextView_FavList_Text_Inverted);
		            	}
		        		// The row background uses the same only/first/last/middle choice as in
		        		// bindView, but with the blue drawables.
		        		if (getCount() == 1)
		        			ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_blue));
		            	else if (position == start) {
		            		ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_first_blue));
		            	}
		            	else if (position == last) {
		            		ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_last_blue));
		            	}
		            	else {
		            		ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_middle_blue));
		            	}
		            	if (holder.iv_time != null) {
		            		holder.iv_time.setImageDrawable(ref.get().getResources().getDrawable(R.drawable.arrow_white_right));
		            	}
		                break;
		            case MotionEvent.ACTION_UP:
		            case MotionEvent.ACTION_CANCEL:
		            	if (holder.tv_title != null) {
		            		holder.tv_title.setTextAppearance(ref.get(), R.style.Cyclassics_Widget_TextView_FavList_Name);
		            	}
		            	if (holder.tv_subtitle != null) {
		            		holder.tv_subtitle.setTextAppearance(ref.get(), R.style.Cyclassics_Widget_TextView_FavList_Text);
		            	}
		            	if (holder.tv_subsubtitle != null) {
		            		holder.tv_subsubtitle.setTextAppearance(ref.get(), R.style.Cyclassics_Widget_TextView_FavList_Text);
		            	}
		            	if (holder.tv_place != null) {
		            		holder.tv_place.setTextAppearance(ref.get(), R.style.Cyclassics_Widget_TextView_FavList_Place);
		            		// Release restores the place label's blue box, and the row switches to
		            		// the *_white drawables rather than the ones bindView set.
		            		holder.tv_place.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.blue_box));
		            	}
		            	if (holder.tv_time != null) {
		            		holder.tv_time.setTextAppearance(ref.get(), R.style.Cyclassics_Widget_TextView_FavList_Text);
		            	}
		        		if (getCount() == 1)
		        			ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_white));
		            	else if (position == start) {
		            		ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_first_white));
		            	}
		            	else if (position == last) {
		            		ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_last_white));
		            	}
		            	else {
		            		ll.setBackgroundDrawable(ref.get().getResources().getDrawable(R.drawable.bg_middle_white));
		            	}
		            	if (holder.iv_time != null) {
		            		holder.iv_time.setImageDrawable(ref.get().getResources().getDrawable(R.drawable.arrow_blue_right));
		            	}
		                break;
		        }
		        // Returning false leaves the event unconsumed, so the click listener still
		        // receives it.
		        return false;
		    }
        });
        

        ll.setOnClickListener(
        new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Startet die Aktivität für die Ansicht des Ergebnis eines TN
				Intent intent = new Intent(ref.get(), FavoritenDetailActivity.class);
				// The item is looked up when the click happens, so it is whatever sits at this
				// position at that moment.
				MikaParticipationsResult item = getItem(position);
				intent.putExtra("RACE_ID", item.getIdRace());
				intent.putExtra("mika_id", item.getIdParticipant());
				intent.putExtra("showFav", showFav);
				intent.putExtra("showMap", showMap);
				intent.putExtra("year", year);
				ref.get().startActivity(intent);
			}
        });
    }

	/**
	 * Any field can be null if the layout lacks the matching id; the touch listener checks each
	 * one before use.
	 */
	static class ViewHolder {
        public TextView tv_title;
        public TextView tv_subtitle;
        public TextView tv_subsubtitle;
        public TextView tv_place;
        public TextView tv_time;
        public ImageView iv_time;
    }

	
}
