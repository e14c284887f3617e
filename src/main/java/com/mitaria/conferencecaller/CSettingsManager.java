/*
 * Stores every setting as a string in the private "settings" SharedPreferences file, with typed
 * overloads that convert ints, longs and booleans to and from that string form. Every save goes
 * through the string SaveSetting, which applies the edit and then tells BackupManager that the
 * data changed. The export method writes each stored key as a child tag of a Settings element
 * through a caller-supplied XmlSerializer. The import method reads such a Settings element back
 * through SaveSetting, so an export followed by an import restores the stored strings. Booleans
 * are kept as "1" or "0", which is the form the boolean getter parses.
 */
package com.mitaria.conferencecaller;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class CSettingsManager
{
    /**
     * Returns defaultValue only when the key is absent; a stored empty string is returned as is.
     * Throws IllegalArgumentException for a null context or a null or empty key.
     */
    public static String GetSetting(Context oContext, String sKey, String defaultValue) {
        if(oContext == null) throw new IllegalArgumentException("context == null");
        if (TextUtils.isEmpty(sKey)) throw new IllegalArgumentException("sKey is null or empty");

        SharedPreferences oSharedPreferences = oContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return oSharedPreferences.getString(sKey, defaultValue);
    }

    public static void SaveSetting(Context oContext, String sKey, String sValue) {
        if(oContext == null) throw new IllegalArgumentException("context == null");
        if (TextUtils.isEmpty(sKey)) throw new IllegalArgumentException("sKey is null or empty");

        SharedPreferences oSharedPreferences = oContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // GetSetting straight after sees the new value. The dataChanged call that follows asks the
        // backup service to schedule a backup of the app's data.
        SharedPreferences.Editor editor = oSharedPreferences.edit();
        editor.putString(sKey, sValue);
        editor.apply();
        (new BackupManager(oContext)).dataChanged();
    }

    /**
     * Writes the pair as an element with text content. A null value becomes an empty element,
     * which the import reads back as a null value that removes the key.
     */
    private static void addXMLTagValue(XmlSerializer serializer, String sName, String sValue) throws IOException {
        if(serializer == null) throw new IllegalArgumentException("serializer == null");

        serializer.startTag(null, sName);
        if(sValue != null) {
            serializer.text(sValue);
        } else {
            serializer.text("");
        }
        serializer.endTag(null, sName);
    }

    /**
     * Unlike the other members, this method is not static. The Settings end tag is written in
     * finally, so the element is closed even if a value fails. Such a failure is recorded in
     * Crashlytics and makes the result false. Values saved by SaveSetting are strings, so toString
     * returns them unchanged.
     */
    public boolean XMLSettingsExport(Context oContext, XmlSerializer serializer) throws IOException {
        if (oContext == null) throw new IllegalArgumentException("context == null");

        boolean bResult = false;
        try {
            serializer.startTag("", "Settings");

            SharedPreferences oSharedPreferences = oContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
            Map<String,?> keys = oSharedPreferences.getAll();
            for(Map.Entry<String,?> entry : keys.entrySet()) {
                addXMLTagValue(serializer, entry.getKey(), entry.getValue().toString());
            }
            bResult = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        finally {
            serializer.endTag("","Settings");
        }
        return bResult;
    }

    /**
     * Saves each child element of the first Settings element as a setting, using the tag name as key and
     * its first child's text as value. An empty element yields a null value, and putString with
     * null removes that key. "premium" is skipped: only a purchase sets it.
     */
    public boolean XMLSettingsImport(Context oContext, Element elem) {
        if (oContext == null) throw new IllegalArgumentException("context == null");

        boolean bResult = false;
        try {
            // getElementsByTagName searches all descendants, so a Settings element nested anywhere
            // under elem is found; only the first one is used.
            NodeList nodeList = elem.getElementsByTagName("Settings");
            if(nodeList.getLength() > 0) {
                // An exception partway through the children is recorded but still leaves the
                // result true, and settings saved before it stay saved.
                try {
                    NodeList nList1 = ((Element)nodeList.item(0)).getChildNodes();
                    int iLenCh = nList1.getLength();
                    for(int i = 0; i < iLenCh; i++) {
                        // skip text nodes, such as the whitespace of an indented file
                        if(nList1.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                        Element elemI = (Element)nList1.item(i);
                        String sName = elemI.getTagName();
                        String sValue = null;
                        // Only the first child node is read: an element whose only child is the
                        // text 1 gives "1", and a value split across several child nodes keeps
                        // only its first part.
                        if(elemI.getFirstChild() != null) sValue = elemI.getFirstChild().getNodeValue();
                        if(!TextUtils.isEmpty(sName) && !sName.equals("premium")) {
                            CSettingsManager.SaveSetting(oContext, sName, sValue);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // The result is true even when no Settings element exists. Only an exception outside
            // the inner loop, such as a null elem, gives false.
            bResult = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return bResult;
    }


    /**
     * Parses the stored string as a decimal int, so a stored "42" returns 42. A missing key or an
     * empty string returns defaultValue, and a non-numeric string makes Integer.parseInt throw
     * NumberFormatException to the caller.
     */
    public static int GetSetting(Context oContext, String sKey, int defaultValue) {
        int iResult = defaultValue;
        String sTemp = GetSetting(oContext, sKey, null);
        if(sTemp != null) {
            if(sTemp.length() > 0) iResult = Integer.parseInt(sTemp);
        }
        return iResult;
    }

    /**
     * Expects the "1"/"0" form that the boolean SaveSetting writes. Any nonzero number counts as
     * true, so "2" gives true and "0" gives false, while the text "true" makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static boolean GetSetting(Context oContext, String sKey, boolean defaultValue) {
        boolean bResult = defaultValue;
        String sTemp = GetSetting(oContext, sKey, null);
        if(sTemp != null) {
            if(sTemp.length() > 0) bResult = Integer.parseInt(sTemp) != 0;
        }
        return bResult;
    }

    public static void SaveSetting(Context oContext, String sKey, int iValue) {
        SaveSetting(oContext, sKey, String.valueOf(iValue));
    }
    /**
     * The value is stored as decimal text. The only reader here is the int getter, which uses
     * Integer.parseInt, so a long reads back only when it lies within the int range.
     */
    public static void SaveSetting(Context oContext, String sKey, long iValue) {
        SaveSetting(oContext, sKey, String.valueOf(iValue));
    }

    /**
     * Stored as "1" or "0" to match the boolean getter. The int getter can also read it, so
     * GetSetting(ctx, key, 0) == 1 tests a boolean saved here.
     */
    public static void SaveSetting(Context oContext, String sKey, boolean bValue) {
        if(bValue)
            SaveSetting(oContext, sKey, "1");
        else
            SaveSetting(oContext, sKey, "0");
    }
}
