/*
 * Imports conference call items from an exported XML document into the app database through
 * DatabaseHelper. XMLConfItemsImport walks the InterCallItems table node and reads each record's
 * fields by the value of each field element's first attribute. It then resolves the item's phone
 * number to a local id and adds the item unless one with the same name already exists. A phone
 * number that a record gives only as an id is looked up by iIDInDB in the supplied ICPhoneNbr
 * list. ReadXML parses a stream with document type declarations refused and checks the document's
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

public class ExportImportXmlConfNbrsPro extends ExportImportXml {

    private DatabaseHelper m_oDBHelper = null;

    public ExportImportXmlConfNbrsPro(Context oContext) {
        super(oContext);
    }

    /**
     * Scans the list in order and returns the sPhoneNbr of the first entry whose iIDInDB equals
     * dbId. It returns null when no entry matches or the list is empty. A null list throws, which
     * the caller's catch turns into a false import result.
     */
    private String getPhoneNumberFromXML(ArrayList<ICPhoneNbr> pAllPhoneNbrs, int dbId) {
        for(ICPhoneNbr n : pAllPhoneNbrs) {
            if(n.iIDInDB==dbId)
                return n.sPhoneNbr;
        }

        return null;
    }

    @Override
    protected boolean ReadXML(InputStream is) {
        DocumentBuilderFactory dbf  = null;
        DocumentBuilder db          = null;
        Document xmldoc             = null;

        String sVersion = "";

        dbf = DocumentBuilderFactory.newInstance();
        // Coalescing joins CDATA sections into the neighbouring text, so each element's value
        // arrives as one text node and the getFirstChild().getNodeValue() reads see the whole
        // string.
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
            // Malformed XML, a DOCTYPE rejected by the feature set above, or a read error all land
            // in the catches below; each is recorded and the read ends with false.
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
        // getElementsByTagName searches all descendants, so the first Version element anywhere
        // under the root is used; item(0) is null when there is none, and an element without child
        // text leaves sVersion empty.
        if(xmlprops!=null && xmlprops.getFirstChild()!=null) {
            sVersion = xmlprops.getFirstChild().getNodeValue();
        }

        if(sVersion.length()==0)
            return false;

        // Only the version string PRO-1 passes, compared without regard to case, so pro-1 matches
        // too.
        if(!sVersion.equalsIgnoreCase("PRO-1"))
            return false;

        return false;

    }

    /**
     * Reads every child element of the "InterCallItems" table node as one conference item. Returns false
     * when pDBHelper is null, the table is missing or any step throws. Items added before the
     * throw stay in the database.
     */
    public boolean XMLConfItemsImport(DatabaseHelper pDBHelper, Element pRoot, ArrayList<ICPhoneNbr> pAllPhoneNbrs) {
        if(pDBHelper==null)
            return false;
        Node                nxtrec;
        NodeList            nodes_childs;
        Node                nodetype;
        String              sNodetype;

        try {
            // A null table node ends the import with false before anything is written.
            Node ntable = GetTableNode(pRoot, "InterCallItems");
            if(ntable == null)
                return false;
            NodeList nrecords = ntable.getChildNodes();
            int imax_table_nodes = nrecords.getLength();
            if (imax_table_nodes > 0) {
                for (int ireca = 0; ireca < imax_table_nodes; ireca++) {

                    // Every field is reset for each record, so a record that omits a field gets
                    // the default here (empty text, -1 for the id and delays, false for favourite)
                    // instead of the previous record's value.
                    String sName = "";
                    String sICNumber = "";
                    String sPhoneNumber = "";
                    String sPIN = "";
                    int iPhoneNumberDBId = -1;
                    int iDelayBeforeConfNbr = -1;
                    int iDelayBeforePIN = -1;
                    boolean bFavorite = false;


                    Node xrec = nrecords.item(ireca);
                    // skip text nodes between the records, such as the whitespace of an indented file
                    if(xrec.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    nodes_childs = xrec.getChildNodes();
                    int imaxchldnodes = nodes_childs.getLength();
                    for (int ichld = 0; ichld < imaxchldnodes; ichld++) {
                        nxtrec = nodes_childs.item(ichld);
                        // skip nodes without attributes (e.g. text nodes)
                        if(nxtrec.getAttributes()==null || nxtrec.getAttributes().getLength()==0)
                            continue;
                        // The field name is the value of the first attribute in the element's
                        // attribute map, whatever that attribute is called, and the element's text
                        // is the field's value.
                        nodetype = nxtrec.getAttributes().item(0);
                        if (nodetype != null) {
                            sNodetype = nodetype.getNodeValue();
                            if (sNodetype != null) {
                                // Names match without regard to case and unknown names are
                                // ignored; an empty element keeps the default. Integer.parseInt
                                // throws on non-numeric text such as 12a, which the outer catch
                                // turns into a false result.
                                if (sNodetype.equalsIgnoreCase("sName")) {
                                    if(nxtrec.getFirstChild()!=null)
                                        sName = nxtrec.getFirstChild().getNodeValue();
                                }
                                else if (sNodetype.equalsIgnoreCase("sICNumber")) {
                                    if(nxtrec.getFirstChild()!=null)
                                        sICNumber = nxtrec.getFirstChild().getNodeValue();
                                }
                                else if(sNodetype.equalsIgnoreCase("iPhoneNbrDBID")) {
                                    if(nxtrec.getFirstChild()!=null)
                                        iPhoneNumberDBId = Integer.parseInt(nxtrec.getFirstChild().getNodeValue());
                                }
                                else if (sNodetype.equalsIgnoreCase("sPIN")) {
                                    if(nxtrec.getFirstChild()!=null)
                                        sPIN = nxtrec.getFirstChild().getNodeValue();
                                }
                                else if (sNodetype.equalsIgnoreCase("PhoneNbr")) {
                                    if(nxtrec.getFirstChild()!=null)
                                        sPhoneNumber = nxtrec.getFirstChild().getNodeValue();
                                }
                                else if (sNodetype.equalsIgnoreCase("bFavorite")) {
                                    // Any non-zero integer means favourite: 1 or 2 give true, 0
                                    // gives false.
                                    if(nxtrec.getFirstChild()!=null)
                                        bFavorite = Integer.parseInt(nxtrec.getFirstChild().getNodeValue())!=0;
                                }
                                else if (sNodetype.equalsIgnoreCase("iDelayBeforeConfNbr")) {
                                    if(nxtrec.getFirstChild()!=null)
                                        iDelayBeforeConfNbr = Integer.parseInt(nxtrec.getFirstChild().getNodeValue());
                                }
                                else if (sNodetype.equalsIgnoreCase("iDelayBeforePIN")) {
                                    if(nxtrec.getFirstChild()!=null)
                                        iDelayBeforePIN = Integer.parseInt(nxtrec.getFirstChild().getNodeValue());
                                }
                            }

                        }
                    }
                    //must get/create icphonenbrs first
                    if(iPhoneNumberDBId!=-1 && (sPhoneNumber==null || sPhoneNumber.length()==0)) {
                        //if no phone number given, use phoneNumberDBId to pick it from the allphonnbrs arraylist
                        sPhoneNumber = getPhoneNumberFromXML(pAllPhoneNbrs, iPhoneNumberDBId);
                    }
                    // Example: a record with iPhoneNbrDBID 5 and no PhoneNbr takes its number from
                    // the list entry whose iIDInDB is 5, and GetICPhoneNumber then replaces 5 with
                    // the local database id for that number. When neither a number nor a list
                    // match exists, iPhoneNumberDBId keeps whatever the record held.
                    if(sPhoneNumber!=null && sPhoneNumber.length()>0) {
                        //get the nbr id / create it.
                        iPhoneNumberDBId = pDBHelper.GetICPhoneNumber(sPhoneNumber);

                    }

                    //now insert conference item if doesn't exist already
                    if (!pDBHelper.DoesConfNameExist(sName)) {
                        // Duplicates are decided by name alone, so a record whose name already
                        // exists is skipped even if its number or PIN differs.
                        pDBHelper.AddNewICCallItem(sName, sICNumber, sPIN, iPhoneNumberDBId, bFavorite, iDelayBeforeConfNbr, iDelayBeforePIN);
                    }



                }

            }
        }
        catch(Exception e) {
            // Any exception is recorded and reported as false. This includes a
            // NumberFormatException from a field, or a null pAllPhoneNbrs when a lookup by id is
            // needed.
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        return true;
    }



}
