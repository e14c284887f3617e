/*
 * Writes SQLite database entries and the app settings into one XML file. export creates a fresh
 * XmlBuilder, opens the database element and walks sqlite_master, calling exportTable for each
 * entry not filtered out; exportTable appends table, row and col elements to that same builder.
 * The settings are then serialized by CSettingsManager into a separate string, which is appended
 * before the database element is closed. writeToFile stores the finished text in a confcaller
 * folder, on external storage when it is mounted and otherwise in the app's files directory.
 */
package com.mitaria.conferencecaller;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.xmlpull.v1.XmlSerializer;

public class DataXmlExporter {

    private SQLiteDatabase db;
    /**
     * Replaced on every export call, so one export's text never carries into the next; exportTable
     * appends to whatever builder export last created.
     */
    private XmlBuilder xmlBuilder;

    public DataXmlExporter(SQLiteDatabase db) {
        super();
        this.db = db;
    }

    /**
     * closeTable runs in finally, so each openTable gets its closing tag even when the query
     * throws. A failure is passed on, so no export reports success with a table missing.
     */
    private void exportTable(String tableName) throws IOException {

        Log.d("ConferenceCaller", "exporting table - " + tableName);
        xmlBuilder.openTable(tableName);

        // Table names cannot be bound as query parameters, so the name is concatenated into the
        // statement.
        String sql = "select * from " + tableName;
        Cursor cur = null;
        try {
            cur = db.rawQuery(sql, new String[0]);
            if (cur.moveToFirst()) {
                int numcols = cur.getColumnCount();
                do {
                    xmlBuilder.openRow();

                    for (int idx = 0; idx < numcols; idx++) {
                        // getString returns null for a SQL NULL, which is written as an empty
                        // column, so the import falls back to the field's default.
                        xmlBuilder.addColumn(cur.getColumnName(idx), cur.getString(idx));

                    }
                    xmlBuilder.closeRow();
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            throw new IOException("exporting table " + tableName + " failed", e);
        } finally {
            if (cur != null)
                cur.close();
            xmlBuilder.closeTable();
        }
    }

    private void writeToFile(Context ctx, String data, String fileName) throws IOException {

        File folder = null;

        // The state string is compared case-insensitively; any state other than mounted falls back
        // to internal storage.
        if (Environment.getExternalStorageState().compareToIgnoreCase(Environment.MEDIA_MOUNTED) == 0) {
            folder = new File(Environment.getExternalStorageDirectory(), "confcaller");
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } else {
            folder = new File(ctx.getFilesDir(), "confcaller");
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }

        File dbFile = new File(folder, fileName);
        // createNewFile does nothing if the file exists, and the FileOutputStream below truncates
        // it, so a previous export with the same name is overwritten.
        dbFile.createNewFile();

        FileChannel out = null;
        // getBytes uses the platform default charset, which on Android is UTF-8 and so matches the
        // encoding declared by start.
        ByteBuffer buff = ByteBuffer.wrap(data.getBytes());
        try {
            out = new FileOutputStream(dbFile).getChannel();
            out.write(buff);
        } finally {
            if (out != null)
                out.close();
        }
    }

    public void export(Context ctx, String name, String exportFileNamePrefix) throws IOException {

        Log.i("ConferenceCaller", "exporting database - " + name + " exportFileNamePrefix=" + exportFileNamePrefix);

        Cursor cur = null;
        xmlBuilder = new XmlBuilder();
        xmlBuilder.start(name);
        try {
            // sqlite_master lists tables as well as indexes, views and triggers, and every name
            // not filtered below is queried with select *.
            cur = db.rawQuery("select * from sqlite_master", new String[0]);
            Log.d("ConferenceCaller", "select * from sqlite_master, cur size " + cur.getCount());
            if (cur.moveToFirst()) {
                do {
                    String tableName = cur.getString(cur.getColumnIndex("name"));
                    Log.d("ConferenceCaller", "table name " + tableName);
                    // skip the metadata tables and the uidx entries
                    if (!tableName.equals("android_metadata")
                            && !tableName.equals("sqlite_sequence") &&
                            !tableName.startsWith("uidx")) {
                        // A failure here is rethrown below as an IOException, so the export stops
                        // before writeToFile runs and nothing is written.
                        exportTable(tableName);
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            throw new IOException("exporting database " + name + " failed", e);
        } finally {
            if (cur != null)
                cur.close();
        }

        // The settings use their own serializer writing into a StringWriter. Its text is appended
        // unescaped by addXML, after the last table and before the closing database tag.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        serializer.setOutput(writer);

        CSettingsManager sm;
        sm = new CSettingsManager();
        sm.XMLSettingsExport(ctx, serializer);

        serializer.endDocument();

        xmlBuilder.addXML(writer.toString());
        // For example, the prefix "backup" gives confcaller/backup.xml.
        writeToFile(ctx, xmlBuilder.end(), exportFileNamePrefix + ".xml");
        Log.i("ConferenceCaller", "exporting database complete");
    }

    /**
     * Builds the whole document as text in one StringBuilder. Nothing checks nesting, so callers
     * must pair each open call with its close call in order.
     */
    class XmlBuilder {
        private final StringBuilder sb = new StringBuilder();

        public XmlBuilder() {
        }

        ;

        void start(String dbName) {

            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append("<database name='").append(dbName).append("'>");
        }

        void openTable(String tableName) {
            sb.append("<table name='").append(tableName).append("'>");
        }

        ;

        void closeTable() {
            sb.append("</table>");
        }

        ;

        void openRow() {
            sb.append("<row>");
        }

        ;

        void closeRow() {
            sb.append("</row>");
        }

        ;

        void addColumn(String name, String val) {
            sb.append("<col name='").append(escape(name)).append("'>").append(escape(val)).append("</col>");
        }

        ;

        // escapes XML special characters; null gives an empty text
        private String escape(String text) {
            if (text == null)
                return "";
            // The ampersand must be replaced first. Otherwise "<" would become "&lt;" and then
            // "&amp;lt;".
            return text.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("'", "&apos;")
                    .replace("\"", "&quot;");
        }

        void addXML(String xml) {
            sb.append(xml);
        }

        /**
         * Closes the root element opened by start and returns the complete document text.
         */
        String end() {
            sb.append("</database>");
            return sb.toString();
        }

        ;

    }
}
