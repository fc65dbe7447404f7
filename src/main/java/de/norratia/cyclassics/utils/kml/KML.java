/*
 * Parses a KML stream with SAX into lists of pins and paths that callers read once construction
 * returns. newInstance builds an empty KML and runs parseXml, which hands the stream to the nested
 * handler. The handler gathers the text of selected elements into fields it reuses across
 * elements, maps style ids to icon hrefs when an IconStyle closes, and when a Placemark closes
 * turns the gathered fields into a KMLPin or KMLPath appended to the owning KML. Parse errors are
 * printed and swallowed, so a failed parse keeps whatever was added before the failure.
 */
package de.norratia.cyclassics.utils.kml;

import android.text.TextUtils;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class KML {

	/**
	 * Both lists stay null until first read or first appended to; the getters create them on
	 * demand, so callers get an empty list instead of null.
	 */
	private ArrayList<KMLPin>    pins;
	private ArrayList<KMLPath> paths;

	/**
	 * Private so every instance comes from newInstance and has been through parseXml.
	 */
	private KML() {
	}

	/**
	 * Parsing runs synchronously on the calling thread, and the object is returned even when
	 * parsing stopped part-way.
	 */
	public static final KML newInstance(InputStream in) {
		KML kml = new KML();
		kml.parseXml(in);
		return kml;
	}

	public ArrayList<KMLPin> getPins() {
		if(pins==null) pins = new ArrayList<KMLPin>();
		return pins;
	}

	public ArrayList<KMLPath> getPaths() {
		if(paths==null) paths = new ArrayList<KMLPath>();
		return paths;
	}

	private void parseXml(InputStream in) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities; not every parser supports switching this off
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// If the parser rejects either feature, parsing still goes on; the rejection is
				// only printed.
				e.printStackTrace();
			}
			// The handler holds this KML through a weak reference and appends finished pins and
			// paths to it.
			KMLHandler dataHandler = new KMLHandler(this);
			xr.setContentHandler(dataHandler);
			xr.parse(new InputSource(in));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps per-element state in fields between SAX callbacks, so it depends on document order: a
	 * Placemark's name, description, styleUrl, coordinates and geometry flag must all be set
	 * before its closing tag.
	 */
	private static class KMLHandler extends DefaultHandler {

		/**
		 * Text buffer for the element currently being collected; a fresh one starts at each
		 * collected element, and text seen before the first of them is dropped.
		 */
		private StringBuilder string;
		/**
		 * Maps "#id" to icon href, filled when an IconStyle closes and again when a Placemark
		 * closes.
		 */
		private HashMap<String, String> styles = new HashMap<String, String>();

		private String	styleId;
		private String	href;
		private String	name;
		private String	description;
		private String	coordinates;
		private String	styleUrl;

		/**
		 * Set when a Point or LineString closes; handlePlacemark checks point first, so a
		 * Placemark carrying both yields only a pin.
		 */
		private boolean	path;
		private boolean	point;

		private WeakReference<KML> ref;

		public KMLHandler(KML kml) {
			ref = new WeakReference<KML>(kml);
		}

		@Override
		public void startDocument() throws SAXException {
			/* Nothing to do */
		}

		@Override
		public void endDocument() throws SAXException {
			/* Nothing to do */
		}

		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			if (localName.equals("Style")) {
				// The id gets a leading '#' so it matches styleUrl references, e.g. id="red" is
				// stored as "#red".
				styleId = String.format("#%s", atts.getValue("id"));
			} else if (localName.equals("href")) {
				string = new StringBuilder();
			} else if (localName.equals("name")) {
				string = new StringBuilder();
			} else if (localName.equals("description")) {
				string = new StringBuilder();
			} else if (localName.equals("styleUrl")) {
				string = new StringBuilder();
			} else if (localName.equals("coordinates")) {
				string = new StringBuilder();
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (localName.equals("IconStyle")) {
				handleIconStyle();
			} else if (localName.equals("href")) {
				href = string.toString().trim();
			} else if (localName.equals("Placemark")) {
				handlePlacemark();
			} else if (localName.equals("name")) {
				name = string.toString().trim();
			} else if (localName.equals("description")) {
				description = string.toString().trim();
			} else if (localName.equals("styleUrl")) {
				styleUrl = string.toString().trim();
			} else if (localName.equals("Point")) {
				point = true;
			} else if (localName.equals("LineString")) {
				path = true;
			} else if (localName.equals("coordinates")) {
				// Left untrimmed because handlePlacemark splits on whitespace and trims each token
				// itself.
				coordinates = string.toString();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// The parser may deliver one text node in several chunks, so chunks are appended
			// rather than assigned.
			String chars = new String(ch, start, length);
			if (string != null && chars.length() > 0) {
				string.append(chars);
			}
		}

		/**
		 * Records the pair only when both parts are non-empty, then clears both so a later
		 * IconStyle cannot reuse a stale id or href.
		 */
		private void handleIconStyle() {
			if (!TextUtils.isEmpty(styleId) && !TextUtils.isEmpty(href)) {
				styles.put(styleId, href);
			}
			styleId = null;
			href = null;
		}

		private void handlePlacemark() {
			if (point) {
				KMLPin pin = new KMLPin();
				pin.setName(name);
				pin.setDescription(description);
				// Case-insensitive linear lookup; the first matching key wins, and with no match
				// the icon URL stays unset.
				for (Map.Entry<String, String> e : styles.entrySet()) {
					if (e.getKey().equalsIgnoreCase(styleUrl)) {
						pin.setIconUrl(e.getValue());
						break;
					}
				}
				// Tuples look like "lng,lat[,alt]" separated by whitespace; splitting on single
				// whitespace characters leaves empty tokens for runs of spaces, which the isEmpty
				// check skips.
				String[] lines = coordinates.split("\\s");
				for (String line : lines) {
					line = line.trim();
					if (!TextUtils.isEmpty(line)) {
						String[] geo = line.split(",");
						if (geo.length >= 2) {
							double lng;
							double lat;
							try {
								lng = Double.valueOf(geo[0]);
								lat = Double.valueOf(geo[1]);
							} catch (NumberFormatException e) {
								// A tuple with a non-numeric field is skipped and the next one
								// tried.
								continue;
							}
							// GeoPoint takes microdegrees; "10.25,53.5,0" gives latitude 53500000
							// and longitude 10250000, and the int cast truncates toward zero.
							GeoPoint geoPoint = new GeoPoint(
									(int) (lat * 1E6), (int) (lng * 1E6));
							pin.setPoint(geoPoint);
							// A pin takes only the first parseable tuple.
							break;
						}
					}
				}
				ref.get().getPins().add(pin);
			}else if (path) {
				KMLPath path = new KMLPath();
				path.setName(name);
				path.setDescription(description);
				for (Map.Entry<String, String> e : styles.entrySet()) {
					if (e.getKey().equalsIgnoreCase(styleUrl)) {
						path.setIconUrl(e.getValue());
						break;
					}
				}
				String[] lines = coordinates.split("\\s");
				for (String line : lines) {
					line = line.trim();
					if (!TextUtils.isEmpty(line)) {
						String[] geo = line.split(",");
						if (geo.length >= 2) {
							double lng;
							double lat;
							try {
								lng = Double.valueOf(geo[0]);
								lat = Double.valueOf(geo[1]);
							} catch (NumberFormatException e) {
								continue;
							}
							GeoPoint geoPoint = new GeoPoint(
									(int) (lat * 1E6), (int) (lng * 1E6));
							// A path keeps every parseable tuple, in document order.
							path.addPoint(geoPoint);
						}
					}
				}
				ref.get().getPaths().add(path);
			}

			// Registers a style whose id and href are both still pending because no IconStyle
			// closed after them.
			if (!TextUtils.isEmpty(styleId) && !TextUtils.isEmpty(href)) {
				styles.put(styleId, href);
			}

			// Clears per-placemark state so the next Placemark starts without this one's geometry,
			// texts or coordinates.
			point = false;
			path = false;
			name = null;
			description = null;
			coordinates = null;
		}
	}
}
