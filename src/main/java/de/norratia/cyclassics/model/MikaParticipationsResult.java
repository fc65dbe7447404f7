/*
 * Holds one participant's result for one race as a mutable bean and derives display text from the
 * stored values. The getters and setters only store and return fields. The derived methods read
 * through the getters, so the values they use must be set first. getErgebnisSummary builds a
 * multi-line text block from names, placings and times, plus the output of getAgeGroupLabel,
 * getAnkunftsZeit and getGeschwindigkeitFormatted. compareTo orders results by place and then by
 * last name.
 */
package de.norratia.cyclassics.model;

public class MikaParticipationsResult implements Comparable<MikaParticipationsResult> {

	private String eventKey;
	/**
	 * getErgebnisSummary shows a value of -1 as a blank placing, and treats placeAgeGroup and
	 * placeNoSex the same way.
	 */
	private int place;
	private String eventTitle;
	/**
	 * Selects the route length used when getGeschwindigkeitFormatted computes the speed itself;
	 * only 55, 100, 155 and 210 map to a length there.
	 */
	private int dist;
	private String raceTitle;
	private String status;
	private String club;
	private String firstname;
	private String lastname;
	private String startNo;
	private String idRace;
	/**
	 * Added to the start time in getAnkunftsZeit, where it is cast to int.
	 */
	private long finishTimeGrossSeconds;
	private String finishTimeGross;
	private String finishTimeNet;
	/**
	 * Used as the elapsed time when getGeschwindigkeitFormatted computes the speed itself.
	 */
	private long finishTimeNetSeconds;
	private String sex;
	private String addressCountry;
	private String addressState;
	private String ageGroup;
	private String nationality;
	private String idEvent;
	private String idMeeting;
	private String meetingTitle;
	private long meetingDate;
	private int placeAgeGroup;
	private int placeNoSex;
	private int birthYear;
	private String addressCity;
	private String idParticipant;

	public String getAddressCity() {
		return addressCity;
	}

	public String getAddressCountry() {
		return addressCountry;
	}

	public String getAddressState() {
		return addressState;
	}

	public String getAgeGroup() {
		return ageGroup;
	}

	public int getBirthYear() {
		return birthYear;
	}

	public String getClub() {
		return club;
	}

	public int getDist() {
		return dist;
	}

