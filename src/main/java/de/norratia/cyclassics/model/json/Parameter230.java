package de.norratia.cyclassics.model.json;

/**
 * Field names match the JSON keys. All four route fields share the strecke1kml type.
 */
public class Parameter230 {
	public String anmeldungEnde;
	public String anmeldungLink;
	public String anmeldungStart;
	public String meinErgebnisAlertText;
	public String notrufEnde;
	public String notrufNummer;
	public String notrufStart;
	public String rennenAlertText;
	public String startHeadline;
	public strecke1kml strecke1kml;
	public strecke1kml strecke2kml;
	public strecke1kml strecke3kml;
	public strecke1kml strecke4kml;
}
