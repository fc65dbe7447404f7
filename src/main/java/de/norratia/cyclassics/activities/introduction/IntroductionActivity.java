/*
 * Shows an introduction page fetched over HTTP into a WebView, with two close controls that both
 * open MainActivity and finish this screen. loadUrl fetches the page text through the app's shared
 * Volley RequestQueue and renders it against BASEURL. A progress bar stays visible until the
 * request succeeds or fails. A ShakeDetector listens to the accelerometer between onResume and
 * onPause. Each shake opens a code dialog, and entering the matching code flips the debugMode flag
 * in shared preferences and shows its new value in a toast.
 */
package de.norratia.cyclassics.activities.introduction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.analytics.tracking.android.EasyTracker;

import de.norratia.cyclassics.CyApp;
import de.norratia.cyclassics.R;
import de.norratia.cyclassics.activities.main.MainActivity;
import de.norratia.cyclassics.utils.Constants;
import de.norratia.cyclassics.utils.ShakeDetector;

public class IntroductionActivity extends ActionBarActivity {
    
    public static final String TAG = IntroductionActivity.class.getSimpleName();
    
    /**
     * Base URL for the fetched HTML, so relative links, images and scripts in the page resolve
     * against this path.
     */
    protected static final String BASEURL = "http://events.example/cms/";
    
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;
    /**
     * Kept so the anonymous listeners can build dialogs, inputs and toasts; set in onCreate before
     * any of them can run.
     */
    private Context mContext;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // log
        Log.d(TAG, "onCreate() entered...");
        
        setContentView(R.layout.introduction);
        
        mContext = this;
        
        // load url into webview
        this.loadUrl("http://events.example/cms/?id=244");
        
        // add on click listeners to close button
        //   it uses one onclick listener for both
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create & start MainActivity
                Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
                // MainActivity is started before this activity finishes, so Back from the main
                // screen does not return to the introduction.
                IntroductionActivity.this.startActivity(mainActivity);
                // close this activity
                IntroductionActivity.this.finish();
            }
        };
        
        // Close button 1
        ImageButton closeButton1 = (ImageButton) findViewById(R.id.imageButton_introduction_close);
        closeButton1.setOnClickListener(listener);
        
        // Close button 2
        Button closeButton2 = (Button) findViewById(R.id.button_introduction_close);
        closeButton2.setOnClickListener(listener);
        
        // ShakeDetector initialization
        this.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        this.mAccelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.mShakeDetector = new ShakeDetector();
        // Every detected shake builds and shows a new dialog, so repeated shakes can stack several
        // dialogs.
        this.mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                // create code input dialog box
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle("Code");
                final EditText input = new EditText(mContext);
                alert.setView(input);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        
                        // check code
                        String code = input.getText().toString();
                        // Input that does not match closes the dialog and changes nothing.
                        if(code.equals(Constants.SECRET_UNLOCK_STRING)) {
                            // toggle debug mode
                            
                            SharedPreferences prefs;
                            SharedPreferences.Editor editor;
                            prefs = getSharedPreferences("Cyclassics2012_PREF",
                                    Context.MODE_MULTI_PROCESS);
                            editor = prefs.edit();
                            // The flag defaults to false, so the first correct code turns debug
                            // mode on and the next turns it off again.
                            editor.putBoolean("debugMode", !prefs.getBoolean("debugMode", false));
                            // commit writes before returning, so the reads below see the value
                            // just stored.
                            editor.commit();
                            
                            // The toast reports the stored value, which is true after an odd
                            // number of correct entries.
                            if(prefs.getBoolean("debugMode", false) == true) {
                                Toast.makeText(mContext, "Debug Mode:  " + prefs.getBoolean("debugMode", false),
                                        Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(mContext, "Debug Mode:  " + prefs.getBoolean("debugMode", false),
                                        Toast.LENGTH_SHORT).show();
                            }
                            
                        }
                    }
                });
                
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Dismisses the dialog without touching the preferences.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                });
                
                alert.show();
            }
        });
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
    
    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the activity is in the foreground, paired with the unregister in
        // onPause, so no shakes are detected while it is paused; SENSOR_DELAY_UI sets a rate
        // suited to UI updates.
        mSensorManager.registerListener(mShakeDetector, mAccelerometer,
                SensorManager.SENSOR_DELAY_UI);
    }
 
    @Override
    public void onPause() {
        // Unregistered before super.onPause so no sensor events reach the detector once the
        // activity starts pausing.
        mSensorManager.unregisterListener(mShakeDetector);
        super.onPause();
    }
    
    private void loadUrl(final String url) {
        final WebView webView_content = (WebView) findViewById(R.id.webView_introduction_content);
        // JavaScript is enabled so scripts in the fetched page run once it loads.
        webView_content.getSettings().setJavaScriptEnabled(true);
        final ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.progressBar_introduction);
        
        // use white background
        webView_content.setBackgroundColor(Color.WHITE);
        
        // show progressbar
        loadingProgressBar.setVisibility(View.VISIBLE);
        
        CyApp cyApp = CyApp.getInstance();
        // The shared application queue runs the request off the main thread and delivers the
        // listener callbacks back on it.
        RequestQueue requestQueue = cyApp.getRequestQueue();
        
        // response listener
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null MIME type makes the WebView treat the response as text/html; a null
                // history URL leaves no history entry.
                webView_content.loadDataWithBaseURL(BASEURL, response, null, "UTF-8", null);
                loadingProgressBar.setVisibility(View.GONE);
            }
        };
        
        // error listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // hide progressbar
                loadingProgressBar.setVisibility(View.GONE);
            }
        };
        
        // create request with own response and error listener
        StringRequest stringRequest = new StringRequest(url, responseListener, errorListener);
        
        // add the request to the RequestQueue
        requestQueue.add(stringRequest);
    }
    
}
