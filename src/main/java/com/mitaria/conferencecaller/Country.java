package com.mitaria.conferencecaller;

public class Country {

    public int iArrayID;
    public String sCountry;
    public String sFlagResourceName;

    /**
     * Fields are public and mutable; the constructor stores its arguments as given.
     */
    Country(int i, String s, String ss) {
        iArrayID = i;
        sCountry = s;
        sFlagResourceName = ss;
    }
}
