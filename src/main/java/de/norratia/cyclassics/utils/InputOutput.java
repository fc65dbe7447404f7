package de.norratia.cyclassics.utils;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hilfsklasse fuer die privaten Dateien der App.
 */
public class InputOutput {

	public static final String TAG = InputOutput.class.getSimpleName();

	/**
	 * Schreibt content in die private Datei fileName der App; eine aeltere Datei gleichen Namens
	 * wird ersetzt.
	 */
	public static void writeFileOnMobile(Context context, String content, String fileName) {
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			CyLog.e(TAG, "Datei " + fileName + " nicht geschrieben", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
