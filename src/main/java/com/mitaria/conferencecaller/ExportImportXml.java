/*
 * Base class for XML imports. ImportFromFile resolves the file name, opens the file, hands the
 * stream to the subclass's ReadXML and closes the stream afterwards. GetTableNode lets subclasses
 * find a named table element in a parsed document, and the constructor's Context is kept for
 * subclasses to use.
 */
package com.mitaria.conferencecaller;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ExportImportXml {
    protected Context m_oContext = null;

    public ExportImportXml(Context context) {
        m_oContext = context;
    }

    /**
     * Scans every descendant table element and compares the value of its first attribute with
     * sTableName, ignoring case. It returns the first match, or null. Which attribute counts as
     * first depends on the parser's attribute order, so the check is exact only when a table
     * element has a single attribute.
     */
    public Node GetTableNode(Element root, String sTableName) {
        int len = root.getElementsByTagName("table").getLength();
        for (int x = 0; x < len; x++) {
            if (sTableName.compareToIgnoreCase(
                    root.getElementsByTagName("table").item(x).getAttributes().item(0).getNodeValue()) == 0) {
                return root.getElementsByTagName("table").item(x);
            }
        }
        return null;
    }

    protected boolean ImportFromFile(String sFileName) {
        boolean bImportOK = false;
        try {
            // A name without the .xml ending gets it appended, so "backup" opens backup.xml.
            if (!sFileName.endsWith(".xml"))
            {
                sFileName = sFileName + ".xml";
            }
            File xmlFile = new File(sFileName);
            // A missing or unreadable file returns false without recording anything.
            if (xmlFile.exists() == false) return false;
            if (xmlFile.canRead() == false) return false;
            InputStream is = null;
            try {
                is = new FileInputStream(xmlFile.getAbsolutePath());
                bImportOK = ReadXML(is);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                        is = null;
                    } catch (Exception e) {
                        //Do nothing
                    }
                }
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return bImportOK;
    }

    protected abstract boolean ReadXML(InputStream is);
}
