/*
 * Plain mutable record whose constructor sets only three ids; the icon id defaults to -1, the
 * description to an empty string, the tag to zero, and both flags to false.
 */
package com.mitaria.conferencecaller.model;

public class ToolItem {

    public int iToolID;
    public int iResIDToolText;
    public int iResIDToolDesc;
    public int iResIconID = -1;
    public boolean bShowCheckbox = false;
    public String sToolDesc = "";
    public int iTAG = 0;
    public boolean bListSeparator = false;

    public ToolItem(int iToolID, int iResIDToolText, int iResIDToolDesc) {

        this.iToolID = iToolID;
        this.iResIDToolText = iResIDToolText;
        this.iResIDToolDesc = iResIDToolDesc;
    }

}
