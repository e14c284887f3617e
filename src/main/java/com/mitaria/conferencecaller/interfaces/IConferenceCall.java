/*
 * Contract for two calls sharing a boolean flag: one takes strings, the other ints and returns a
 * boolean.
 */
package com.mitaria.conferencecaller.interfaces;

public interface IConferenceCall {

    void DialIntercall(String sICNbr, String sConfNbr, boolean bInstantConf);

    boolean DialIntercallDB(int iDisplayType, int iConfItemID, boolean bInstantConf);
}
