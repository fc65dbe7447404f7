/*
 * Sends one position report per message over HTTP on its own looper thread. handleMessage reads
 * coordinates, altitude, timestamp and device id from the message bundle, packs them with the
 * service's start number into a JSON object, sends that URL-encoded as a query parameter and
 * parses the JSON reply. A meta.timeNextRequest value in the reply, given in seconds, becomes the
 * listener's next wait time. Any failure is logged and that report is dropped without retry.
 */
package de.norratia.cyclassics.utils.tracking;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.norratia.cyclassics.utils.CyLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSSenderHandler extends Handler {
	
	private String TAG = GPSSenderHandler.class.getSimpleName();
	
	public GPSSenderHandler(Looper l) {
		super(l);
	}
	
	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		if (data != null) {
			// Missing keys fall back to 0; a missing device id falls back to the current time in
			// milliseconds as a string.
			double latitude = data.containsKey("latitude") 
								? data.getDouble("latitude") 
								: 0;
			double longitude = data.containsKey("longitude") 
								? data.getDouble("longitude")
								: 0;
			double altitude = data.containsKey("altitude") 
								? data.getDouble("altitude")
								: 0;
			long timestamp = data.containsKey("timestamp") 
								? data.getLong("timestamp")
								: 0; 			
			String deviceId = data.containsKey("deviceId") 
								? data.getString("deviceId")
								: String.valueOf(System.currentTimeMillis());			
			HttpURLConnection urlConnection = null;
			try {								
				JSONObject pos = new JSONObject();
				// Read from the static field the service refreshes on each start command.
				pos.put("startnummer",  GPSTrackingService.startNo);
				pos.put("latitude",     String.valueOf(latitude));
				pos.put("longitude",    String.valueOf(longitude));
				// Course is not measured, so -1 is always sent; coordinates and altitude go as
				// strings, the timestamp as a number.
				pos.put("course",       String.valueOf(-1.0F));
				pos.put("altitude",     String.valueOf(altitude));
				pos.put("identifier",   deviceId);				
				pos.put("timestamp",    timestamp);
				
				CyLog.i(TAG, pos.toString(2));
				
				// Encoding is needed because the JSON's quotes, braces and spaces are not valid in
				// a query string.
				String strUrl = String.format("http://race-tracker.example/positions/send/?pos=%s",
						URLEncoder.encode(pos.toString(), "UTF-8"));
				
				URL url = new URL(strUrl);
				
				urlConnection = (HttpURLConnection) url.openConnection();
				// Timeouts of 15 seconds bound how long this thread blocks; later reports queue
				// behind the current one.
				urlConnection.setConnectTimeout(15000);
				urlConnection.setReadTimeout(15000);
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				String response = readStream(in);
				
				JSONObject jsonObject = new JSONObject(response);
				CyLog.i(TAG, jsonObject.toString(2));
								
				if((jsonObject != null)) {
					
					JSONObject meta = null;					
					// Without meta, WAIT_TIME keeps its value.
					if(!jsonObject.isNull("meta")) {
						 meta = jsonObject.getJSONObject("meta");
					}
					
					if(meta != null) {
						// A null timeNextRequest restores the default; a value of 45 gives 45000
						// ms.
						GPSListenerHandler.WAIT_TIME =
								meta.isNull("timeNextRequest") 
									? GPSListenerHandler.DEFAULT_WAIT_TIME 
									: meta.getInt("timeNextRequest")*1000;
					}
				}
				
			} catch (JSONException e) {
				// Covers both building the report and a reply that is not valid JSON or has a
				// non-numeric timeNextRequest.
				CyLog.e(TAG, "JSONException", e);
			} catch (UnsupportedEncodingException e) {
				CyLog.e(TAG, "UnsupportedEncodingException", e);
			} catch (SocketException e) {
				CyLog.e(TAG, "SocketException", e);
			} catch (UnknownHostException e) {
				CyLog.e(TAG, "UnknownHostException", e);
			} catch (SocketTimeoutException e) {
				CyLog.e(TAG, "SocketTimeoutException", e);
			} catch (IOException e) {
				CyLog.e(TAG, "IOException", e);
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}					
			}
		}
	}
	
	/**
	 * Joins lines without separators, which is enough for JSON; on a read error it returns what
	 * was read so far, and it always closes the stream.
	 */
	private String readStream(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		try {
			String read = null;
			while ((read = reader.readLine()) != null) {
				sb.append(read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}

}