	public String getEventKey() {
		return eventKey;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public long getFinishTimeGrossSeconds() {
		return finishTimeGrossSeconds;
	}

	public String getFinishTimeGross() {
		return finishTimeGross;
	}

	public String getFinishTimeNet() {
		return finishTimeNet;
	}

	public long getFinishTimeNetSeconds() {
		return finishTimeNetSeconds;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getIdEvent() {
		return idEvent;
	}

	public String getIdMeeting() {
		return idMeeting;
	}

	public String getIdParticipant() {
		return idParticipant;
	}

	public String getIdRace() {
		return idRace;
	}

	public String getKarte() {
		return karte;
	}

	public String getKml() {
		return kml;
	}

	public String getLastname() {
		return lastname;
	}

	public long getMeetingDate() {
		return meetingDate;
	}

	public String getMeetingTitle() {
		return meetingTitle;
	}

	public String getNationality() {
		return nationality;
	}

	public int getPlace() {
		return place;
	}

	public int getPlaceAgeGroup() {
		return placeAgeGroup;
	}

	public int getPlaceNoSex() {
		return placeNoSex;
	}

	public String getRaceTitle() {
		return raceTitle;
	}

	public String getSex() {
		return sex;
	}

	public String getStartNo() {
		return startNo;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getStatus() {
		return status;
	}

	public void setAddressCity(String addressCity) {
		this.addressCity = addressCity;
	}

	public void setAddressCountry(String addressCountry) {
		this.addressCountry = addressCountry;
	}

	public void setAddressState(String addressState) {
		this.addressState = addressState;
	}

	public void setAgeGroup(String ageGroup) {
		this.ageGroup = ageGroup;
	}

	public void setBirthYear(int birthYear) {
		this.birthYear = birthYear;
	}

	public void setClub(String club) {
		this.club = club;
	}

	public void setDist(int dist) {
		this.dist = dist;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}

	public void setFinishTimeGrossSeconds(long finishTimeGrossSeconds) {
		this.finishTimeGrossSeconds = finishTimeGrossSeconds;
	}

	public void setFinishTimeGross(String finishTimeGross) {
		this.finishTimeGross = finishTimeGross;
	}

	public void setFinishTimeNet(String finishTimeNet) {
		this.finishTimeNet = finishTimeNet;
	}

	public void setFinishTimeNetSeconds(long finishTimeNetSeconds) {
		this.finishTimeNetSeconds = finishTimeNetSeconds;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public void setIdEvent(String idEvent) {
		this.idEvent = idEvent;
	}

	public void setIdMeeting(String idMeeting) {
		this.idMeeting = idMeeting;
	}

	public void setIdParticipant(String idParticipant) {
		this.idParticipant = idParticipant;
	}

	public void setIdRace(String idRace) {
		this.idRace = idRace;
	}

	public void setKarte(String karte) {
		this.karte = karte;
	}

	public void setKml(String kml) {
		this.kml = kml;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public void setMeetingDate(long meetingDate) {
		this.meetingDate = meetingDate;
	}

	public void setMeetingTitle(String meetingTitle) {
		this.meetingTitle = meetingTitle;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public void setPlace(int place) {
		this.place = place;
	}

	public void setPlaceAgeGroup(int placeAgeGroup) {
		this.placeAgeGroup = placeAgeGroup;
	}

	public void setPlaceNoSex(int placeNoSex) {
		this.placeNoSex = placeNoSex;
	}

	public void setRaceTitle(String raceTitle) {
		this.raceTitle = raceTitle;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setStartNo(String startNo) {
		this.startNo = startNo;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setKey_09_label(String key_09_label) {
		this.key_09_label = key_09_label;
	}

	public String getKey_09_label() {
		return key_09_label;
	}
	
	public void setKey_09_zeit(String key_09_zeit) {
		this.key_09_zeit = key_09_zeit;
	}
	
	public String getKey_09_zeit() {
		return key_09_zeit;
	}
	
	public void setKey_09_platz(String key_09_platz) {
		this.key_09_platz = key_09_platz;
	}
	
	public String getKey_09_platz() {
		return key_09_platz;
	}
	
	public void setKey_10_label(String key_10_label) {
		this.key_10_label = key_10_label;
	}
	
	public String getKey_10_label() {
		return key_10_label;
	}
	
	public void setKey_10_zeit(String key_10_zeit) {
		this.key_10_zeit = key_10_zeit;
	}
	
	public String getKey_10_zeit() {
		return key_10_zeit;
	}
	
	public void setKey_10_platz(String key_10_platz) {
		this.key_10_platz = key_10_platz;
	}
	
	public String getKey_10_platz() {
		return key_10_platz;
	}

	public String getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(String totalDistance) {
		this.totalDistance = totalDistance;
	}

	public double getTotalKmPerHour() {
		return totalKmPerHour;
	}

	public void setTotalKmPerHour(double totalKmPerHour) {
		this.totalKmPerHour = totalKmPerHour;
	}
	
	@Override
	public int compareTo(MikaParticipationsResult another) {
		// Sorts ascending by place and falls back to the natural String order of last names when
		// places are equal; e.g. places 3 and 5 give -2, so the 3 comes first.
		if (place != another.place)
			return place - another.place;
		return lastname.compareTo(another.lastname);
	}

	/**
	 * Expected as colon-separated hours, minutes and seconds, which getAnkunftsZeit splits and
	 * parses.
	 */
	private String startTime;
	private String kml;
	private String karte;
	private String key_09_label;
	private String key_09_zeit;
	private String key_09_platz;
	private String key_10_label;
	private String key_10_zeit;
	private String key_10_platz;
	private String totalDistance;
	private String totalHMeters;
	/**
	 * getGeschwindigkeitFormatted prints a positive value directly instead of computing a speed.
	 */
	private double totalKmPerHour;
	
	// Arrival time of day: start time (hh:mm:ss) plus gross finish time
	public String getAnkunftsZeit() {
		// Stays empty when the start time has fewer than three colon-separated parts.
		String ausgabe = "";
		
	 	// Only the first three parts are read, and non-numeric parts make Integer.valueOf throw
	 	// NumberFormatException.
	 	String[] stime = getStartTime().split(":");
	 	if (stime.length >= 3) {		 
	 		int gesamtZeit = (int)getFinishTimeGrossSeconds();
	 		int h = Integer.valueOf(stime[0]); 
			gesamtZeit += h*3600;
			
			int m = Integer.valueOf(stime[1]);
			gesamtZeit += m*60;
			
			int s = Integer.valueOf(stime[2]);
			gesamtZeit += s;
			
			// Splits the total seconds back into hours, minutes and seconds; e.g. start "09:30:00"
			// plus 13500 gross seconds gives 47700, so 13, 15 and 0, formatted as "13:15:00 Uhr".
			h = gesamtZeit/3600;
			m = (gesamtZeit%3600)/60;
			s = ((gesamtZeit%3600)%60);
			
			ausgabe = String.format("%02d:%02d:%02d Uhr", h, m, s);
	 	}
		
		return ausgabe;
	}
	
    public String getErgebnisSummary() {
    	// Every summary line ends in a space and a newline, including the name line built directly
    	// below.
    	String linebreak = " \n";
    	String result = "Name: " + getFirstname() + " " + getLastname() + " (" + getNationality() + ") \n";
    	// The age group text comes from getAgeGroupLabel, so an unrecognized code leaves this
    	// entry empty after the label.
    	result += "Team: ".concat(getClub()).concat(linebreak).concat("Altersklasse: ").concat(getAgeGroupLabel()).concat(linebreak);
    	result += "Startnummer: ".concat(getStartNo()).concat(linebreak).concat("Wertung: ").concat(getEventTitle()).concat(linebreak);
    	// Appending "." and then removing "-1." turns a placing of -1 into an empty string, while
    	// 12 becomes "12.".
    	result += "Platz (MW): ".concat((getPlace() + ".").replace("-1.", "")).concat(linebreak).concat("Platz (AK): ").concat((getPlaceAgeGroup() + ".").replace("-1.", "")).concat(linebreak);
    	result += "Platz (Gesamt): ".concat((getPlaceNoSex() + ".").replace("-1.", "")).concat(linebreak).concat("Zielzeit (Netto): ").concat(getFinishTimeNet()).concat(" h").concat(linebreak);
    	result += "Zielankunft: ".concat(getAnkunftsZeit()).concat(linebreak).concat("Durchschnitt: ").concat(getGeschwindigkeitFormatted()).concat(linebreak);
    	// Each of the two extra blocks is added only when its label is non-null and non-empty, and
    	// the key_10 block is printed before the key_09 block.
    	if (this.getKey_10_label() != null && !this.getKey_10_label().isEmpty())
    	{
    		result += this.getKey_10_label().concat(linebreak);
    		// The place value gets a trailing "." and the time value a trailing " h", matching the
    		// main placings and finish time above.
    		result += "Platz: ".concat(this.getKey_10_platz()).concat(".").concat(linebreak);
        	result += "Zeit: ".concat(this.getKey_10_zeit()).concat(" h").concat(linebreak);
    	}
		if (this.getKey_09_label() != null && !this.getKey_09_label().isEmpty())
		{
			result += this.getKey_09_label().concat(linebreak);
			result += "Platz: ".concat(this.getKey_09_platz()).concat(".").concat(linebreak);
	    	result += "Zeit: ".concat(this.getKey_09_zeit()).concat(" h").concat(linebreak);
		}

    	return result;
    }

    public String getAgeGroupLabel() {
    	// Compares case-insensitively and gives the same label for the M- and W-prefixed code of
    	// each group; any other code yields an empty string.
    	if (ageGroup.equalsIgnoreCase("MJug") || ageGroup.equalsIgnoreCase("WJug"))
    		return "Jugend";
    	else if (ageGroup.equalsIgnoreCase("MJun") || ageGroup.equalsIgnoreCase("WJun"))
    		return "Junioren";
    	else if (ageGroup.equalsIgnoreCase("MHerr") || ageGroup.equalsIgnoreCase("WHerr"))
    		return "Männer";
    	else if (ageGroup.equalsIgnoreCase("MFrau") || ageGroup.equalsIgnoreCase("WFrau"))
    		return "Frauen";
    	else if (ageGroup.equalsIgnoreCase("MSen1") || ageGroup.equalsIgnoreCase("WSen1"))
    		return "Senioren 1";
    	else if (ageGroup.equalsIgnoreCase("MSen2") || ageGroup.equalsIgnoreCase("WSen2"))
    		return "Senioren 2";
    	else if (ageGroup.equalsIgnoreCase("MSen3") || ageGroup.equalsIgnoreCase("WSen3"))
    		return "Senioren 3";
    	else if (ageGroup.equalsIgnoreCase("MSen4") || ageGroup.equalsIgnoreCase("WSen4"))
    		return "Senioren 4";
    	else if (ageGroup.equalsIgnoreCase("MSen5") || ageGroup.equalsIgnoreCase("WSen5"))
    		return "Senioren 5";
    	else if (ageGroup.equalsIgnoreCase("MSen6") || ageGroup.equalsIgnoreCase("WSen6"))
    		return "Senioren 6";	
    	else
    		return "";
    }
    
    public String getGeschwindigkeitFormatted() {
    	String speed = "";
    	double h = 0, km = 0;
    	// Prüfen ob ein in den MIKA-Daten ein Wert vorhanden ist
    	if (getTotalKmPerHour() > 0) {
    		// Two decimals, using the decimal separator of the default locale.
    		speed = String.format("%.02f km/h", getTotalKmPerHour());
    	}
    	else {
	    	// sonst selbst ausrechnen
	    	h = (double)getFinishTimeNetSeconds()/3600;
	    	km = 0;
	    	// Maps the distance key to a route length in km; any other value leaves km at 0.
	    	switch (this.getDist()) {
	    	case 155:
	    		km = 157.2;
	    		break;
	    	case 100:
	    		km = 102.6;
	    		break;
	    	case 210:
	    		km = 216.5;
	    		break;
	    	case 55:
	    		km = 57;
	    		break;
	    	}
	    	// A zero net time or an unmapped distance leaves the result empty; e.g. dist 100 with
	    	// 12000 net seconds gives 3.333 h, and 102.6 / 3.333 = 30.78 km/h.
	    	if (h != 0 && km != 0) {
	    		double kmh = km/h;
	    		speed = String.format("%.02f km/h", kmh);
	    	}
    	}
    	return speed;
    }

	
}
