/*
 * Drives a settings and utilities screen: it builds a list of tool rows from stored settings, and
 * a tap on a row is dispatched by its tool id to a choice dialog, another activity, a background
 * XML export or import, or the premium purchase flow. All rows live in one adapter-backed list.
 * Later handlers find a row by id, change its fields in place and call notifyDataSetChanged. The
 * billing connection opens in onCreate, and product details must arrive before a purchase can
 * launch. Purchase results are saved under the "premium" setting, which decides whether the
 * premium row is built next time.
 */
package com.mitaria.conferencecaller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.BillingClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitaria.conferencecaller.model.ToolItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Registered as the billing client's purchase-update listener and passed as the acknowledgement
 * listener, so purchase outcomes arrive in onPurchasesUpdated and acknowledgement results in
 * onAcknowledgePurchaseResponse.
 */
public class Tools extends androidx.appcompat.app.AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    private ListView m_ListView = null;
    private DatabaseHelper m_oDBHelper = null;
    /**
     * Backing list handed to the adapter in onCreate; the adapter's add and clear calls change
     * this same list, and FillToolArray does nothing while it is still null.
     */
    private ArrayList<ToolItem> m_ToolItems = null;
    private ToolItemListviewAdapter m_adapter;
    private int m_iSortType = 1;
    private Resources m_res;
    /**
     * Built in onCreate and attached by getView to every shown checkbox, so one handler serves all
     * checkbox rows and tells them apart by the row tag.
     */
    private View.OnClickListener m_CheckBoxClick;
    /**
     * Stays null until a product-details response naming "premium" or "android.test.purchased"
     * arrives; PurchasePremium builds its flow from whatever is held here at tap time.
     */
    private com.android.billingclient.api.ProductDetails skuDetailsPremium = null;

    /**
     * Single progress dialog shared by onCreateDialog, the export/import task and onDestroy; the
     * task dismisses it and sets it back to null when it ends or is cancelled.
     */
    private ProgressDialog m_ProgressDialog = null;

    /**
     * The delay settings store an index into this array rather than a number of seconds, so a
     * stored 3 shows as "12 seconds" and a stored 0 as "3 seconds".
     */
    public static final CharSequence[] items = {"3 seconds", "6 seconds", "9 seconds", "12 seconds", "15 seconds", "18 seconds"};

    private BillingClient mBillingClient;
    /**
     * Mirrors the "premium" setting; read when the list is built and set to true by
     * handlePurchase, the purchase-history response and the code 7 branch of onPurchasesUpdated.
     */
    private boolean mAdFree;

    /**
     * Adapter with two row layouts: separator rows (bListSeparator set) and normal tool rows with
     * two texts and an optional checkbox.
     */
    private class ToolItemListviewAdapter extends ArrayAdapter<ToolItem> {
        private LayoutInflater m_Inflater;
        private ArrayList<ToolItem> m_items;

        public ToolItemListviewAdapter(Context context, int textViewResourceId, ArrayList<ToolItem> items) {
            super(context, textViewResourceId, items);
            m_items = items;

            m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Separators return type 0 and all other rows 1, which keeps the list from handing a
         * separator's recycled view to a normal row or the reverse; a null item counts as a normal
         * row.
         */
        @Override
        public int getItemViewType(int position) {
            ToolItem toolitem = m_items.get(position);
            if (toolitem != null && toolitem.bListSeparator) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * A recycled convertView is reused as is, which is valid only because getItemViewType
         * guarantees it came from the same layout; any exception while binding is recorded and the
         * view is still returned.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            try {
                ToolItem tool_item = m_items.get(position);
                if (v == null) {
                    if (tool_item != null && tool_item.bListSeparator) {
                        v = m_Inflater.inflate(R.layout.toolsrowsep, parent, false);
                    } else {
                        v = m_Inflater.inflate(R.layout.toolsrow, parent, false);
                    }
                }

                if (tool_item != null) {
                    if (tool_item.bListSeparator) {
                        TextView textTop = v.findViewById(R.id.tool_item_toptext);
                        // Separators pass the resource id straight to setText, whereas normal rows
                        // resolve it through m_res first; both end up showing the same string.
                        if (textTop != null) textTop.setText(tool_item.iResIDToolText);
                    } else {

                        // The row tag carries the tool id, read back by the checkbox click handler
                        v.setTag(String.valueOf(tool_item.iToolID));

                        TextView textTop = v.findViewById(R.id.tool_item_toptext);
                        TextView textBottom = v.findViewById(R.id.tool_item_bottomtext);

                        if (textTop != null) textTop.setText(m_res.getString(tool_item.iResIDToolText));
                        // An iResIDToolDesc of -1 means the description is held as text in
                        // sToolDesc, which is how rows with runtime values such as the delays, the
                        // version or the chosen conference show their current value.
                        if (tool_item.iResIDToolDesc != -1) {
                            if (textBottom != null)
                                textBottom.setText(m_res.getString(tool_item.iResIDToolDesc));
                        } else {
                            if (textBottom != null) textBottom.setText(tool_item.sToolDesc);
                        }

                        // The click handler reads the tool id from the checkbox's direct parent,
                        // so the checkbox must stay a direct child of the row's root view in the
                        // toolsrow layout.
                        CheckBox checkbox = v.findViewById(R.id.checkbox);

                        if (tool_item.bShowCheckbox) {
                            checkbox.setVisibility(View.VISIBLE);
                            // For checkbox rows iTAG holds the setting value: 1 checks the box and
                            // any other value clears it.
                            if (tool_item.iTAG == 1) {
                                checkbox.setChecked(true);
                            } else {
                                checkbox.setChecked(false);
                            }
                            checkbox.setOnClickListener(m_CheckBoxClick);
                        } else checkbox.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return v;
        }

        /**
         * Separator rows are disabled so they ignore taps and never reach the item click handler;
         * a null item stays enabled.
         */
        public boolean isEnabled(int position) {
            ToolItem toolitem = m_items.get(position);
            if (toolitem != null && toolitem.bListSeparator) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Must match the number of distinct values getItemViewType returns (0 and 1).
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Runs either the export (action 0) or the import (action 1) off the main thread; an import
     * takes the chosen path as its single parameter, an export takes none.
     */
    private class ExportImportAllUserDataXMLTask extends AsyncTask<String, Void, String> {
        private int m_iAction = 0;
        private boolean m_bResult = false;

        public ExportImportAllUserDataXMLTask(int iAction) {
            super();
            m_iAction = iAction;
        }

        /**
         * On cancel the progress dialog still closes and, for an import, the refresh broadcast
         * still goes out, so it is sent whether the import ran to the end or not.
         */
        @Override
        protected void onCancelled() {
            try {
                if (m_ProgressDialog != null) {
                    m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            switch (m_iAction) {
                case 1:
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW"));
                    break;
            }

            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Managed dialogs are cached by id, so removing first makes showDialog call
            // onCreateDialog again and register a fresh dialog in m_ProgressDialog; id 4 carries
            // the import message and id 3 the export message.
            switch (m_iAction) {
                case 1:
                    removeDialog(4);
                    showDialog(4);
                    break;

                case 0:
                    removeDialog(3);
                    showDialog(3);
                    break;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // m_bResult is set only when the chosen action returns without throwing; for an
                // import it takes whatever the importer returns.
                switch (m_iAction) {
                    case 1:
                        m_bResult = new ExportImportXmlAllUserData(getBaseContext()).ImportAllUserDataFromFile(params[0], m_oDBHelper);
                        break;

                    case 0:
                        DataXmlExporter exporter = new DataXmlExporter(m_oDBHelper.getSQLiteDatabase());
                        // Produces a stamp of the form yyyy-mm-dd_HH_MM from the current local
                        // time, so the export name changes each minute and two exports in the same
                        // minute get the same name.
                        String dateString = String.format(Locale.getDefault(), "%1$tF_%1$tH_%1$tM", Calendar.getInstance());
                        exporter.export(Tools.this, "ConfCaller.db", "confcaller_" + dateString);
                        m_bResult = true;
                        break;
                }

                // A null return tells onPostExecute that no exception occurred.
                return null;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // When an exception lands here m_bResult is still false, so onPostExecute takes
                // its plain failure branch.
                return e.getMessage();
            }
        }

        /**
         * The dialog is closed and the import refresh broadcast sent before the cancel check, so
         * both happen even for a cancelled task; only the toasts are skipped.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                if (m_ProgressDialog != null) {
                    m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            switch (m_iAction) {
                case 1:
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW"));
                    break;
            }

            if (isCancelled()) return;
            else {
                try {
                    // Success toasts need both a true m_bResult and a null result; a false
                    // m_bResult, for example when the importer returns false, gives the failure
                    // toast without any message.
                    if (m_bResult) {
                        if (result == null) {
                            switch (m_iAction) {
                                case 1:
                                    Toast.makeText(Tools.this, getString(R.string.tool_importuserdata_successful), Toast.LENGTH_SHORT).show();
                                    break;

                                case 0:
                                    Toast.makeText(Tools.this, "Export successful!", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } else {
                            switch (m_iAction) {
                                case 1:
                                    Toast.makeText(Tools.this, getString(R.string.tool_importuserdata_failed) + result, Toast.LENGTH_SHORT).show();
                                    break;

                                case 0:
                                    Toast.makeText(Tools.this, "Export failed: " + result, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    } else {
                        switch (m_iAction) {
                            case 1:
                                Toast.makeText(Tools.this, getString(R.string.tool_importuserdata_failed), Toast.LENGTH_SHORT).show();
                                break;

                            case 0:
                                Toast.makeText(Tools.this, "Export failed!", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Rebuilds the rows and reattaches the adapter; onCreate is the only caller, so later changes
     * update existing rows in place instead of calling this again.
     */
    private void FillListView() {
        FillToolArray();
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
            m_ListView.setAdapter(m_adapter);
        }
    }

    private void FillToolArray() {
        if (m_ToolItems == null) return;

        // Clearing first keeps repeated calls from duplicating rows.
        m_adapter.clear();

        // The premium row is built only when no purchase has been saved; since the list is built
        // once, a purchase made on this screen leaves the row in place and only its description
        // changes.
        mAdFree = CSettingsManager.GetSetting(this, "premium", false);
        if (!mAdFree) {
            ToolItem PremiumToolItem = new ToolItem(16, R.string.tool_setting_premium_txt, -1);
            PremiumToolItem.sToolDesc = getString(R.string.tool_setting_premium_desc);
            m_adapter.add(PremiumToolItem);
        }

        // Tool id 8 is shared by both separators, so an id lookup for 8 finds only the first one.
        ToolItem tool_settings_group = new ToolItem(8, R.string.tool_settings_separator_txt, -1);
        tool_settings_group.bListSeparator = true;
        m_adapter.add(tool_settings_group);

        ToolItem myconfnumber = new ToolItem(9, R.string.tool_setting_my_conf_template_txt, -1);
        myconfnumber.iResIconID = R.drawable.ic_setting_more;
        if (m_oDBHelper != null) {
            // For this row iTAG holds the saved conference id, -1 meaning none chosen; the name is
            // read from the database, and a failed or blank lookup falls back to the "none
            // selected" text.
            myconfnumber.iTAG = CSettingsManager.GetSetting(this, "my_conf_nbr_id", -1);
            if (myconfnumber.iTAG != -1) {
                Cursor confitem = null;
                try {
                    confitem = m_oDBHelper.GetConfNumber(myconfnumber.iTAG);
                    if (confitem != null) if (confitem.moveToFirst())
                        myconfnumber.sToolDesc = m_oDBHelper.FromSQLSafeText(confitem.getString(confitem.getColumnIndexOrThrow("sName")));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    // Closed in finally so the cursor is released even when reading the column
                    // throws.
                    if (confitem != null) confitem.close();
                }
                if (myconfnumber.sToolDesc.trim().length() == 0)
                    myconfnumber.sToolDesc = m_res.getString(R.string.tool_setting_my_conf_noselected_desc);
            } else myconfnumber.sToolDesc = m_res.getString(R.string.tool_setting_my_conf_noselected_desc);
        } else {
            myconfnumber.iTAG = -1;
            myconfnumber.sToolDesc = m_res.getString(R.string.tool_setting_my_conf_noselected_desc);
        }
        m_adapter.add(myconfnumber);

        ToolItem DelayBeforeConfNbrToolItem = new ToolItem(5, R.string.tool_setting_delay_before_confnbg_txt, -1);
        DelayBeforeConfNbrToolItem.iResIconID = R.drawable.ic_setting_more;
        // Default index 3 displays "12 seconds"; the stored value indexes items directly, so it
        // has to lie between 0 and 5.
        DelayBeforeConfNbrToolItem.iTAG = CSettingsManager.GetSetting(this, "DelayBeforeConfNbr", 3);
        DelayBeforeConfNbrToolItem.sToolDesc = items[DelayBeforeConfNbrToolItem.iTAG].toString();
        m_adapter.add(DelayBeforeConfNbrToolItem);

        ToolItem DelayBeforePINToolItem = new ToolItem(6, R.string.tool_setting_delay_before_pin_txt, -1);
        DelayBeforePINToolItem.iResIconID = R.drawable.ic_setting_more;
        // Default index 1 displays "6 seconds".
        DelayBeforePINToolItem.iTAG = CSettingsManager.GetSetting(this, "DelayBeforePIN", 1);
        DelayBeforePINToolItem.sToolDesc = items[DelayBeforePINToolItem.iTAG].toString();
        m_adapter.add(DelayBeforePINToolItem);

        // Both texts of this row come from resources and it holds no stored value; editing happens
        // in ToolEditDelimiters.
        ToolItem DTMFDelimitersToolItem = new ToolItem(12, R.string.tool_setting_delimiters_txt, R.string.tool_setting_delimiters_dec);
        DTMFDelimitersToolItem.iResIconID = R.drawable.ic_setting_more;
        m_adapter.add(DTMFDelimitersToolItem);

        ToolItem PhoneNumberInConfItem = new ToolItem(11, R.string.tool_setting_select_phonenbr_in_conf_item, R.string.tool_setting_select_phonenbr_in_conf_item_dec);
        PhoneNumberInConfItem.bShowCheckbox = true;
        // These two checkbox rows copy their saved value into iTAG with a default of 0, which
        // getView shows as unchecked.
        PhoneNumberInConfItem.iTAG = CSettingsManager.GetSetting(this, "EditConfNbrShowPhoneNbr", 0);
        m_adapter.add(PhoneNumberInConfItem);

        ToolItem PlayDTMFTonesItem = new ToolItem(10, R.string.tool_setting_play_dtmf_tones, R.string.tool_setting_play_dtmf_tones_dec);
        PlayDTMFTonesItem.bShowCheckbox = true;
        PlayDTMFTonesItem.iTAG = CSettingsManager.GetSetting(this, "play_dtmf_tones", 0);
        m_adapter.add(PlayDTMFTonesItem);

        ToolItem ChangeMode = new ToolItem(13, R.string.tool_settings_display_mode_txt, R.string.tool_settings_display_mode_desc);
        m_adapter.add(ChangeMode);

        // The export (id 1) and import (id 2) rows have no description; a tap starts the task
        // directly or after a path is picked.
        m_adapter.add(new ToolItem(1, R.string.tool_export_all_txt, -1));
        m_adapter.add(new ToolItem(2, R.string.tool_import_all_txt, -1));

        ToolItem tool_about_group = new ToolItem(8, R.string.tool_separator_about_txt, -1);
        tool_about_group.bListSeparator = true;
        m_adapter.add(tool_about_group);

        ToolItem PrivacyPolicy = new ToolItem(14, R.string.tool_about_policy_txt, R.string.tool_about_policy_desc);
        m_adapter.add(PrivacyPolicy);

        // Starts with the "unknown" text, which is replaced by the package's versionName when the
        // package manager can read it; a lookup failure is recorded and keeps the fallback.
        ToolItem TheVersion = new ToolItem(15, R.string.tool_about_appversion_txt, -1);
        TheVersion.sToolDesc = getString(R.string.unknown);
        try {
            PackageManager manager = getPackageManager();
            if (manager != null) {
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                if (info != null) TheVersion.sToolDesc = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        m_adapter.add(TheVersion);
    }

    /**
     * Creates the indeterminate, non-cancellable progress dialogs for ids 3 (export) and 4
     * (import) requested by the task; any other id throws, and the catch turns that into a null
     * dialog.
     */
    protected Dialog onCreateDialog(int id, Bundle args) {
        try {
            ProgressDialog dialog;
            switch (id) {
                case 3:
                    dialog = new ProgressDialog(this);
                    dialog.setMessage(getText(R.string.tool_exportuserdata_txt));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    break;
                case 4:
                    dialog = new ProgressDialog(this);
                    dialog.setMessage(getText(R.string.tool_import_importing_xml_file));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    break;
                default:
                    throw new IllegalArgumentException("id=" + id);
            }
            // A previous dialog is dismissed before the field is overwritten, so the task's later
            // dismiss reaches the dialog currently on screen.
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
            m_ProgressDialog = dialog;
            return dialog;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Order matters here: the adapter and the checkbox listener must exist before FillListView
     * binds rows, while the billing callbacks started just before may arrive later and then update
     * the premium row in place.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tools);

        // Add Toolbar to Activity
        try {
            androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowTitleEnabled(false);
                supportActionBar.setDisplayHomeAsUpEnabled(true);// It should display the back arrow
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        m_res = getResources();

        // The database helper comes from the application object; when it is null the conference
        // row falls back to "none selected".
        m_oDBHelper = ((ConferanceCallerApp) getApplication()).getDatabaseHelper();
        if (m_oDBHelper != null) {
            m_iSortType = CSettingsManager.GetSetting(this, "ConfSortType", 1);
        }

        m_ToolItems = new ArrayList<>();
        m_adapter = new ToolItemListviewAdapter(this, R.layout.toolsrow, m_ToolItems);

        // Nothing else in this class sets a result, so the caller receives RESULT_CANCELED when
        // the screen closes.
        setResult(RESULT_CANCELED);

        m_ListView = findViewById(R.id.tool_list);

        // Taps are dispatched by the row's tool id; ids without a case here, such as the version
        // row (15), do nothing.
        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                try {
                    ToolItem toolitem = m_adapter.getItem(index);
                    if (toolitem != null) {
                        switch (toolitem.iToolID) {
                            case 13: {
                                ShowDisplayMode();
                            }
                            break;

                            case 5: {
                                SetDelayBeforeConfNbr();
                            }
                            break;

                            case 6: {
                                SetDelayBeforePIN();
                            }
                            break;

                            case 12: {
                                ConfigureDelimiters();
                            }
                            break;

                            case 9: {
                                SelectMyConference();
                            }
                            break;

                            case 14: {
                                ShowTerms(2);
                            }
                            break;

                            case 16: {
                                PurchasePremium();
                            }
                            break;

                            case 1: {
                                // Export needs no input, so the task starts at once; import first
                                // opens the picker, and its task starts in onActivityResult under
                                // request code 10.
                                new ExportImportAllUserDataXMLTask(0).execute();
                            }
                            break;

                            case 2: {
                                startActivityForResult(new Intent(getApplicationContext(), OpenFilesDlg.class), 10);
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        m_CheckBoxClick = new View.OnClickListener() {
            public void onClick(View v) {
                int iSelectedToolID = -1;
                // The tag is the tool id string that getView put on the row; an absent tag leaves
                // the id at -1, which matches no case.
                Object o = ((View) v.getParent()).getTag();
                if (o != null) iSelectedToolID = Integer.parseInt(o.toString());

                switch (iSelectedToolID) {
                    case 10: {
                        ToolItem toolitem = GetToolItem(10);
                        // The row's iTAG is updated along with the setting so the checkbox keeps
                        // its state when the row is recycled and bound again.
                        if (toolitem != null) toolitem.iTAG = ((CheckBox) v).isChecked() ? 1 : 0;
                        if (((CheckBox) v).isChecked())
                            CSettingsManager.SaveSetting(Tools.this, "play_dtmf_tones", 1);
                        else
                            CSettingsManager.SaveSetting(Tools.this, "play_dtmf_tones", 0);
                    }
                    break;

                    case 11: {
                        if (((CheckBox) v).isChecked()) {
                            ToolItem toolitem = GetToolItem(11);
                            if (toolitem != null) {
                                toolitem.iTAG = 1;
                            }
                            CSettingsManager.SaveSetting(Tools.this, "EditConfNbrShowPhoneNbr", true);
                        } else {
                            ToolItem toolitem = GetToolItem(11);
                            if (toolitem != null) {
                                toolitem.iTAG = 0;
                            }
                            CSettingsManager.SaveSetting(Tools.this, "EditConfNbrShowPhoneNbr", false);
                        }
                    }
                    break;
                }
            }
        };

        // Purchase updates from launchBillingFlow are delivered to this activity through
        // setListener(this).
        mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                    // Only a response code of 0 leads to the product-details and purchase queries;
                    // any other setup result leaves skuDetailsPremium null.
                    if (result.getResponseCode() == 0) {
                        querySkuDetails();

                        // Have we been purchased?
                        queryPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    ToolItem toolitem = GetToolItem(16);
                    if (toolitem != null) {
                        toolitem.sToolDesc = getString(R.string.tool_setting_premium_error_desc);
                        m_adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        FillListView();
    }

    /**
     * Builds a billing flow for the single premium product from skuDetailsPremium, which
     * querySkuDetails must have filled first; anything thrown while building or launching is
     * recorded and no flow appears. The outcome comes back in onPurchasesUpdated.
     */
    private void PurchasePremium() {
        try {
            List<com.android.billingclient.api.BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
            com.android.billingclient.api.BillingFlowParams.ProductDetailsParams myproduct = com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetailsPremium).build();
            products.add(myproduct);
            com.android.billingclient.api.BillingFlowParams flowParams = com.android.billingclient.api.BillingFlowParams.newBuilder().setProductDetailsParamsList(products).build();

            mBillingClient.launchBillingFlow(this, flowParams);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Asks for details of the in-app product "premium"; on a 0 response the matching entry is kept
     * in skuDetailsPremium, otherwise the premium row shows the error description.
     */
    private void querySkuDetails() {
        try {
            List<com.android.billingclient.api.QueryProductDetailsParams.Product> products = new ArrayList<>();
            com.android.billingclient.api.QueryProductDetailsParams.Product premiumproduct = com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder().setProductId("premium").setProductType("inapp").build();
            products.add(premiumproduct);
            com.android.billingclient.api.QueryProductDetailsParams params = com.android.billingclient.api.QueryProductDetailsParams.newBuilder().setProductList(products).build();
            com.android.billingclient.api.ProductDetailsResponseListener skuDetailsResponseListener = new com.android.billingclient.api.ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == 0) {

                        // Either id may be kept; if the response holds both, the one later in the
                        // list wins.
                        for (com.android.billingclient.api.ProductDetails temp : skuDetailsList) {
                            String productId = temp.getProductId();
                            if ("premium".equals(productId)) {
                                Tools.this.skuDetailsPremium = temp;
                            }
                            if ("android.test.purchased".equals(productId)) {
                                Tools.this.skuDetailsPremium = temp;
                            }
                        }
                    } else {
                        ToolItem toolitem = GetToolItem(16);
                        if (toolitem != null) {
                            toolitem.sToolDesc = getString(R.string.tool_setting_premium_error_desc);
                            m_adapter.notifyDataSetChanged();
                        }
                    }
                }
            };

            mBillingClient.queryProductDetailsAsync(params, skuDetailsResponseListener);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Only logs the acknowledgement code and message; a failed acknowledgement changes no state.
     */
    @Override
    public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
        try {
            Log.d("ConferenceCaller", String.format(Locale.getDefault(), "%d - %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
        } catch (Exception ignored) {
        }
    }

    /**
     * Code 0 hands each returned purchase to handlePurchase, code 7 saves premium directly without
     * touching the row, code 5 toasts the debug message, and other codes are ignored.
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case 0:
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
                break;

            case 7:
                mAdFree = true;
                CSettingsManager.SaveSetting(Tools.this, "premium", true);
                break;

            case 5:
                Toast.makeText(this.getApplicationContext(), billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Reads both current purchases and purchase history; it returns at once until the client is
     * ready, so the call from onResume right after onCreate does nothing and the setup callback
     * repeats it once connected.
     */
    private void queryPurchases() {
        if (mBillingClient == null) {
            return;
        }
        if (!mBillingClient.isReady()) {
            return;
        }

        try {
            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
                            // Only purchases that include "premium" go to handlePurchase, which
                            // then checks their state.
                            for (Purchase purchase : purchases) {
                                if (purchase.getProducts().contains("premium")) {
                                    handlePurchase(purchase);
                                }
                            }
                        }
                    });

            mBillingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType("inapp").build(),

                    new com.android.billingclient.api.PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(com.android.billingclient.api.BillingResult billingResult,
                                                              List<PurchaseHistoryRecord> purchasesList) {
                            // A history record for "premium" marks the app premium and updates the
                            // row without any state check or acknowledgement.
                            if (billingResult.getResponseCode() == 0 && purchasesList != null) {
                                for (PurchaseHistoryRecord purchase : purchasesList) {
                                    if (purchase.getProducts().contains("premium")) {
                                        mAdFree = true;
                                        CSettingsManager.SaveSetting(Tools.this, "premium", true);
                                        ToolItem toolitem = GetToolItem(16);
                                        if (toolitem != null) {
                                            toolitem.sToolDesc = getString(R.string.tool_setting_premium_purchase_ok_desc);
                                            m_adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Treats purchase state 1 as completed: saves premium, updates the premium row text if it is
     * shown, and acknowledges the purchase when it is not yet acknowledged, with this activity
     * receiving the result. Any other state changes nothing.
     */
    void handlePurchase(Purchase purchase) {
        try {
            if (purchase.getPurchaseState() == 1) {
                mAdFree = true;
                CSettingsManager.SaveSetting(Tools.this, "premium", true);
                ToolItem toolitem = GetToolItem(16);
                if (toolitem != null) {
                    toolitem.sToolDesc = getString(R.string.tool_setting_premium_purchase_ok_desc);
                    m_adapter.notifyDataSetChanged();
                }

                if (!purchase.isAcknowledged()) {
                    // Notify Google that purchase has occurred
                    com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Request code 1; the picked conference id comes back in onActivityResult.
     */
    private void SelectMyConference() {
        try {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), SelectConferenceItem.class);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Request code 12 has no case in onActivityResult, so nothing on this screen is refreshed when
     * the delimiter editor closes.
     */
    private void ConfigureDelimiters() {
        try {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ToolEditDelimiters.class);
            startActivityForResult(intent, 12);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Preselects the row's current index, or 3 if the row is absent; picking an item stores the
     * index, updates the row text and closes the dialog, while cancel just closes it.
     */
    private void SetDelayBeforeConfNbr() {
        ToolItem toolitem = FindToolItemID(5);
        int iSelectedIndex = 3;
        if (toolitem != null) iSelectedIndex = toolitem.iTAG;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.tool_setting_select_time);
        builder.setSingleChoiceItems(items, iSelectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ToolItem toolitem = FindToolItemID(5);
                if (toolitem != null) {
                    toolitem.sToolDesc = items[item].toString();
                    toolitem.iTAG = item;
                    CSettingsManager.SaveSetting(Tools.this, "DelayBeforeConfNbr", item);
                    m_adapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    /**
     * Same flow as SetDelayBeforeConfNbr for the PIN delay row (id 6), with 1 as the fallback
     * index and "DelayBeforePIN" as the key.
     */
    private void SetDelayBeforePIN() {
        ToolItem toolitem = FindToolItemID(6);
        int iSelectedIndex = 1;
        if (toolitem != null) iSelectedIndex = toolitem.iTAG;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.tool_setting_select_time);
        builder.setSingleChoiceItems(items, iSelectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                ToolItem toolitem = FindToolItemID(6);
                if (toolitem != null) {
                    toolitem.sToolDesc = items[item].toString();
                    toolitem.iTAG = item;
                    CSettingsManager.SaveSetting(Tools.this, "DelayBeforePIN", item);
                    m_adapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    /**
     * Index 1 opens the terms page and any other value the privacy page in a browser; the list
     * calls it only with 2.
     */
    private void ShowTerms(int iIndex) {
        try {
            if (iIndex == 1) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/document/terms/pub")));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/document/privacy/pub")));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Request code 2; its result is ignored in onActivityResult.
     */
    private void ShowDisplayMode() {
        try {
            Intent i = new Intent();
            i.setClass(getApplicationContext(), DisplayMode.class);
            startActivityForResult(i, 2);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Request codes: 1 is the conference picker, 2 the display mode screen, 10 the import path
     * picker; every code, handled or not, is also passed on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String sFilePath;
        switch (requestCode) {
            case 1:
                if (resultCode != RESULT_CANCELED) {
                    int selectedconfid = data.getIntExtra("com.mitaria.conferencecaller.selectedconfid", -1);
                    if (m_oDBHelper != null) {
                        // The id is saved even if the name lookup below finds nothing; the row
                        // text changes only when a name is found, so an unknown id leaves the old
                        // text shown.
                        CSettingsManager.SaveSetting(Tools.this, "my_conf_nbr_id", selectedconfid);

                        Cursor confitem = null;
                        String strName = null;
                        try {
                            confitem = m_oDBHelper.GetConfNumber(selectedconfid);
                            if (confitem != null) if (confitem.moveToFirst())
                                strName = m_oDBHelper.FromSQLSafeText(confitem.getString(confitem.getColumnIndexOrThrow("sName")));
                        } finally {
                            if (confitem != null) confitem.close();
                        }

                        if (strName != null) {
                            ToolItem toolitem = FindToolItemID(9);
                            if (toolitem != null) {
                                toolitem.sToolDesc = strName;
                                m_adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 2: {

            }
            break;

            case 10: {
                if (resultCode != RESULT_CANCELED) {
                    sFilePath = data.getStringExtra("com.mitaria.conferencecaller.OpenFileName");
                    // The chosen path becomes the import task's only parameter.
                    new ExportImportAllUserDataXMLTask(1).execute(sFilePath);
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Linear scan returning the first row with the given id, or null; unlike GetToolItem it reads
     * iToolID without a null check on the row.
     */
    private ToolItem FindToolItemID(int toolItemID) {
        int cnt = m_adapter.getCount();
        for (int i = 0; i < cnt; i++) {
            ToolItem toolitem = m_adapter.getItem(i);
            if (toolitem.iToolID == toolItemID) return m_adapter.getItem(i);
        }

        return null;
    }

    /**
     * Same first-match scan as FindToolItemID, but null rows are skipped.
     */
    private ToolItem GetToolItem(int iToolID) {
        int cnt = m_adapter.getCount();
        for (int i = 0; i < cnt; i++) {
            if ((m_adapter.getItem(i) != null) && (m_adapter.getItem(i).iToolID == iToolID))
                return m_adapter.getItem(i);
        }

        return null;
    }

    /**
     * The toolbar's up arrow (home) closes the screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the billing connection if it is ready, then calls super, then dismisses a still-showing
     * progress dialog; each step has its own try so one failure does not skip the rest.
     */
    protected void onDestroy() {
        try {
            if (mBillingClient != null) {
                if (mBillingClient.isReady()) {
                    mBillingClient.endConnection();
                }
            }
        } catch (Exception e) {
            Log.e("ConferenceCaller", "onDestroy", e);
        }


        try {
            super.onDestroy();
        } catch (Exception e) {
            Log.e("ConferenceCaller", "onDestry1", e);
        }

        try {
            if ((m_ProgressDialog != null) && (m_ProgressDialog.isShowing()))
                m_ProgressDialog.dismiss();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Checks purchases again each time the screen returns, for example after the purchase flow
     * closes.
     */
    protected void onResume() {
        super.onResume();
        queryPurchases();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
