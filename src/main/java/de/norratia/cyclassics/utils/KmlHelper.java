package de.norratia.cyclassics.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Hilfsklasse um die Kml-Dateien vom Server herunter zu laden, lokal
 * abzuspeichern und bei Bedarf wieder auszulesen.
 * 
 */
public class KmlHelper extends AsyncTask<String, Void, String> {

	public final static String STRECKE1 = "strecke1";
	public final static String STRECKE2 = "strecke2";
	public final static String STRECKE3 = "strecke3";
	public final static String STRECKE4 = "strecke4";

	private Context mContext;

	public KmlHelper(Context context) {
		super();
		mContext = context;
	}

	/**
	 * params[0] is the link and params[1] the file name; fewer than two params throws. Returns the
	 * downloaded text. On a malformed URL or a read error it returns null and writes no file.
	 */
	@Override
	protected String doInBackground(final String... params) {
		/**
		 * Link fuer die KML Datei
		 */
		String link = cleanKmlLink(params[0]);
		/**
		 * Param 2: Dateiname, unter dem die KML gespeichert wird
		 */
		String fileName = params[1];

		/**
		 * StringBuilder in dem die KML reinkommt
		 */
		final StringBuilder stringBuilder = new StringBuilder();

		BufferedReader reader = null;
		try {
			URL uri = new URL(link);
			reader = new BufferedReader(new InputStreamReader(uri.openStream()));

			String line = "";
			while ((line = reader.readLine()) != null) {
				// Every line, the last included, ends with the platform separator, so the stored
				// text can differ from the server's line endings.
				stringBuilder.append(line).append(
						System.getProperty("line.separator"));
			}

		} catch (MalformedURLException e) {
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		
		/**
		 * Kmls in private Files des Mobiles speichern
		 */
		InputOutput.writeFileOnMobile(mContext, stringBuilder.toString(),
				fileName);

		return stringBuilder.toString();
	}

	/**
	 * Hilfsmethode um einen Identifier fuer zB die Namen in den internen Files dem Handy zu machen
	 * @param streckenVersion Streckenversion INT
	 * @param streckenName Streckenname STRING
	 * @return gibt die Identifier zurueck
	 */
	public static String getKmlFileIdentifier(int streckenVersion,
			String streckenName) {
		// Version 3 of "strecke1" gives "strecke1_3.kml", the form getLatestLocalFilePath parses
		// back.
		return streckenName + "_" + streckenVersion + ".kml";
	}

	/**
	 * 
	 * Uebersetzt den Link in einen fuer das Auslesen des KMLs genutzten String
	 */
	public static String cleanKmlLink(String link) {
		// Only the first matching digit is handled, and all of its occurrences are replaced;
		// "strecke1kml" becomes "strecke1.kml".
		if (link.contains("1kml")) {
			link = link.replace("1kml", "1.kml");
		} else if (link.contains("2kml")) {
			link = link.replace("2kml", "2.kml");
		} else if (link.contains("3kml")) {
			link = link.replace("3kml", "3.kml");
		} else if (link.contains("4kml")) {
			link = link.replace("4kml", "4.kml");
		}
		return link;
	}

	/**
	 * Methode um alle KML Files "zu bereinigen" also Methode dient dazu alle
	 * Kml Files zu loeschen.
	 * 
	 * @param context
	 *            Context der App
	 */
	public static void cleanDirectory(Context context) {

		File files = context.getFilesDir();

		/**
		 * alle Verzeichnisse auslesen
		 */
		String[] fileNames = files.list();

		/**
		 * Alle Files testen ob Kml Datei
		 */
		for (String s : fileNames) {

			// Deletes every file whose name contains ".kml" anywhere; a failed delete is ignored.
			if (s.contains(".kml")) {
				/**
				 * Datei wird geoeffnet und geloescht
				 */
				File f = new File(files, s);
				f.delete();
			}
		}

	}

	/**
	 * Sucht unter den lokal gespeicherten Kml Dateien einer Strecke die mit
	 * der hoechsten Versionsnummer.
	 * 
	 * @param context
	 *            Context
	 * @param streckenName
	 *            Streckenname
	 * @return Dateiname der neuesten Version oder null
	 */
	public static String getLatestLocalFilePath(Context context,
			String streckenName) {

		File files = context.getFilesDir();

		/**
		 * alle Verzeichnisse auslesen
		 */
		String[] fileNames = files.list();

		/**
		 * temp Datei um Versionsnummer zu speichern
		 */
		int tmp = 1;

		/**
		 * Variable, damit die neueste Version zurueck gegeben werden
		 * kann.
		 */
		String kmlFileName = null;

		/**
		 * Alle Files testen ob Kml Datei
		 */
		for (String s : fileNames) {

			// Matches by substring. What is left after removing the name, "_" and ".kml" must be
			// an integer, or parseInt throws: "strecke2_7.kml" gives 7.
			if (s.contains(streckenName)) {

				/*
				 * Erst Streckenname abschneiden und dann Zahl als int.
				 */
				String newStr = s.replace(streckenName, "");
				newStr = newStr.replace("_", "");
				newStr = newStr.replace(".kml", "");

				// Because tmp starts at 1 and the comparison is >=, version 0 and negative
				// versions are never chosen, and on equal versions the file listed later wins.
				int pos = Integer.parseInt(newStr);

				/**
				 * wenn die Version neuer ist, dann neuste Version updaten
				 */
				if (pos >= tmp) {
					/**
					 * neuste Versionsnumemr fuer Rueckgabewert 1
					 */
					tmp = pos;
					/**
					 * neuste Versionsfile fuer Rueckgabewert 1
					 */
					kmlFileName = s;
				}
			}

		}

		// null when no file with this name and a version of at least 1 exists.
		return kmlFileName;

	}

	/**
	 * Alten JSON Link ("Elite-,100-,155-,55 Kml") der passenden Strecke
	 * zuordnen und deren neueste lokale Kml Datei liefern.
	 * 
	 * @param context
	 *            Context
	 * @param vktFilePath
	 *            alter Kml Pfad
	 * @return Dateiname der neuesten Version oder null
	 */
	public static String getLatestLocalFilePathFromOldJsonKml(Context context,
			String vktFilePath) {

		// Maps the old link's suffix to a route number, checked in this order: 55 (not 155, whose
		// name ends in 55.kml too) to 1, 100 to 2, 155 to 3, Elite to 4.
		int strecke = 0;

		String kmlTmp55 = "55.kml";
		String kmlTmp100 = "100.kml";
		String kmlTmp155 = "155.kml";
		String kmlElite = "Elite.kml";

		if (vktFilePath.contains(kmlTmp55) && !vktFilePath.contains(kmlTmp155)) {
			strecke = 1;
		} else if (vktFilePath.contains(kmlTmp100)) {
			strecke = 2;
		} else if (vktFilePath.contains(kmlTmp155)) {
			strecke = 3;
		} else if (vktFilePath.contains(kmlElite)) {
			strecke = 4;
		}

		String tmpVktFileName = null;

		switch (strecke) {

		case 1:
			tmpVktFileName = getLatestLocalFilePath(context,
					KmlHelper.STRECKE1);
			break;
		case 2:
			tmpVktFileName = getLatestLocalFilePath(context,
					KmlHelper.STRECKE2);
			break;
		case 3:
			tmpVktFileName = getLatestLocalFilePath(context,
					KmlHelper.STRECKE3);
			break;
		case 4:
			tmpVktFileName = getLatestLocalFilePath(context,
					KmlHelper.STRECKE4);
			break;

		}

		// null when no suffix matched and strecke stayed 0, or when that route has no local file.
		return tmpVktFileName;

	}

}
