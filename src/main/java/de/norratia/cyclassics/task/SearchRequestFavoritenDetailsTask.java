/*
 * Loads the full result of one participant for the detail screen. The URL is built from the
 * meetingId and mika_id extras and the GET carries the same JSON Accept header and Basic
 * authorization as the search. Only the first entry of the response's results array is used. Its
 * eventKey is looked up in the events list of the bundled json/mika.json asset to get the map
 * name, the route file path (replaced by a newer local file when KmlHelper finds one) and the
 * distance. The copied fields and split times go back to the activity through onPostExecute, while
 * any failure cancels the task so onCancelled shows an alert.
 */
package de.norratia.cyclassics.task;

import android.content.res.AssetManager;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.activities.favoriten.FavoritenDetailActivity;
import de.norratia.cyclassics.model.MikaParticipationsResult;
import de.norratia.cyclassics.utils.KmlHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Takes a Bundle of request extras, reports no progress and yields one filled result record.
 */
public class SearchRequestFavoritenDetailsTask extends
		AsyncTask<Bundle, Void, MikaParticipationsResult> {

	/**
	 * Weak so the task does not keep a closed detail screen alive; each callback rechecks it for
	 * null.
	 */
	protected WeakReference<FavoritenDetailActivity> activityRef;

	public SearchRequestFavoritenDetailsTask(FavoritenDetailActivity activity) {
		activityRef = new WeakReference<FavoritenDetailActivity>(activity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activityRef.get().showProgressDialog(true);
	}

	@Override
	protected MikaParticipationsResult doInBackground(Bundle... arg0) {
		// Without a Bundle or its extras, cancel(true) leads to onCancelled and its alert dialog.
		if (arg0 == null || arg0.length < 1) {
			cancel(true);
			return null;
		}

		Bundle extras = arg0[0];
		if (extras == null) {
			cancel(true);
			return null;
		}

		// Held until the load ends, so the activity cannot be collected while the request runs. If
		// it is gone already, nothing is loaded.
		FavoritenDetailActivity activity = activityRef.get();
		if (activity == null) {
			cancel(true);
			return null;
		}

		StringBuilder url_params = new StringBuilder();
		// Every query carries the API key. idParticipants is added only when mika_id is given.
		url_params.append("apiKey="
				+ activity.getResources()
						.getString(R.string.mika_api_key));

		if (extras.containsKey("RACE_ID")) {
			extras.getString("RACE_ID");
		}

		String mika_id = null;
		if (extras.containsKey("mika_id")) {
			mika_id = extras.getString("mika_id");
		}

		String meetingId = null;
		if (extras.containsKey("meetingId")) {
			meetingId = extras.getString("meetingId");
		}

		// Example: mika_id abc yields apiKey=<key>&idParticipants=abc.
		if (mika_id != null)
			url_params.append(String.format("&idParticipants=%s", mika_id));

		// The template receives the meeting id and the parameter text as its two format arguments.
		String url = activity
				.getResources()
				.getString(R.string.mika_url_race_participations_results_splits,
						meetingId, url_params);
		if (url == null) {
			cancel(false);
			return null;
		}

		// Created before the try block; after a caught exception the partly filled record is
		// returned, but AsyncTask drops it because a cancelled task runs onCancelled instead of
		// onPostExecute.
		MikaParticipationsResult newRes = new MikaParticipationsResult();
		// the api key is masked before logging
		Log.d("SEARCH RESULT", url.replaceAll("apiKey=[^&]*", "apiKey=***"));
		// Closed in the finally clause on every path, early returns included.
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance(activity
				.getResources().getString(R.string.useragent));
		try {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 15000);
			HttpGet httpGet = new HttpGet(
					url);
			httpGet.addHeader("Accept", "application/json");
			// Same header as the search task: Base64 of apiVersion=1;apiKey=<key>;: with the
			// trailing line break trimmed.
			String auth = Base64.encodeToString(
					String.format("apiVersion=1;apiKey=%s;:",
							activity
									.getResources()
									.getString(R.string.mika_api_key))
							.getBytes(), Base64.DEFAULT).trim();
			httpGet.addHeader("Authorization", "Basic " + auth);
			httpGet.setParams(params);
			// execute request
			HttpResponse response = httpClient.execute(httpGet);

			// get responseCode
			int returnCode = response.getStatusLine().getStatusCode();
			if (returnCode != 200) {
				// response code error
				cancel(false);
				return null;
			}

			// read response
			HttpEntity resultEntity = response.getEntity();
			if (resultEntity == null) {
				cancel(false);
				return null;
			}
			// parse string
			String string = EntityUtils.toString(resultEntity, "UTF-8");

			JSONObject main = (JSONObject) new JSONTokener(string).nextValue();

			// A missing results key throws JSONException and cancels the task; an empty array
			// cancels it explicitly below.
			JSONArray results = main.getJSONArray("results");

			if (results.length() < 1) {
				cancel(false);
				return null;
			}

			// Only the first entry is used, even if the server returns more than one.
			JSONObject result = results.getJSONObject(0);
			// Map, route file and distance come from the bundled asset, not from the server
			// response.
			JSONArray events = getMikaJSON().getJSONArray("events");

			String karte = null, kml = null;
			int dist = -1;

			if (events != null) {
				int count = events.length();
				for (int i = 0; i < count; i++) {
					JSONObject event = events.getJSONObject(i);
					// Keys are compared case-insensitively and the first match wins because of the
					// break; with no match, karte stays null, kml stays null and dist stays -1.
					if (event.getString("key").equalsIgnoreCase(
							result.getString("eventKey"))) {
						karte = event.getString("Karte");
						kml = event.getString("kml");
						// check nach neuem kml
						String localKml = KmlHelper
								.getLatestLocalFilePathFromOldJsonKml(
										activity, kml);
						if (localKml != null)
							kml = localKml;

						dist = event.getInt("dist");
						break;
					}
				}
			}

			newRes.setLastname(result.isNull("lastname") ? "" : result
					.getString("lastname"));
			// A missing speed becomes 0.0, while missing places and gross seconds below use -1.
			newRes.setTotalKmPerHour(result.isNull("totalKmPerHour") ? 0.0
					: result.getDouble("totalKmPerHour"));

			newRes.setFirstname(result.isNull("firstname") ? "" : result
					.getString("firstname"));
			newRes.setAddressCountry(result.isNull("addressCountry") ? ""
					: result.getString("addressCountry"));
			newRes.setNationality(result.isNull("nationality") ? "" : result
					.getString("nationality"));
			newRes.setAddressCity(result.isNull("addressCity") ? "" : result
					.getString("addressCity"));
			newRes.setStartNo(result.isNull("startNo") ? "" : result
					.getString("startNo"));
			newRes.setClub(result.isNull("club") ? "" : result.getString("club"));
			newRes.setAgeGroup(result.isNull("ageGroup") ? "" : result
					.getString("ageGroup"));
			newRes.setIdParticipant(result.isNull("idParticipant") ? ""
					: result.getString("idParticipant"));
			// Every km gets a blank before it, e.g. 100km becomes 100 km.
			newRes.setEventTitle(result.isNull("eventTitle") ? "" : result
					.getString("eventTitle").replace("km", " km"));

			newRes.setIdEvent(result.isNull("idEvent") ? "" : result
					.getString("idEvent"));
			newRes.setIdRace(result.isNull("idRace") ? "" : result
					.getString("idRace"));
			// When no event matched, the map field shows the fixed text nicht zugeordnet.
			newRes.setKarte(karte != null ? karte : "nicht zugeordnet");
			newRes.setKml(kml);
			newRes.setPlace(result.isNull("place") ? -1 : result
					.getInt("place"));
			newRes.setPlaceNoSex(result.isNull("placeNoSex") ? -1 : result
					.getInt("placeNoSex"));
			newRes.setPlaceAgeGroup(result.isNull("placeAgeGroup") ? -1
					: result.getInt("placeAgeGroup"));
			newRes.setStartTime(result.isNull("startTime") ? "" : result
					.getString("startTime"));
			newRes.setFinishTimeNet(result.isNull("finishTimeNet") ? ""
					: result.getString("finishTimeNet"));
			newRes.setFinishTimeGrossSeconds(result
					.isNull("finishTimeGrossSeconds") ? -1 : result
					.getLong("finishTimeGrossSeconds"));
			newRes.setDist(dist);

			// splits
			JSONArray splitsArray = result.getJSONArray("splits");
			if (splitsArray.length() > 0) {
				for (int i = 0; i < splitsArray.length(); i++) {
					JSONObject el = (JSONObject) splitsArray.get(i);
					// Only time_09, time_10 and time_finish_netto are read; any other split key is
					// ignored, and a repeated key overwrites the earlier values.
					if (!el.isNull("key") && el.getString("key").equals("time_09")) {
						// The split name gets a fixed word prefixed to form the label, while a
						// null name leaves the label empty.
						newRes.setKey_09_label(el.isNull("name") ? "" : "Kärnten ".concat(el
									.getString("name")));
						newRes.setKey_09_zeit(el.isNull("timeStr") ? "" : el
								.getString("timeStr"));
						// The split place is kept as text, unlike the integer places of the
						// overall result.
						newRes.setKey_09_platz(el.isNull("place") ? "" : el
								.getString("place"));
					}
					if (!el.isNull("key") && el.getString("key").equals("time_10")) {
						newRes.setKey_10_label(el.isNull("name") ? "" : "Kärnten ".concat(el
								.getString("name")));
						newRes.setKey_10_zeit(el.isNull("timeStr") ? "" : el
								.getString("timeStr"));
						newRes.setKey_10_platz(el.isNull("place") ? "" : el
								.getString("place"));
					}
					if (!el.isNull("key")
							&& el.getString("key").equals("time_finish_netto")) {
						// The total distance is taken as text from the km field of the net finish
						// split.
						newRes.setTotalDistance(el.isNull("km") ? "" : el
								.getString("km"));
					}
				}
			}

			resultEntity.consumeContent();
		} catch (IOException e1) {
			e1.printStackTrace();
			cancel(false);
		} catch (JSONException e) {
			e.printStackTrace();
			cancel(false);

		} finally {
			if (null != httpClient)
				httpClient.close();
		}

		// Returned only when no exception was caught; the early error returns give null after
		// cancelling.
		return newRes;
	}

	@Override
	protected void onPostExecute(MikaParticipationsResult result) {
		// After the user has left, the activity may have been collected.
		FavoritenDetailActivity activity = activityRef.get();
		// The user may have left the screen already, in which case nothing is shown.
		if (activity == null)
			return;
		activity.showProgressDialog(false);
		// The activity renders the record in updateUI.
		activity.updateUI(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		FavoritenDetailActivity activity = activityRef.get();
		if (activity == null)
			return;
		activity.showProgressDialog(false);
		// Every cancel path ends here with the alert dialog once the progress dialog is hidden.
		activity.showAlertDialog();
	}
	
	/**
	 * Returns null when the asset cannot be opened or parsed. The asset is read as UTF-8.
	 */
	private JSONObject getMikaJSON() {
		// Stays null if opening, reading or parsing fails, since both exceptions are caught here.
		JSONObject mika = null;

		try {
			AssetManager am = activityRef.get().getResources().getAssets();

			// lese json local aus assets
			Reader in = new InputStreamReader(am.open("json/mika.json"), "UTF-8");

			int ch;
			StringBuffer json = new StringBuffer("");

			// Reads one char at a time until read returns -1 at the end of the stream.
			while ((ch = in.read()) != -1) {
				json.append((char) ch);

			}
			in.close();

			// The whole asset text must be a single JSON object; otherwise JSONException is caught
			// and null is returned.
			mika = new JSONObject(json.toString());

		} catch (IOException e) {
			e.printStackTrace();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mika;
	}
}
