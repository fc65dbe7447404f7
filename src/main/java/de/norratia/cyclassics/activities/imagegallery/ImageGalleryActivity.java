/*
 * Shows a grid of image thumbnails built from a JSON array of image URLs passed in the launching
 * intent's extras, and opens a fullscreen viewer when one is tapped. onCreate reads the "title"
 * and "images" extras, sets the page title and hands the JSON string to ImageAdapter. The adapter
 * parses the string once and binds one NetworkImageView per URL through the app-wide Volley
 * ImageLoader. Each thumbnail's click handler passes the whole JSON array and the tapped index to
 * ImageFullscreenActivity. Analytics tracking starts in onStart and stops in onStop.
 */
package de.norratia.cyclassics.activities.imagegallery;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.analytics.tracking.android.EasyTracker;

import de.norratia.cyclassics.CyApp;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.utils.ConnectionUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Silences the lint warning for ActivityOptions and startActivity with an options Bundle, which
 * the click handler only reaches after its SDK version check.
 */
@SuppressLint("NewApi")
public class ImageGalleryActivity extends ActionBarActivity {
    
    static public final String TAG = ImageGalleryActivity.class.getSimpleName();

    /**
     * JSON string containing all image URLs.
     */
    private String mImages;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() entered...");
        
        setContentView(R.layout.image_gallery);
        
        Bundle bundleExtras = getIntent().getExtras();
        // Without extras the grid never gets an adapter, so the screen stays empty behind the
        // loading-error dialog.
        if(bundleExtras == null) {
            // load error
            ConnectionUtil.showLoadingErrorDialog(ImageGalleryActivity.this);
        }
        else {
            String title = bundleExtras.getString("title");
            // Expected to be a JSON array string; an unparsable value gives an empty grid, and a
            // null or empty one gives zero items.
            this.mImages = bundleExtras.getString("images");
            
            // set title of page
            setTitle(title);
            
            // get rid of home-button in action bar
            {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayShowHomeEnabled(false);
            }
            
            // find gridview and set image adapter
            GridView gridview = (GridView) findViewById(R.id.gridview_imagegallery);
            // The adapter holds this activity as its context and uses it to launch the fullscreen
            // viewer.
            ImageAdapter imageAdapter = new ImageAdapter(this, this.mImages);
            gridview.setAdapter(imageAdapter);
        }
    }

    @Override
    public void onStart() {
      super.onStart();
      // Google analytics
      EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
      super.onStop();
      // Google analytics
      EasyTracker.getInstance(this).activityStop(this);
    }
    
    /**
     * Static nested class, so it keeps no implicit reference to the activity; the context comes in
     * through the constructor instead.
     */
    static public class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        private final ImageLoader mImageLoader;
        /**
         * Stays null when the input string is null or empty, and becomes an empty array when
         * parsing fails; getCount reports zero items in both cases.
         */
        private JSONArray mImages;
        
        public ImageAdapter(Context context, String JSONImages) {
            
            this.mContext = context;
            
            // Save images URLs as JSON array
            if(!TextUtils.isEmpty(JSONImages)) {
                try {
                    this.mImages = new JSONArray(JSONImages);
                } catch (JSONException e) {
                    // catch json error -> empty images array
                    this.mImages = new JSONArray();
                }
            }
            
            // Get image loader
            CyApp cyApp = CyApp.getInstance();
            // Taken from the application singleton, so every gallery draws on the same loader and
            // its cache.
            this.mImageLoader = cyApp.getImageLoader();
        }

        @Override
        public int getCount() {
            // no images given -> nothing to show
            if (this.mImages == null) {
                return 0;
            }
            return this.mImages.length();
        }

        @Override
        public String getItem(int position) {
            String url = null;
            try {
                // An index with no usable value throws JSONException, which leaves url null.
                url = this.mImages.getString(position);
            } catch (JSONException e) {
                // no url found
            }
            return url;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; the array never changes after construction, so ids
            // stay stable as hasStableIds claims.
            return position;
        }
        
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Height of imageviews
            final int thumbnailHeight = (int) mContext.getResources().getDimension(R.dimen.imagegallery_thumbnail_size);
            
            NetworkImageView imageView;
            
            // Reuse existing convertView or create a new one
            if (convertView == null) {
                // Create new view
                imageView = new NetworkImageView(this.mContext);
                // Width fills the grid column and height is fixed, so every cell has the same
                // height; CENTER_CROP fills the cell without distorting the image.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, thumbnailHeight);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            else {
                // Cast to NetworkImageView
                imageView = (NetworkImageView) convertView;
            }
            
            // Start loading image into the view
            imageView.setImageUrl(getItem(position), this.mImageLoader);
            
            // Add listener to view
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    
                    // Show image fullscreen
                    Intent intent = new Intent(mContext, ImageFullscreenActivity.class);
                    // The full list and the start index go along, so the fullscreen viewer gets
                    // the same URLs as the grid.
                    intent.putExtra("images", mImages.toString());
                    intent.putExtra("position", position);
                    
                    // ActivityOptions and startActivity with an options Bundle need Jelly Bean
                    // (API 16); older devices start the viewer without the animation.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Creating bitmap of clicked imageview for scaling animation
                        Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                        view.draw(new Canvas(bm));
                        // Scale up Animation
                        ActivityOptions options = ActivityOptions.makeThumbnailScaleUpAnimation(view, bm, 0, 0);
                        mContext.startActivity(intent, options.toBundle());
                    }
                    else {
                        mContext.startActivity(intent);
                    }
                }
            });
            
            return imageView;
        }
        
    }
    
}
