/*
 * Imports the dial-in phone numbers of an exported XML document into the app database.
 * XMLPhoneNbrImport walks the ICNbrToCall table node and reads each record's fields by the value
 * of each field element's first attribute. It adds the number unless DoesICPhoneNameExist reports
 * a match, and appends an ICPhoneNbr built from the record to lstPhoneNbrs when a list is given.
 * ReadXML parses a stream with document type declarations refused and checks the document's
 * Version element.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ExportImportXmlPhoneNbr extends ExportImportXml {

    private DatabaseHelper m_oDBHelper = null;

    public ExportImportXmlPhoneNbr(Context oContext) {
        super(oContext);
    }


    @Override
    protected boolean ReadXML(InputStream is) {
        DocumentBuilderFactory dbf  = null;
        DocumentBuilder db          = null;
        Document xmldoc             = null;

        String sVersion = "";

        dbf = DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA into the surrounding text, so each field's whole value is the
        // element's first child.
        dbf.setCoalescing(true);

        // refuse document type declarations so no external entities get resolved
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser; entity references stay unexpanded below
        }
        dbf.setExpandEntityReferences(false);

        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        try {
            // Malformed XML, a rejected DOCTYPE or a read error is recorded and ends the read with
            // false.
            xmldoc = db.parse(is);
        } catch (SAXException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);;
            return false;
        }


        Element root       = xmldoc.getDocumentElement();


        //get version
        Element xmlprops = (Element)root.getElementsByTagName("Version").item(0);
        // The first Version element anywhere below the root is used; a missing element or one
        // without text leaves sVersion empty.
        if(xmlprops!=null && xmlprops.getFirstChild()!=null) {
            sVersion = xmlprops.getFirstChild().getNodeValue();
        }

        if(sVersion.length()==0)
            return false;

        if(!sVersion.equalsIgnoreCase("PRO-1"))
            return false;

        return false;



    }

    /**
     * Returns false when pDBHelper is null, the ICNbrToCall table is missing or any step throws;
     * records handled before a throw stay in the database and in lstPhoneNbrs.
     */
    public boolean XMLPhoneNbrImport(DatabaseHelper pDBHelper, Element pRoot, ArrayList<ICPhoneNbr> lstPhoneNbrs) {
        if(pDBHelper==null)
            return false;
        Node                nxtrec;
        NodeList            nodes_childs;
        Node                nodetype;
        String              sNodetype;


        try {
            Node ntable = GetTableNode(pRoot, "ICNbrToCall");
            if(ntable==null)
                return false;
            NodeList nrecords = ntable.getChildNodes();
            int imax_table_nodes = nrecords.getLength();
            if (imax_table_nodes > 0) {
                for (int ireca = 0; ireca < imax_table_nodes; ireca++) {

                    // Defaults are reset for each record; bCity 0 selects the country-level branch
                    // unless the record sets it.
                    String sCountry = "";
                    String sTel = "";
                    String sCity = "";
                    String sFlagResID = "";
                    int idbid = -1;
                    int bCity = 0;

                    Node xrec = nrecords.item(ireca);
                    nodes_childs = xrec.getChildNodes();

                    int imaxchldnodes = nodes_childs.getLength();
                    for (int ichld = 0; ichld < imaxchldnodes; ichld++) {
                        nxtrec = nodes_childs.item(ichld);
                        // skip nodes without attributes (e.g. text nodes)
                        if(nxtrec.getAttributes()==null)
                            continue;
                        // Only a null attribute map is skipped above; an element with no
                        // attributes gives item(0) null and is passed over by the check below.
                        nodetype = nxtrec.getAttributes().item(0);
                        if (nodetype != null) {
                            sNodetype = nodetype.getNodeValue();
                            if (sNodetype != null) {
                                if(sNodetype.equalsIgnoreCase("sCountry")) {
                                    if(nxtrec.getFirstChild()!=null)
                                        sCountry = nxtrec.getFirstChild().getNodeValue();
                                }
                                else if(sNodetype.equalsIgnoreCase("sTel")) {
                                    if(nxtrec.getFirstChild()!=null)
                                        sTel = nxtrec.getFirstChild().getNodeValue();
                                }
                                else if(sNodetype.equalsIgnoreCase("bCity")) {
                                    // bCity keeps the raw integer, and any non-zero value takes
                                    // the city branch below.
                                    if(nxtrec.getFirstChild()!=null)
                                        bCity = Integer.parseInt(nxtrec.getFirstChild().getNodeValue());
                                }
                                else if(sNodetype.equalsIgnoreCase("sCity")) {
                                    if(nxtrec.getFirstChild()!=null)
                                        sCity = nxtrec.getFirstChild().getNodeValue();
                                }
                                else if(sNodetype.equalsIgnoreCase("sFlagResID")) {
                                    if(nxtrec.getFirstChild()!=null)
                                        sFlagResID = nxtrec.getFirstChild().getNodeValue();
                                }
                                //_id
								else if(sNodetype.equalsIgnoreCase("_id")) {
                                    // The record's _id is not written to the database; it only
                                    // goes into the ICPhoneNbr added to lstPhoneNbrs.
                                    if(nxtrec.getFirstChild()!=null)
                                        idbid = Integer.parseInt(nxtrec.getFirstChild().getNodeValue());
                                }

                            }

                        }
                    }

                    // Country-level numbers need a country and are checked for duplicates on
                    // country, an empty city and the number; city numbers also need a city name.
                    // Example: bCity 1 with an empty sCity is not inserted, while bCity 0 with
                    // sCountry France and sTel 0123 is inserted unless that pair already exists.
                    if(bCity==0) {
                        if(sCountry.length()>0 && !pDBHelper.DoesICPhoneNameExist(sCountry, "", sTel)) {
                            pDBHelper.AddNewICPhoneItem(sCountry, sTel, bCity, sCity, sFlagResID);
                        }
                    }
                    else {
                        if(sCity.length()>0 && sCountry.length()>0 && !pDBHelper.DoesICPhoneNameExist(sCountry, sCity, sTel)) {
                            pDBHelper.AddNewICPhoneItem(sCountry, sTel, bCity, sCity, sFlagResID);
                        }
                    }


                    // Each record is appended whether it was inserted, skipped as a duplicate or
                    // lacked a country, so the list keeps the file's _id for every record read.
                    if(lstPhoneNbrs!=null) {
                        lstPhoneNbrs.add(new ICPhoneNbr(idbid, sCountry, sTel, bCity, sCity, sFlagResID));
                    }
				}

			}
        }
        catch(Exception e) {
            // A non-numeric bCity or _id raises NumberFormatException; it is recorded and the
            // import reports false.
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        return true;
    }

}
