/*
 * Fetches the news RSS feed with a GET request and, while parsing the reply, syncs the news
 * content provider: it inserts each item whose guid is not already stored, and when the channel
 * closes it deletes every stored item whose guid was not in the feed. parseNetworkResponse turns
 * 4xx replies into a NetworkError, runs the SAX parse and maps IOException and SAXException to
 * ParseError; otherwise deliverResponse hands the raw body to the listener. The item callbacks
 * share the values field for the item being read, and the curIds list is collected for the final
 * delete.
 */
package de.norratia.cyclassics.volley.requests;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import de.norratia.cyclassics.model.db.NewsItem;
import de.norratia.cyclassics.utils.CyLog;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NewsFeedRequest extends Request<String> {
    public final static String BROADCAST_EVENT_NEWSFEED_LOADER = "BROADCAST_EVENT_NEWSFEED_LOADER";
    public final static String NEWSFEED_LOADER_STATE = "NEWSFEED_LOADER_STATE";

    public static final int NEWSFEED_LOADER_STATE_RUNNING = 0;
    public static final int NEWSFEED_LOADER_STATE_FINISHED = 1;
    public static final int NEWSFEED_LOADER_STATE_FINISHED_WITH_ERROR = 2;

    private final static String URL =
	    "https://feed.example/cms/index.php?id=5&type=100&withhtml=1";

    private static final String TAG =
	    NewsFeedRequest.class.getSimpleName();

    protected final Context mContext;
    private final Response.Listener<String> mListener;

    /**
     * Element names form the SAX paths rss/channel/item/child; elements not registered below are
     * ignored by the parser.
     */
    protected final String RSS = "rss";
    protected final String CHANNEL =  "channel";
    protected final String ITEM = "item";
    protected final String TITLE = "title";
    protected final String LINK = "link";
    protected final String IMAGE = "image";
    protected final String GUID = "guid";
    protected final String DESCRIPTION = "description";
    protected final String CONTENT = "content";
    protected final String DATE = "pubDate";

    protected ContentValues values;
    protected final ArrayList<String> curIds = 
	    new ArrayList<String>();

    public NewsFeedRequest(Context ctx,
	    Response.Listener<String> listener,
	    Response.ErrorListener errorListener) {
	super(Method.GET, URL, errorListener);
	// Holds the application context rather than the passed one, so the request does not keep the
	// caller's context alive.
	mContext = ctx.getApplicationContext();
	mListener = listener;
	Log.d(TAG, "Loading news " + URL);
    }


    @Override
    protected Response<String> parseNetworkResponse(
	    NetworkResponse response) {

	String data = new String(response.data);
	CyLog.i(TAG, "parseNetworkResponse statusCode: "
		+ response.statusCode + " - notModified: "
		+ response.notModified);

	/** Error response: no Parsing */
	int statusType = response.statusCode/100;
	// Only 4xx codes stop before parsing, e.g. 404/100 = 4; other codes fall through to the parse.
	if (statusType == 4) {
	    return Response.error(new NetworkError());
	}

	/** parse response into News DB */
	try {
	    // Database writes happen inside this call, as side effects of the parse callbacks.
	    parse(data);
	} catch (IOException e) {
	    CyLog.e(TAG, "parseNetworkResponse", e);
	    return Response.error(new ParseError());
	} catch (SAXException e) {
	    CyLog.e(TAG, "parseNetworkResponse", e);
	    return Response.error(new ParseError());
	}

	/** Success */
	return Response.success(data,
		HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
	// With no listener, the parsed body is dropped, but the database changes have already been
	// made.
	if (mListener!= null) {
	    mListener.onResponse(response);
	}
    }

    private void parse(String data) 
	    throws IOException, SAXException {

	// A document whose root is not rss fails here with a SAXException, which becomes a ParseError.
	RootElement root = new RootElement(RSS);
	Element channel = root.getChild(CHANNEL);
	Element item = channel.getChild(ITEM);

	/** clean old news items */
	channel.setEndElementListener(
		new EndElementListener(){
		    // Channel end fires after every item end, so curIds holds all feed guids by now, e.g.
		    // "guid NOT IN ('12', '13')".
		    public void end() {
			String ids = TextUtils.join(", ", curIds);
			ContentResolver resolver = mContext.getContentResolver();
			resolver.delete(NewsItem.CONTENT_URI,
				"guid NOT IN (" + ids + ")", null);
		    }
		});

	item.setStartElementListener(new StartElementListener() {
	    public void start(Attributes attributes) {
		// A fresh ContentValues is made for each item; the child listeners below write into it
		// until the item ends.
		values = new ContentValues();
	    }
	});

	item.setEndElementListener(new EndElementListener(){
	    public void end() {
		// Quotes the guid so the joined list forms valid SQL literals for the delete.
		String guid = String.format("'%s'", values.getAsString(GUID));
		curIds.add(guid);
		// The unread flag only takes effect on insert; rows that already exist are neither updated
		// nor reset.
		values.put("readed", 0);
		ContentResolver resolver = mContext.getContentResolver();
		Cursor c = resolver.query(NewsItem.CONTENT_URI,
			new String[] {"_id"},
			"guid = ?",
			new String[] { values.getAsString(GUID) },
			null);
		// Inserts only when no row has this guid, so a repeated item keeps its stored data.
		if (c == null || !c.moveToFirst()) {
		    resolver.insert(NewsItem.CONTENT_URI, values);
		}
		if (c != null) c.close();
	    }
	});

	item.getChild(TITLE).setEndTextElementListener(
		new EndTextElementListener() {
		    public void end(String body) {
			values.put("title",
				body.trim());
		    }
		});

	item.getChild(LINK).setEndTextElementListener(
		new EndTextElementListener(){
		    public void end(String body) {
			// Turns an escaped link back into plain form, e.g. "a&#38;b%5B1%5D" becomes "a&b[1]".
			String href = body.trim()
				.replaceAll("&#38;", "&")
				.replaceAll("%5B", "[")
				.replaceAll("%5D", "]");
			values.put("link", href);
		    }
		});

	item.getChild(IMAGE).setEndTextElementListener(
		new EndTextElementListener(){
		    public void end(String body) {
			String image_url = body.trim();
			values.put("image_url", image_url);
		    }
		});

	item.getChild(GUID).setEndTextElementListener(
		new EndTextElementListener(){
		    public void end(String body) {
			// The guid text must be an integer, e.g. "42".
			values.put("guid",
				Integer.valueOf(body.trim()));
		    }
		});

	item.getChild(DESCRIPTION).setEndTextElementListener(
		new EndTextElementListener(){
		    public void end(String body) {
			values.put("description",
				body.trim());
		    }
		});

	item.getChild(CONTENT).setEndTextElementListener(
		new EndTextElementListener(){
		    public void end(String body) {
			values.put("content",
				body.trim());
		    }
		});

	item.getChild(DATE).setEndTextElementListener(
		new EndTextElementListener(){
		    public void end(String body) {
			// pubDate is expected as a numeric value, not a date string.
			values.put("pubDate",
				Long.valueOf(body.trim()));
		    }
		});

	Xml.parse(data, root.getContentHandler());
    }
}
