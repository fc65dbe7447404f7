/*
 * Compile-time constants holding feature switches and a year value, inlined by the compiler
 * wherever they are read.
 */
package de.norratia.cyclassics.config;

public class Config {
    public static final boolean TEST_MODE = true;

    public static final boolean SHOW_MEIN_ERGEBNIS_MENU = false;
    public static final boolean FAVOURITE_SEARCH_ONLY_2014 = true;
    public static final int YEAR = 2015;

    public static final boolean NOTRUF_TEST_ENABLE = false;
}
