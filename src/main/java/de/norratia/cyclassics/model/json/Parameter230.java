package de.norratia.cyclassics.model.json;

/**
 * Field names match the JSON keys. All four route fields share the StreckeKml type.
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
	public StreckeKml strecke1kml;
	public StreckeKml strecke2kml;
	public StreckeKml strecke3kml;
	public StreckeKml strecke4kml;
}
