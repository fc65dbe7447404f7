/*
 * Searches participant results and streams each match into a list adapter. Query parameters come
 * from the Bundle extras (sex, last name, first name, start number), and a resource URL template
 * is filled with the meeting id and event key. A GET with a JSON Accept header and a Basic
 * Authorization header is then sent. Each entry of the returned list becomes a
 * MikaParticipationsResult handed to the adapter on the UI thread through publishProgress.
 * onPreExecute shows the progress dialog, and onPostExecute hides it and closes the activity when
 * nothing arrived. Every failure path calls cancel, so onCancelled hides the dialog and shows the
 * loading error instead.
 */
package de.norratia.cyclassics.task;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import de.norratia.cyclassics.R;
import de.norratia.cyclassics.activities.favoriten.SuchenErgebnisActivity;
import de.norratia.cyclassics.adapter.SearchResultAdapter;
import de.norratia.cyclassics.model.MikaParticipationsResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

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
 * Takes a Bundle of search extras, publishes one parsed row per progress step and yields no result
 * value.
 */
public class SearchRequestErgebnisTask extends
		AsyncTask<Bundle, MikaParticipationsResult, Void> {

	/**
	 * Held weakly so a running request does not keep the activity alive; each callback fetches it
	 * again with get().
	 */
	protected WeakReference<SuchenErgebnisActivity> activityRef;
	/**
	 * Receives every parsed row; its year sets the default event key and its count decides whether
	 * the search was empty.
	 */
	private final SearchResultAdapter adapter;

	public SearchRequestErgebnisTask(SuchenErgebnisActivity activity,
			SearchResultAdapter adapter) {
		activityRef = new WeakReference<SuchenErgebnisActivity>(activity);
		this.adapter = adapter;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activityRef.get().showProgressDialog(true);
	}

	@Override
	protected Void doInBackground(Bundle... arg0) {
		// Without a Bundle, cancel(true) makes onCancelled run instead of onPostExecute, so the
		// loading error is shown.
		if (arg0 == null || arg0.length < 1) {
			cancel(true);
			return null;
		}

		StringBuilder url_params = new StringBuilder();
		// Every query starts with pageMaxCount=100, and all later parameters are appended with a
		// leading &.
		url_params.append("pageMaxCount=100");
		// The default key is built from the adapter year, e.g. year 2015 gives
		// ALL_EVENT_GROUP_2015; the extras key eventkey replaces it.
		String eventkey = "ALL_EVENT_GROUP_" + adapter.year;
		String mika_meeting_id = activityRef.get().getResources()
				.getString(R.string.mika_meeting_id);
		Bundle extras = arg0[0];
		if (extras != null) {
			if (extras.containsKey("mika_meeting_id")) {
				mika_meeting_id = extras.getString("mika_meeting_id");
			}
			if (extras.containsKey("eventkey")) {
				eventkey = extras.getString("eventkey");
			}

			String geschlecht = null;
			if (extras.containsKey("geschlecht")) {
				geschlecht = extras.getString("geschlecht");
			}

			String name = null;
			if (extras.containsKey("name")) {
				// Trimming drops surrounding blanks, so " abc " is sent as abc.
				name = extras.getString("name").trim();
			}

			String vorname = null;
			if (extras.containsKey("vorname")) {
				vorname = extras.getString("vorname").trim();
			}

			String startnummer = null;
			if (extras.containsKey("startnummer")) {
				startnummer = extras.getString("startnummer").trim();
			}

			if (extras.containsKey("sortOrder")) {
				extras.getString("sortOrder");
			}
			try
			{

			// Only Männer or Frauen, in any letter case, add a sex filter (M or W); any other
			// value leaves the search unfiltered by sex.
			if (geschlecht != null) {
				if(geschlecht.equalsIgnoreCase("Männer"))
				{
					url_params.append("&sex=M");
				}
				else if(geschlecht.equalsIgnoreCase("Frauen"))
				{
					url_params.append("&sex=W");
				}
			}
			
			// URLEncoder with UTF-8 turns blanks into + and non-ASCII letters into percent bytes,
			// e.g. Müller becomes M%C3%BCller.
			if (name != null)
				url_params.append(String.format("&lastname=%s", URLEncoder.encode(name,"utf-8")));
			if (vorname != null)
				url_params.append(String.format("&firstname=%s", URLEncoder.encode(vorname,"utf-8")));
			if (startnummer != null)
				url_params.append(String.format("&startNos=%s",URLEncoder.encode(startnummer,"utf-8")));

				url_params.append(String.format("&apiKey=%s",
						"YOUR_API_KEY"));

			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				e.printStackTrace();
			}

		}

		// The template receives three format arguments in this order: meeting id, event key and
		// the parameter builder's text.
		String url = activityRef.get()
				.getResources()
				.getString(R.string.mika_url_meeting_event_results,
						mika_meeting_id, eventkey, url_params);
		// the api key is masked before logging
		Log.d("SEARCH", url.replaceAll("apiKey=[^&]*", "apiKey=***"));
		if (url == null) {
			cancel(false);
			return null;
		}

		// The client is created before the try block, so the finally clause closes it on every
		// path, including the early returns.
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance(activityRef
				.get().getResources().getString(R.string.useragent));
		try {
			HttpParams params = new BasicHttpParams();
			// Connect and read each time out after 15000 ms; a timeout surfaces as an IOException
			// and cancels the task.
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 15000);
			HttpGet httpGet = new HttpGet(
					url);
			httpGet.addHeader("Accept", "application/json");
			// The header value is the Base64 text of apiVersion=1;apiKey=<key>;: and the trim
			// strips the line break that Base64.DEFAULT appends.
			String auth = Base64.encodeToString(
					String.format("apiVersion=1;apiKey=%s;:",
							activityRef.get()
									.getResources()
									.getString(R.string.mika_api_key))
							.getBytes(), Base64.DEFAULT).trim();
			httpGet.addHeader("Authorization", "Basic " + auth);
			httpGet.setParams(params);
			// execute request
			HttpResponse response = httpClient.execute(httpGet);

			// get responseCode
			int returnCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 cancels the task before rows are published, so the loading
			// error appears.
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

			// The body must be a JSON object at top level; malformed JSON raises JSONException,
			// which cancels the task.
			JSONObject main = (JSONObject) new JSONTokener(string).nextValue();

			// Starting from an empty array makes the loop run zero times when neither list key is
			// present.
			JSONArray results = new JSONArray();

			// The list may arrive under "participations" or "results". "participations" is checked
			// first; without either, nothing is listed.
			if (!main.isNull("participations")) {
				results = main.getJSONArray("participations");
			} else if (!main.isNull("results")) {
				results = main.getJSONArray("results");
			}

			int count = results.length();
			for (int i = 0; i < count; i++) {
				JSONObject result = results.getJSONObject(i);
				// Missing or null fields get defaults: empty text for strings, 0 for the birth
				// year and -1 for place and finish seconds.
				MikaParticipationsResult newRes = new MikaParticipationsResult();
				newRes.setLastname(result.isNull("lastname") ? "" : result
						.getString("lastname"));
				newRes.setFirstname(result.isNull("firstname") ? "" : result
						.getString("firstname"));
				newRes.setAddressCity(result.isNull("addressCity") ? ""
						: result.getString("addressCity"));
				newRes.setAddressCountry(result.isNull("addressCountry") ? ""
						: result.getString("addressCountry"));
				newRes.setBirthYear(result.isNull("birthYear") ? 0 : result
						.getInt("birthYear"));
				newRes.setStartNo(result.isNull("startNo") ? "" : result
						.getString("startNo"));
				newRes.setIdParticipant(result.isNull("idParticipant") ? ""
						: result.getString("idParticipant"));
				newRes.setIdRace(result.isNull("idRace") ? "" : result
						.getString("idRace"));
				newRes.setEventTitle(result.isNull("eventTitle") ? "" : result
						.getString("eventTitle"));

				// falls eventTitle == ""
				if (newRes.getEventTitle().length() == 0
						&& !result.isNull("eventKey")) {
					// Example: an empty title with eventKey 055 becomes 055 km, then 55 km after
					// the replace.
					newRes.setEventTitle(result.isNull("eventKey") ? ""
							: result.getString("eventKey").concat(" km")
									.replace("055", "55"));
				}

				newRes.setPlace(result.isNull("place") ? -1 : result
						.getInt("place"));
				newRes.setFinishTimeNetSeconds(result
						.isNull("finishTimeNetSeconds") ? -1 : result
						.getLong("finishTimeNetSeconds"));
				// Hands the row to onProgressUpdate on the UI thread, so the adapter is changed
				// only there while parsing continues here.
				publishProgress(newRes);
			}

			resultEntity.consumeContent();
		} catch (IOException e1) {
			// After a caught error, cancel(false) makes onCancelled run instead of onPostExecute,
			// even though rows already published stay in the adapter.
			e1.printStackTrace();
			cancel(false);
		} catch (JSONException e) {
			e.printStackTrace();
			cancel(false);

		} finally {
			if (null != httpClient)
				httpClient.close();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		activityRef.get().showProgressDialog(false);
		if (adapter != null) {
			// Counts the rows added through onProgressUpdate during this run.
			int resultcount = adapter.getCount();
			// If no rows arrived, the activity finishes with result code RESULT_SEARCH_EMPTY.
			if (resultcount == 0) {
				// The caller receives RESULT_SEARCH_EMPTY once finish closes this activity.
				activityRef.get().setResult(SuchenErgebnisActivity.RESULT_SEARCH_EMPTY);
				activityRef.get().finish();
			}
		}

	}

	@Override
	protected void onProgressUpdate(MikaParticipationsResult... values) {
		super.onProgressUpdate(values);
		// publishProgress is always called with a single row, so only the first element is read.
		adapter.addItem(values[0]);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Reached on every cancel path, from a missing Bundle to a bad status or a parse error.
		activityRef.get().showProgressDialog(false);
		activityRef.get().showLoadingError();
	}

}
