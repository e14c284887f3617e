/*
 * Imports a full user-data XML backup into the database. ImportAllUserDataFromFile stores the
 * DatabaseHelper in a field and calls the base ImportFromFile, which calls back into ReadXML.
 * ReadXML parses the stream, checks the Version element and, for files with no version value, runs
 * XMLImportUserData. That step applies the settings, then the phone numbers, then the conference
 * items, and passes the imported phone numbers on to the conference item import.
 */
package com.mitaria.conferencecaller;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitaria.conferencecaller.model.ICPhoneNbr;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ExportImportXmlAllUserData extends ExportImportXml{
    /**
     * Set by ImportAllUserDataFromFile before the import starts. ReadXML has no helper parameter,
     * so it reads the helper from this field.
     */
    private DatabaseHelper m_oDBHelper = null;

    //Import
    private boolean XMLImportUserData(DatabaseHelper helper, Element root) {
        boolean bOK = false;
        try {
            //Settings
            CSettingsManager objSettingsManager = new CSettingsManager();
            // Settings are imported first, and their result does not affect bOK.
            objSettingsManager.XMLSettingsImport(m_oContext, root);

            //Phone Numbers
            ArrayList<ICPhoneNbr> oarrPhoneNbrs = new ArrayList<ICPhoneNbr>();
            ExportImportXmlPhoneNbr objPhoneNbrImport = new ExportImportXmlPhoneNbr(m_oContext);
            // Conference items are imported only after a successful phone number import. The list
            // filled here is handed on to that step.
            bOK = objPhoneNbrImport.XMLPhoneNbrImport(helper, root, oarrPhoneNbrs);

            //Conf items
            if (bOK) {
                ExportImportXmlConfNbrsPro objConfItemsImport = new ExportImportXmlConfNbrsPro(m_oContext);
                bOK = objConfItemsImport.XMLConfItemsImport(helper, root, oarrPhoneNbrs);
            }
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Returns false when either step fails or when anything throws.
        return bOK;
    }

    ExportImportXmlAllUserData(Context context) {
        super(context);
    }

    public boolean ImportAllUserDataFromFile(String sFileName, DatabaseHelper oDBHelper) {
        boolean bImportOK = false;
        try {
            // The helper must be stored before ImportFromFile runs, because ReadXML, which
            // ImportFromFile calls, passes this field to XMLImportUserData.
            m_oDBHelper = oDBHelper;
            bImportOK = ImportFromFile(sFileName);
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return bImportOK;
    }

    @Override
    protected boolean ReadXML(InputStream is) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Coalescing joins CDATA sections into the surrounding text, so the Version value is read
        // from a single text child.
        factory.setCoalescing(true);
        // Do not resolve external entities from the imported file, where the parser supports it
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            //Not supported by this parser
        }
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        Document document;
        try {
            document = builder.parse(is);
        } catch (SAXException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        Element root = document.getDocumentElement();
        if (root == null) {
            return false;
        } else {
            // Only the first Version element anywhere under the root counts. A missing element, or
            // one with no child, leaves the value empty.
            NodeList nodes = root.getElementsByTagName("Version");
            String firstNodeValue = "";
            if (nodes != null) {
                Element firstElement = (Element) nodes.item(0);
                if (firstElement != null) {
                    if (firstElement.getFirstChild() != null) {
                        firstNodeValue = firstElement.getFirstChild().getNodeValue();
                    } else {
                        firstNodeValue = "";
                    }
                }
            }
            // An empty Version is the only case this class imports. Any other value returns false
            // without touching the database.
            if (firstNodeValue.length() == 0) {
                return XMLImportUserData(m_oDBHelper, root);
            }
            else if (firstNodeValue.equalsIgnoreCase("PRO-1")) {
                //PRO-1 files are not imported
            }
        }
        return false;
    }

}
