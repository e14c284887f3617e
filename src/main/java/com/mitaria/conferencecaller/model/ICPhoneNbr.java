/*
 * Mutable holder for one entry: the constructor sets six public fields once, while bListSeparator
 * starts false and changes only when a caller assigns it directly.
 */
package com.mitaria.conferencecaller.model;

public class ICPhoneNbr {

    public long iIDInDB;
    public String sCountry;
    public String sPhoneNbr;

    public int iCity;
    public String sCity;
    public String sFlagResourceName;

    public  boolean bListSeparator = false;

    public ICPhoneNbr(long iIDInDB, String sCountry, String sPhoneNbr, int iCity, String sCity, String sFlagResourceName) {

        this.iIDInDB = iIDInDB;
        this.sCountry = sCountry;
        this.sPhoneNbr = sPhoneNbr;
        this.iCity = iCity;
        this.sCity = sCity;
        this.sFlagResourceName = sFlagResourceName;
    }
}
