/*
 * Keeps a fixed, lazily built list of three races, each a name plus a display title, and looks
 * races up by name. Both static accessors build the list on first use through init.
 */
package de.norratia.cyclassics.model;

import java.util.ArrayList;

public class Race {
	public final String name;
	public final String title;
	
	/**
	 * Null until the first getRaces or getRace call; after that the same list is returned and
	 * searched.
	 */
	private static ArrayList<Race> races;
	
	private Race(String name, String title)
	{
		this.name = name;
		this.title = title;
	}
	
	private static void init()
	{
		Race race60, race120, racePro;
		race60 = new Race("60", "60 km");
		race120 = new Race("120", "120 km");
		racePro = new Race("Pro", "ProRace");
		Race.races = new ArrayList<Race>();
		races.add(race60); races.add(race120); races.add(racePro); 
	}
	
	/**
	 * Returns the shared list itself, so changes made by callers affect later getRace lookups.
	 */
	public static ArrayList<Race> getRaces()
	{
		if (Race.races==null)
			init();
		
		return Race.races;
	}
	
	/**
	 * Matches names case-insensitively, e.g. "pro" finds the ProRace entry, and returns null when
	 * nothing matches.
	 */
	public static Race getRace(String name)
	{
		if (Race.races==null)
			init();
		
		Race race;
		for(int i = 0, count = races.size(); i<count; i++) {
			race = races.get(i);
			if(race.name.equalsIgnoreCase(name))
				return race;
		}
		
		return null;
	}
	
    @Override
    public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
    }

    /**
     * Like hashCode, equality uses only name, and it compares case-sensitively, unlike getRace.
     */
    @Override
    public boolean equals(Object obj) {
            if (this == obj)
                    return true;
            if (obj == null)
                    return false;
            if (getClass() != obj.getClass())
                    return false;
            Race other = (Race) obj;
            if (name == null) {
                    if (other.name != null)
                            return false;
            } else if (!name.equals(other.name))
                    return false;
            return true;
    }
}
