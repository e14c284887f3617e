package com.mitaria.conferencecaller.interfaces;

/**
 * Declares the two ways of starting a conference dial-in call.
 */
public interface IConferenceCall {

    void DialIntercall(String sCountry, String sPhoneNbr, boolean bShowDialog);

    /**
     * Takes an int ID, although ICPhoneNbr stores iIDInDB as a long.
     */
    boolean DialIntercallDB(int iIDInDB, int iCity, boolean bShowDialog);
}
