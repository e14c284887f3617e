/*
 * Plain holder for one country: an array index, a country string and a flag resource name, set
 * once by the package-private constructor.
 */
package com.mitaria.conferencecaller;

public class Country {

    public int iArrayID;
    public String sCountry;
    public String sFlagResourceName;

    Country(int iArrayID, String sCountry, String sFlagResourceName) {
        this.iArrayID = iArrayID;
        this.sCountry = sCountry;
        this.sFlagResourceName = sFlagResourceName;
    }
}
