/*
 * Shows one list of conference entries in a fragment: all entries, favorites only, or the recent
 * call log, each in a classic or modern row layout. A display type from 0 to 5 picks the list and
 * layout and also serves as the loader id. The type arrives through newInstance arguments and is
 * read in onCreate. onCreateView inflates the matching layout, onActivityCreated builds the cursor
 * adapter and starts the loader, and onLoadFinished swaps the cursor in and toggles the
 * empty-state panel. Row taps and context-menu actions read the adapter's current cursor by
 * position, then dial through the host's IConferenceCall, open edit or selection activities for a
 * result, or change the database and send the local REFRESH_CONFITEMS_VIEW broadcast. The sort
 * order lives in a static field shared by every instance and by the loader, and classic layouts
 * carry a header showing the phone number kept in the cur_ic_nbr_tocall setting.
 */
package com.mitaria.conferencecaller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitaria.conferencecaller.interfaces.IConferenceCall;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Implements the loader callbacks itself, so onCreateLoader, onLoadFinished and onLoaderReset all
 * serve the single loader whose id equals m_iDisplayView.
 */
public class InterCallFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set in onCreateView from main_list in either layout; onActivityCreated,
     * onOptionsItemSelected and onLoadFinished dereference it, so they depend on onCreateView
     * having found it.
     */
    private ListView m_ListView = null;

    /**
     * Static, so one sort order is shared by all instances and read directly by the static
     * MyCursorLoader when it loads. Per the menu handlers, 1 sorts by name, 2 by number of calls
     * and 3 as created; only 1 enables the alphabet sections.
     */
    private static int m_iSortType = 1;

    /**
     * Root view from onCreateView, cleared in onDestroyView; every header, empty-panel and button
     * lookup goes through it.
     */
    private View m_FragmentLayout;
    private ConfItemCursorAdapter m_ListViewCursorAdapter = null;
    /**
     * Parses the dtDate strings of call-log rows, which must match this pattern exactly; Locale.US
     * keeps parsing independent of the device locale.
     */
    private final SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    /**
     * Formats parsed call dates for display in the device's default locale, with a medium date and
     * a short time.
     */
    private final DateFormat m_DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    /**
     * Taken from the application object in onCreate and handed to each MyCursorLoader as well as
     * used directly for lookups and updates.
     */
    private DatabaseHelper m_DBHelper = null;

    /**
     * Display type 0 to 5: 0 and 3 show all entries, 1 and 4 favorites, 2 and 5 the call log. 0 to
     * 2 use the classic layouts with the phone-number header, 3 to 5 the modern ones. It also
     * serves as the loader id and is passed to the dialer and the editor.
     */
    private int m_iDisplayView = 0;


    /**
     * newInstance sets the arguments instead, so the framework can recreate the fragment through
     * this constructor and still find its display type.
     */
    public InterCallFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment InterCallFragment.
     */
    public static InterCallFragment newInstance(int iDisplayType) {
        InterCallFragment fragment = new InterCallFragment();
        Bundle args = new Bundle();

        // Kept in the argument bundle rather than a field so it survives the framework recreating
        // the fragment; onCreate reads it back under the same key, defaulting to 0.
        args.putInt("display_type", iDisplayType);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Reloads the list and, when a row's _id equals iSelectConfID, scrolls to that row once the
     * load finishes.
     */
    public void RefreshView(int iSelectConfID) {
        // Only the classic layouts carry the phone-number header, so it is refreshed for display
        // types 0 to 2 only.
        if (m_iDisplayView == 0 || m_iDisplayView == 1 || m_iDisplayView == 2) {
            UpdateSelectedPhoneNbr();
        }

        FillListView(iSelectConfID);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        try {
            // Column names and target views for the SimpleCursorAdapter base; the visible row text
            // is set by the overriding getView, which does not call the base getView.
            String[] from = {"sName", "iNbrOfConfCalls", "iSecDuration"};
            int[] to = {R.id.toptext, R.id.topStattext, R.id.bottomStattext};

            // Create an empty adapter we will use to display the loaded data.
            if (m_iDisplayView == 0 || m_iDisplayView == 1 || m_iDisplayView == 2) {
                // Classic row layout for display types 0 to 2 and modern for 3 to 5. The adapter
                // starts without a cursor; onLoadFinished supplies one.
                m_ListViewCursorAdapter = new ConfItemCursorAdapter(this.getActivity(), R.layout.main_classic_row,
                        m_iDisplayView, from, to);
            } else if (m_iDisplayView == 3 || m_iDisplayView == 4 || m_iDisplayView == 5) {
                m_ListViewCursorAdapter = new ConfItemCursorAdapter(this.getActivity(), R.layout.main_modern_row,
                        m_iDisplayView, from, to);
            }

            m_ListView.setAdapter(m_ListViewCursorAdapter);

            // initLoader reuses an existing loader with this id, for example after a configuration
            // change, and the null args make onCreateLoader request no selected row (-1).
            getLoaderManager().initLoader(m_iDisplayView, null, this);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 10 comes from the phone-number picker opened by the header, 11 from the
        // conference editor, 17 from the conference picker opened by MyConfCallItem.
        switch (requestCode) {
            case 10: // Phone number to call selected
                if (resultCode == Activity.RESULT_OK) {
                    // -1 means the picker returned no id; the setting and the header are then left
                    // unchanged.
                    long iID = data.getLongExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", -1);

                    if (iID != -1) {
                        // Stored before UpdateSelectedPhoneNbr, which reads this setting back to
                        // fill the header.
                        CSettingsManager.SaveSetting(getActivity(), "cur_ic_nbr_tocall", iID);
                        UpdateSelectedPhoneNbr();

                        // Tell the views to refresh the conference items
                        Intent refreshIntent = new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW");
                        // Reloading goes through the local broadcast rather than a direct
                        // FillListView call, so any receiver registered for the action can
                        // refresh, not only this list.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refreshIntent);
                    }
                }
                break;
            case 11: // Conference number added or edited
                // Only a successful save triggers a reload; a cancelled editor leaves the list as
                // it is.
                if (resultCode == Activity.RESULT_OK) {
                    // Tell the views to refresh the conference items
                    Intent refreshIntent = new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refreshIntent);
                }
                break;
            case 17: // My conference number selected
                if (resultCode == Activity.RESULT_OK) {
                    int iConfId = data.getIntExtra("com.mitaria.conferencecaller.selectedconfid", -1);
                    // The returned id is saved even when it is -1, which overwrites any earlier
                    // choice; only a real id dials right away.
                    CSettingsManager.SaveSetting(getActivity(), "my_conf_nbr_id", iConfId);

                    if (iConfId != -1) {
                        // MyConfCallItem reads the id back from the setting just saved; if dialing
                        // fails it can open the picker again, which returns here with request 17.
                        MyConfCallItem();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement IConferenceCall; the rethrown ClassCastException
            // names the host. onDetach swaps this back to the no-op implementation.
            mConferenceCall = (IConferenceCall) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement IConferenceCall");
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Android offers a context-item event to each added fragment until one returns true, hence
        // the visibility check below; returning false passes the event on to the visible tab.
        try {
            // if this fragment is not visible to the user, then ignore the context menu event
            if (!this.getUserVisibleHint())
                return false;

            // menuInfo carries the adapter position of the long-pressed row, which each handler
            // below uses to read the adapter's cursor.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            int iId = item.getItemId();
            if ((iId == R.id.menuCall)) {
                DialIntercallFromListPos(info.position, false);

                return true;
            }
            else if ((iId == R.id.mnuDel)) {
                // Delete a record
                DeleteConfCallItem(info.position);

                return true;
            } else if ((iId == R.id.mnuDelStat)) {
                // Delete statistics
                DeleteConfCallStatistic(info.position);

                return true;
            } else if ((iId == R.id.mnuEdit)) {
                // Edit a record
                EditConfCallItem(info.position);

                return true;
            } else if ((iId == R.id.mnuFavorite)) {
                // Add or Remove as favorite
                ToggleConfCallItemAsFavorite(info.position);

                return true;
            }

            // Items not handled here go to the base Fragment implementation, which returns false.
            return super.onContextItemSelected(item);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Reached only when a handler threw; false lets another fragment try the item.
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Inform that we have a menu item to show in action bar.
            setHasOptionsMenu(true);

            // The helper is fetched once per creation from the ConferanceCallerApp application
            // object and kept for the fragment's lifetime.
            m_DBHelper = ((ConferanceCallerApp)getActivity().getApplication()).getDatabaseHelper();

            // Reloaded from the ConfSortType setting on each creation, default 1 (by name);
            // because the field is static, this also changes the order used by other instances'
            // next loads.
            m_iSortType = CSettingsManager.GetSetting(getActivity(), "ConfSortType", 1);

            if (getArguments() != null) {
                m_iDisplayView = getArguments().getInt("display_type", 0);
            }

            // Saved state wins over both the arguments and the setting. getInt returns 0 for a
            // missing key, so a bundle without these keys gives display type 0 and sort code 0,
            // which checks no sort item and disables sections.
            if (savedInstanceState != null) {   // Restore the saved state

                m_iDisplayView = savedInstanceState.getInt("m_CurrentVisibleDisplay");
                m_iSortType = savedInstanceState.getInt("m_iSortType");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Errors during creation are recorded and also shown in a short toast, prefixed with
            // the error string.
            Toast.makeText(getActivity(), getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // Defaults used when the row cannot be read: an empty header title and the add-as-favorite
        // label.
        String sConfName = "";
        boolean bFavorite = false;

        // Create the selection context menu
        try {
            // Get the cursor to get the current conf call item
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            if (m_ListViewCursorAdapter != null) {
                final Cursor cursor = m_ListViewCursorAdapter.getCursor();
                // moveToPosition returns false for a stale position, for example after a reload
                // shrank the list, and the defaults above then apply.
                if ((cursor != null) && cursor.moveToPosition(info.position)) {
                    // Get the conf item name from DB
                    int iNameColIdx = cursor.getColumnIndexOrThrow("sName");
                    // The name column passes through FromSQLSafeText before display, as everywhere
                    // this class shows a name.
                    sConfName = m_DBHelper.FromSQLSafeText(cursor.getString(iNameColIdx));

                    // Get the conf item favorite value from database
                    int iFavoriteColIdx = cursor.getColumnIndexOrThrow("bFavorite");
                    // A bFavorite value of exactly 1 picks the remove label; any other value picks
                    // the add label.
                    bFavorite = (cursor.getInt(iFavoriteColIdx) == 1);
                }
            }

            super.onCreateContextMenu(menu, v, menuInfo);

            MenuInflater inflater = this.getActivity().getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);

            // Set the header name
            menu.setHeaderTitle(sConfName);

            // Set the favorite menu according to its value in database
            final MenuItem favoriteMenuItem = menu.findItem(R.id.mnuFavorite);
            if (bFavorite) {
                favoriteMenuItem.setTitle(R.string.mnuRemoveAsFavorite);
            } else {
                favoriteMenuItem.setTitle(R.string.mnuAddAsFavorite);
            }
       } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /** Callback called on creation of the loader */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        try {
            // -1 when no args are given, as on the first initLoader call; the loader compares it
            // with each row's _id. The loader id doubles as the list type, so MyCursorLoader
            // queries for the same display type.
            int iConfID = -1;

            if (args != null)
                iConfID = args.getInt("iSelectConfID");
            // Passed the list type to the loader
            return new MyCursorLoader(getActivity(), m_DBHelper, id, iConfID);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // null is returned only when creating the loader threw.
        return null;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        try {
            // The add and sort items in this menu are hidden or checked per display type and sort
            // code in onPrepareOptionsMenu.
            inflater.inflate(R.menu.menu_intercall_fragment, menu);

            super.onCreateOptionsMenu(menu, inflater);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * You can return null if you do not want the UI to be built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the view is not being placed anywhere, so nothing is inflated and
        // m_FragmentLayout is not set.
        if (container == null) {
            // No container to inflate the view into
            return null;
        }

        if (m_iDisplayView == 0 || m_iDisplayView == 1 || m_iDisplayView == 2) {
            try {
                // attachToRoot is false because the fragment manager attaches the returned view
                // itself.
                m_FragmentLayout = inflater.inflate(R.layout.main_classic, container, false);

                // Called after m_FragmentLayout is assigned because it looks up the header views
                // inside that layout.
                UpdateSelectedPhoneNbr();

                if (m_FragmentLayout != null) {
                    // Add on click listener to the top row
                    LinearLayout topRowView = m_FragmentLayout.findViewById(R.id.main_toprow_id);

                    if (topRowView != null) {
                        topRowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                // Opens the phone-number picker with the current choice (-1 when
                                // none); its result arrives in onActivityResult with request 10.
                                i.setClass(getActivity(), SelectPhoneNbrToCall.class);

                                int iCurICNbrToCallIDInDB = CSettingsManager.GetSetting(getActivity(), "cur_ic_nbr_tocall", -1);

                                i.putExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", iCurICNbrToCallIDInDB);

                                startActivityForResult(i, 10);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (m_iDisplayView == 3 || m_iDisplayView == 4 || m_iDisplayView == 5) {
            m_FragmentLayout = inflater.inflate(R.layout.main_modern, container, false);
        }

        try {
            if (m_FragmentLayout != null) {
                // Find the list; a tap on a row dials it
                m_ListView = m_FragmentLayout.findViewById(R.id.main_list);

                // A tap dials the row at once; both this listener and the Call context item pass
                // false for bInstantConf.
                m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            DialIntercallFromListPos(position, false);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });

                // Registering the list makes a long press call onCreateContextMenu with the row
                // position in its menuInfo.
                registerForContextMenu(m_ListView);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (m_FragmentLayout != null) {
            // Hide or show the floating action button
            View fabButton = m_FragmentLayout.findViewById(R.id.fab);

            if (fabButton != null) {
                // The floating button and the Add menu item both go through AddConfCallItem.
                fabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddConfCallItem();
                    }
                });
            }

            // The add button shows only on the all-entries views; display types outside 0 to 5
            // leave its visibility as the layout defines it.
            switch (m_iDisplayView) {
                case 0:  // All records
                case 3:  // All records
                    if (fabButton != null) {
                        fabButton.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1: /* Favorites only */
                case 4: /* Favorites only */
                case 2: /* Call log only */
                case 5: /* Call log only */
                    if (fabButton != null) {
                        fabButton.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        return m_FragmentLayout;
    }


    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Dropped so the destroyed view hierarchy is not kept by this field; m_ListView still
        // points to the old list until the next onCreateView.
        m_FragmentLayout = null;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Replaces the host with the no-op implementation, so dial calls made after detach reach
        // no activity and DialIntercallDB reports false.
        mConferenceCall = mDummyConfCall;
    }


    /**
     *  Reset the list when the loader resets.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        try {
            if (m_ListViewCursorAdapter != null) {
                // Detaches the cursor from the adapter and, for non-log lists, from its alphabet
                // indexer as well, through the adapter's swapCursor override.
                m_ListViewCursorAdapter.swapCursor(null);
                m_ListViewCursorAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // isAdded guards the getActivity calls below; a hidden tab hands the item to the base
        // class so the visible tab's fragment can handle it.
        try {
            // if this fragment is not visible to the user, then ignore the menu event
            if (!this.isAdded() || !this.getUserVisibleHint())
                return super.onOptionsItemSelected(item);

            int itemId = item.getItemId();
            if (itemId == R.id.mnuAddItem) {
                AddConfCallItem();

                return true;
            } else if (itemId == R.id.mnuSortName) {
                // Each sort item sets the field and the setting before broadcasting, because
                // MyCursorLoader reads the static field when the resulting reload runs.
                m_iSortType = 1;
                CSettingsManager.SaveSetting(getActivity(), "ConfSortType", m_iSortType);

                // The sort type is shared, so every tab reloads; the selected row's id is kept so
                // the reloaded lists scroll back to it. INVALID_ROW_ID maps to -1, meaning no selection.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW").putExtra("com.mitaria.conferencecaller.edif_conf_nbr_id", m_ListView.getSelectedItemId() != ListView.INVALID_ROW_ID ? (int) m_ListView.getSelectedItemId() : -1));
                return true;
            } else if (itemId == R.id.mnuSortAsCreated) {
                m_iSortType = 3;
                CSettingsManager.SaveSetting(getActivity(), "ConfSortType", m_iSortType);

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW").putExtra("com.mitaria.conferencecaller.edif_conf_nbr_id", m_ListView.getSelectedItemId() != ListView.INVALID_ROW_ID ? (int) m_ListView.getSelectedItemId() : -1));
                return true;
            } else if (itemId == R.id.mnuSortNbrCalls) {
                // Number-of-calls sorting is code 2 and as-created is code 3, matching the cases
                // in onPrepareOptionsMenu and the stored setting.
                m_iSortType = 2;
                CSettingsManager.SaveSetting(getActivity(), "ConfSortType", m_iSortType);

                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW").putExtra("com.mitaria.conferencecaller.edif_conf_nbr_id", m_ListView.getSelectedItemId() != ListView.INVALID_ROW_ID ? (int) m_ListView.getSelectedItemId() : -1));
                return true;
            }

            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Reached only after an exception; false leaves the item unhandled.
        return false;
    }


    @Override

    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        try {
            // if this fragment is not visible to the user, then leave the menu items as they are
            if (this.getUserVisibleHint()) {

                // Sort codes outside 1 to 3, such as 0 restored from a bundle without the key,
                // leave every sort item unchecked.
                switch (m_iSortType) {
                    case 1: // Sort by name
                        menu.findItem(R.id.mnuSortName).setChecked(true);
                        break;
                    case 3: // Sort as created
                        menu.findItem(R.id.mnuSortAsCreated).setChecked(true);
                        break;
                    case 2: // Sort by number of calls
                        menu.findItem(R.id.mnuSortNbrCalls).setChecked(true);
                        break;
                }

                // Favorites and call-log views hide Add; the call log also hides Sort, since its
                // rows are queried without a sort code.
                switch (m_iDisplayView) {
                    case 1: // Favorites
                        menu.findItem(R.id.mnuAddItem).setVisible(false);
                        break;
                    case 2: // Call log
                        menu.findItem(R.id.mnuAddItem).setVisible(false);
                        menu.findItem(R.id.mnuSort).setVisible(false);
                        break;
                    case 4: // Favorites
                        menu.findItem(R.id.mnuAddItem).setVisible(false);
                        break;
                    case 5: // Call log
                        menu.findItem(R.id.mnuAddItem).setVisible(false);
                        menu.findItem(R.id.mnuSort).setVisible(false);
                        break;
                }
            }

            super.onPrepareOptionsMenu(menu);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        try {
            // Both steps swallow exceptions separately, so a failure in the base class still lets
            // the two values below be saved.
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            // Ignored
        }

        try {
            // Keys read back in onCreate; the static sort code is saved too, so a recreated
            // instance restores the order it last showed.
            outState.putInt("m_CurrentVisibleDisplay", m_iDisplayView);
            // Save the sort type
            outState.putInt("m_iSortType", m_iSortType);
         } catch (Exception e) {
            // Ignored
        }
    }


    /**
     * Caches a row's views in the row's tag so recycled rows skip findViewById. Which fields are
     * set depends on the row layout and the list type; the others stay null.
     */
    private static class ConfItemViewHolder {
        TextView Name;
        TextView ConfCode;
        TextView NbrOfConfCalls;
        TextView SecDuration;
        TextView FixedPhoneNbr;
        TextView CallDate;
        ImageView Favorite;
    }

    /**
     * Binds cursor rows itself in getView and supplies fast-scroll sections from an
     * AlphabetIndexer over the name column. Column indices are looked up once per cursor in
     * swapCursor and read under sDataLock in getView.
     */
    public class ConfItemCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
        /**
         * Same value as the fragment's display type; types 2 and 5 are the call log and change
         * both the columns used and the row binding.
         */
        private int m_iListType = 0;
        /**
         * Text of R.string.tel plus a trailing space, placed before fixed phone numbers in the
         * row.
         */
        private String m_sPhoneLabel = "";
        private String m_sDefaultPhoneNumber;

        private int m_iRowLayout;
        private LayoutInflater m_Inflater;

        /**
         * Zero-length array used only as the monitor that keeps swapCursor's index updates and
         * getView's reads from interleaving.
         */
        private final Object[] sDataLock = new Object[0];

        /** Index of the Name field */
        private int sNameColIdx;
        /** Index of the Conf Code field */
        private int sConfCodeColIdx;
        /** Index of the Nbr Of Conf Calls field */
        private int iNbrOfConfCallsColIdx;
        /** Index of the Sec Duration field */
        private int iSecDurationColIdx;
        /** Index of the Fixed Phone Nbr field */
        private int sFixedPhoneNbrColIdx;
        /** Index of the Date field */
        private int dtDateColIdx;
        /** Index of the Favorite field */
        private int bFavoriteColIdx;
        /** Builder of alphabetised sections */
        AlphabetIndexer alphaIndexer = null;


        @Override
        public int getPositionForSection(int sectionIndex) {

            // Sections exist only for non-log lists sorted by name; otherwise every section maps
            // to position 0 and getSections returns an empty array.
            if ((alphaIndexer != null) && (m_iListType != 2) &&
                (m_iListType != 5) &&
                (m_iSortType == 1)) {

                    return alphaIndexer.getPositionForSection(sectionIndex);
            }
            else {
                return 0;
            }
        }

        @Override
        public int getSectionForPosition(int position) {

            if ((alphaIndexer != null) && (m_iListType != 2) &&
                (m_iListType != 5) &&
                (m_iSortType == 1)) {

                return alphaIndexer.getSectionForPosition(position);
            }
            else {
                return 0;
            }
        }

        @Override
        public Object[] getSections() {

            if ((alphaIndexer != null) && (m_iListType != 2) &&
                (m_iListType != 5) &&
                (m_iSortType == 1)) {

                return alphaIndexer.getSections();
            }
            else {
                return new String[0];
            }
        }


            public ConfItemCursorAdapter(final Context context, final int layout, final int iListType, final String[] from,
                                         final int[] to){

                // Starts with a null cursor and flags 0, so the adapter registers no content
                // observer and new data arrives only through swapCursor from onLoadFinished.
                super(context, layout, null, from, to, 0);

                try {
                    m_iRowLayout = layout;

                    // Uses the activity's inflater, so rows are inflated with the activity's
                    // context and theme.
                    m_Inflater = (LayoutInflater) (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

                    m_sPhoneLabel = getString(R.string.tel) + " ";
                    m_iListType = iListType;

                    // Read from the cur_ic_nbr_tocall entry; formatted only when non-empty, so
                    // null or empty is kept as is.
                    m_sDefaultPhoneNumber = getDefaultPhoneNumber();
                    if (!TextUtils.isEmpty (m_sDefaultPhoneNumber)) {
                        m_sDefaultPhoneNumber = PhoneNumberUtils.formatNumber(m_sDefaultPhoneNumber);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }


            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                // convertView comes from this same adapter, which has one row layout and one list
                // type, so its tag holds a holder built for the same combination.
                View listRow = convertView;
                ConfItemViewHolder itemHolder;

                try {

                // Reuse the recycled row view and its holder when available.
                if (listRow == null) {
                    listRow = m_Inflater.inflate(m_iRowLayout, viewGroup, false);
                    itemHolder = new ConfItemViewHolder();

                    // Setup names and text sizes
                    itemHolder.Name = listRow.findViewById(R.id.toptext);
                    itemHolder.ConfCode = listRow.findViewById(R.id.bottomtext);

                    // Set text
                    if ((m_iListType == 2) ||
                        (m_iListType == 5)) {
                        // In call-log rows the classic layout shows the call date in the top
                        // statistics text and hides the bottom one, while the modern layout shows
                        // it in the fixed-phone line.
                        if (m_iRowLayout == R.layout.main_classic_row) {
                            itemHolder.CallDate = listRow.findViewById(R.id.topStattext);
                            (listRow.findViewById(R.id.bottomStattext)).setVisibility(View.GONE);
                        }
                        else {
                            itemHolder.CallDate = listRow.findViewById(R.id.fixedphone_nbr);
                        }
                    } else {
                        // Other rows: the classic layout shows the call count in the top
                        // statistics text and fills but hides the duration, while the modern
                        // layout shows the fixed phone number on its own line.
                        if (m_iRowLayout == R.layout.main_classic_row) {
                            itemHolder.NbrOfConfCalls = listRow.findViewById(R.id.topStattext);

                            itemHolder.SecDuration = listRow.findViewById(R.id.bottomStattext);
                            itemHolder.SecDuration.setVisibility(View.GONE);
                        }
                        else {
                            itemHolder.FixedPhoneNbr = listRow.findViewById(R.id.fixedphone_nbr);
                        }
                    }

                    // Set favorite flag
                    itemHolder.Favorite = listRow.findViewById(R.id.star_24);

                    // Set the holder.
                    listRow.setTag(itemHolder);
                } else {
                    itemHolder = ((ConfItemViewHolder) listRow.getTag());
                }

                // Try making sure we don't have some corner case leading to
                // a null data source.
                synchronized (sDataLock)
                {
                    // getItem moves the shared cursor to this position and returns it; the lock
                    // keeps swapCursor from changing the cursor and its indices between this move
                    // and the reads below.
                    Cursor sourceCursor = (Cursor)super.getItem(position);

                    if(sourceCursor != null && itemHolder != null)
                    {
                        // Fill in correct data using the column indices
                        // looked up in swapCursor.
                        itemHolder.Name.setText(convText(itemHolder.Name, sourceCursor.getString(sNameColIdx)));

                        // For classic list types a present fixed number is appended in brackets
                        // after the code, and convText then prefixes the whole string, giving
                        // 'Conf code: ' + code + ' (' + label + formatted number + ')'.
                        if ((m_iListType == 0) ||
                            (m_iListType == 1) ||
                            (m_iListType == 2)) {

                            String sFixedPhoneNbr = sourceCursor.getString(sFixedPhoneNbrColIdx);

                            if (!TextUtils.isEmpty(sFixedPhoneNbr)) {
                                itemHolder.ConfCode.setText(convText(itemHolder.ConfCode, sourceCursor.getString(sConfCodeColIdx) + " (" + m_sPhoneLabel +
                                        PhoneNumberUtils.formatNumber(sFixedPhoneNbr) + ")"));
                            } else {
                                itemHolder.ConfCode.setText(convText(itemHolder.ConfCode, sourceCursor.getString(sConfCodeColIdx)));
                            }
                        } else {
                            itemHolder.ConfCode.setText(convText(itemHolder.ConfCode, sourceCursor.getString(sConfCodeColIdx)));
                        }

                        if ((m_iListType == 2) ||
                            (m_iListType == 5)) {

                            // dtDate must match m_sdf; a parse failure throws and lands in the
                            // catch below, leaving the favorite star of this row unset.
                            String sDateTime = sourceCursor.getString(dtDateColIdx);

                            java.util.Date date = m_sdf.parse(sDateTime);
                            itemHolder.CallDate.setText(m_DateFormat.format(date));
                        } else {
                            if (m_iRowLayout == R.layout.main_classic_row) {
                                // Counts and durations arrive as strings and are formatted by
                                // convText according to the id of the receiving view.
                                itemHolder.NbrOfConfCalls.setText(convText(itemHolder.NbrOfConfCalls, sourceCursor.getString(iNbrOfConfCallsColIdx)));

                                itemHolder.SecDuration.setText(convText(itemHolder.SecDuration, sourceCursor.getString(iSecDurationColIdx)));
                            }
                            else {   // Only one data line
                                String sFixedPhoneNbr = sourceCursor.getString(sFixedPhoneNbrColIdx);
                                if (!TextUtils.isEmpty(sFixedPhoneNbr)) {
                                    itemHolder.FixedPhoneNbr.setText(m_sPhoneLabel + PhoneNumberUtils.formatNumber(sFixedPhoneNbr));
                                }
                                else {
                                    itemHolder.FixedPhoneNbr.setText(m_sPhoneLabel);
                                }
                            }
                        }

                        // Set the favorite flag
                        int iFavorite = sourceCursor.getInt(bFavoriteColIdx);

                        // Any nonzero bFavorite shows the star; visibility is set in both branches
                        // because a recycled row may still show the star from an earlier favorite.
                        if (iFavorite != 0) {
                            itemHolder.Favorite.setVisibility(View.VISIBLE);
                        } else {
                            itemHolder.Favorite.setVisibility(View.GONE);
                        }
                    }
                }

            } catch (Exception e) {
                // The row is still returned after a failure so the list keeps drawing, with
                // whatever text the recycled view already held in the fields not yet set.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Return the identified view.
            return listRow;
        }

        /**
         * Swap in a new Cursor, returning the old Cursor. Unlike changeCursor(Cursor),
         * the returned old Cursor is not closed.
         *
         * @param newCursor The new cursor to be used.
         * @return Returns the previously set Cursor, or null if there was not one.
         *         If the given new Cursor is the same instance as the previously set Cursor, null is also returned.
         */
        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // Indices are computed for the new cursor before super.swapCursor, which notifies the
            // list and can trigger getView; holding sDataLock keeps getView from reading a
            // half-updated set.
            synchronized (sDataLock)
            {
                try {
                    // get the column indices for the Cursor
                    if (newCursor != null) {
                        // Call-log lists look up dtDate in place of the count and duration
                        // columns; getColumnIndex returns -1 for any column the cursor lacks.
                        if ((m_iListType == 2) ||
                            (m_iListType == 5)) {

                            sNameColIdx = newCursor.getColumnIndex("sName");
                            sConfCodeColIdx = newCursor.getColumnIndex("sICNumber");
                            dtDateColIdx = newCursor.getColumnIndex("dtDate");
                            sFixedPhoneNbrColIdx = newCursor.getColumnIndex("sFixedPhoneNbr");
                            bFavoriteColIdx = newCursor.getColumnIndex("bFavorite");
                        } else {
                            sNameColIdx = newCursor.getColumnIndex("sName");
                            sConfCodeColIdx = newCursor.getColumnIndex("sICNumber");
                            iNbrOfConfCallsColIdx = newCursor.getColumnIndex("iNbrOfConfCalls");
                            iSecDurationColIdx = newCursor.getColumnIndex("iSecDuration");
                            sFixedPhoneNbrColIdx = newCursor.getColumnIndex("sFixedPhoneNbr");
                            bFavoriteColIdx = newCursor.getColumnIndex("bFavorite");
                        }
                    }

                    // Only non-log lists get an indexer. It is created on the first swap with the
                    // name index found just above, and later swaps only repoint it with setCursor,
                    // keeping that first name index.
                    if ((m_iListType != 2) &&
                        (m_iListType != 5)) {

                        if (alphaIndexer != null) {
                            alphaIndexer.setCursor(newCursor);
                        } else {
                            // The string gives the section letters in order, starting with a
                            // space; AlphabetIndexer binary-searches the name column for each
                            // letter, which only works on name-sorted rows and is why sections
                            // require sort code 1.
                            alphaIndexer = new AlphabetIndexer(newCursor, sNameColIdx, " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c5\u00c4\u00d6");
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // return the resulting, swapped Cursor
                return super.swapCursor(newCursor);
            }
        }
    }


    /**
     * Returns the sTel value of the phone entry chosen in cur_ic_nbr_tocall, or null when none is
     * chosen, the row is missing, or the lookup throws; a non-null cursor is closed in the finally
     * block.
     */
    private String getDefaultPhoneNumber()
    {
        Cursor itemCursor = null;
        String sRet = null;

        try {
            // Get the selected phone number item from database
            int iID = CSettingsManager.GetSetting(getActivity(), "cur_ic_nbr_tocall", -1);

            if (iID != -1) {
                itemCursor = m_DBHelper.GetICPhoneItem(iID);

                if ((itemCursor != null) && itemCursor.moveToFirst()) {
                    // Get data
                    int sTelColIdx = itemCursor.getColumnIndexOrThrow("sTel");

                    sRet = itemCursor.getString(sTelColIdx);
                } else
                    sRet = null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (itemCursor != null) {
                itemCursor.close();
            }
        }

        return  sRet;
    }


    /**
     * Fills the header from one phone entry: location text, formatted number and flag, or the
     * no-number prompts when the id has no row. Needs m_FragmentLayout to be inflated, since every
     * view is looked up there.
     */
    private void SetSelectedPhoneNumber(long iID)
    {
        // Get the selected phone number item from database
        Cursor itemCursor = null;

        try {
            itemCursor = m_DBHelper.GetICPhoneItem(iID);

            if((itemCursor != null) && itemCursor.moveToFirst())
            {
                try {
                    // Get Country data
                    int iCityColIdx = itemCursor.getColumnIndexOrThrow("bCity");
                    // bCity 0 shows the country alone; any other value shows both joined by ' / ',
                    // so country A and city B give 'A / B'.
                    int iCity = itemCursor.getInt(iCityColIdx);

                    TextView country;
                    country = m_FragmentLayout.findViewById(R.id.countrytext);

                    if (country != null) {
                        if (iCity == 0) {
                            int sCountryColIdx = itemCursor.getColumnIndexOrThrow("sCountry");
                            String sCountryText = m_DBHelper.FromSQLSafeText(itemCursor.getString(sCountryColIdx));

                            country.setText(sCountryText);
                        } else {
                            int sCountryColIdx = itemCursor.getColumnIndexOrThrow("sCountry");
                            String sCountryText = m_DBHelper.FromSQLSafeText(itemCursor.getString(sCountryColIdx));

                            int sCityColIdx = itemCursor.getColumnIndexOrThrow("sCity");
                            String sCityText = m_DBHelper.FromSQLSafeText(itemCursor.getString(sCityColIdx));

                            country.setText(String.format(Locale.getDefault(), "%s / %s", sCountryText, sCityText));
                        }
                    }

                    TextView confnumber;

                    confnumber = m_FragmentLayout.findViewById(R.id.confnumbertext);
                    if (confnumber != null) {
                        // Get number data
                        int sTelColIdx = itemCursor.getColumnIndexOrThrow("sTel");
                        String sTelText = m_DBHelper.FromSQLSafeText(itemCursor.getString(sTelColIdx));

                        String sText = PhoneNumberUtils.formatNumber(sTelText);

                        confnumber.setText(sText);
                    }

                    // Update flag
                    int iFlagResIdColIdx = itemCursor.getColumnIndex("sFlagResID");
                    // sFlagResID holds a drawable resource name resolved at run time with
                    // getIdentifier; a null or empty name, or an identifier of 0 because no such
                    // drawable exists in the package, shows the blank drawable.
                    String sFlagResName = itemCursor.getString(iFlagResIdColIdx);

                    Resources resources = getResources();
                    ImageView flagIcon = m_FragmentLayout.findViewById(R.id.main_flagg_id);

                    if ((sFlagResName != null) && (sFlagResName.length() > 0)) {
                        int iFlagId = resources.getIdentifier(sFlagResName , "drawable", "com.mitaria.conferencecaller");
                        if (iFlagId != 0) {
                            flagIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), iFlagId));
                        } else {
                            flagIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.blank));
                        }
                    } else {
                        flagIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.blank));
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Errors while reading the row are also shown to the user, unlike errors in
                    // the outer lookup, which are only recorded.
                    Toast.makeText(getActivity(), getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } else {
                // No row for this id: the header shows the no-number text and the prompt to add a
                // number.
                TextView country;
                country = m_FragmentLayout.findViewById(R.id.countrytext);

                if (country != null) {
                    country.setText(getString(R.string.no_phone_nbr_selected));
                }

                TextView confnumber;
                confnumber = m_FragmentLayout.findViewById(R.id.confnumbertext);

                if (confnumber != null) {
                    confnumber.setText(getString(R.string.click_here_to_add_nbr));
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (itemCursor != null)
                itemCursor.close();
        }
    }


    /**
     * Chooses the number the header shows by trying, in order, the cur_ic_nbr_tocall setting, the
     * activity's private preferences under the same key, and the first row of GetAllICPhoneItems,
     * which is then saved as the setting. When none of these yields one, it shows the no-number
     * prompts.
     */
    private void UpdateSelectedPhoneNbr() {
        try {
            TextView country;
            Cursor itemCursor = null;

            int iSelectedIdentity = -1;
            boolean bFoundPhoneNbr = false;

            // Get the selected phone number from database
            int iID = CSettingsManager.GetSetting(getActivity(), "cur_ic_nbr_tocall", -1);

            if (iID == -1) {
                // Fall back to the value stored in the shared preferences
                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                // Read as a long and narrowed to int; -1 again means nothing is stored.
                iID = (int) preferences.getLong("cur_ic_nbr_tocall", -1);
            }

            if (iID != -1) {
                SetSelectedPhoneNumber(iID);
                bFoundPhoneNbr = true;
            } else {
                try {
                    if (m_DBHelper != null) {
                        itemCursor = m_DBHelper.GetAllICPhoneItems(null);

                        if ((itemCursor != null) && itemCursor.moveToFirst()) {
                            // Extract the identity from the selected record
                            int iIdentityColIdx = itemCursor.getColumnIndexOrThrow("_id");

                            iSelectedIdentity = itemCursor.getInt(iIdentityColIdx);
                            bFoundPhoneNbr = true;

                            // Saved before display so the header's picker and
                            // getDefaultPhoneNumber, which both read this setting, refer to the
                            // same entry.
                            CSettingsManager.SaveSetting(getActivity(), "cur_ic_nbr_tocall", iSelectedIdentity);
                            SetSelectedPhoneNumber(iSelectedIdentity);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    if (itemCursor != null) {
                        itemCursor.close();
                    }
                }
            }

            // Reached without any id only; when an id was found, SetSelectedPhoneNumber has
            // already drawn the header, even if that id has no row.
            if (!bFoundPhoneNbr) {
                country = m_FragmentLayout.findViewById(R.id.countrytext);

                if (country != null) {
                    country.setText(getString(R.string.no_phone_nbr_selected));
                }

                TextView confnumber = m_FragmentLayout.findViewById(R.id.confnumbertext);

                if (confnumber != null) {
                    confnumber.setText(getString(R.string.click_here_to_add_nbr));
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Restarts the loader for this display type with the selection id in its args, which makes
     * onCreateLoader build a new MyCursorLoader carrying that id. Skipped while the fragment has
     * no activity.
     */
    private synchronized void FillListView(int iSelectConfID)
    {
        Bundle args = new Bundle();

        args.putInt("iSelectConfID", iSelectConfID);

        /* Refreshes the loader */
        if (getActivity() != null)
            getLoaderManager().restartLoader(m_iDisplayView, args, this);

    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {
            if(m_ListViewCursorAdapter != null)
            {
                // The adapter's swapCursor override refreshes column indices and the alphabet
                // indexer before the list redraws.
                m_ListViewCursorAdapter.swapCursor(cursor);
                m_ListViewCursorAdapter.notifyDataSetChanged();

                // The loader located the row for the requested id during loadInBackground; -1
                // leaves the scroll position unchanged.
                int iIndex = ((MyCursorLoader)loader).getSelectionListIndex();
                if (iIndex != -1) {
                    m_ListView.setSelection(iIndex);
                }
            }

            // Fast scroll takes its section letters from the adapter's SectionIndexer methods.
            m_ListView.setFastScrollEnabled(true);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        try {
            // A null or empty cursor counts as zero records and shows this view group's
            // empty-state panel instead of the list.
            int iNbrOfRecords = 0;
            if (cursor != null) {
                iNbrOfRecords = cursor.getCount ();
            }

            // Each pair of display types has its own empty-state panel, and the floating button is
            // anchored to whichever of the list or the panel is visible.
            switch(loader.getId()){
                case 0:   // All records
                case 3:
                    LinearLayout no_records = m_FragmentLayout.findViewById(R.id.main_norecords);

                    if (iNbrOfRecords > 0) {
                        if (no_records != null) {
                            no_records.setVisibility(View.GONE);
                        }

                        if (m_ListView != null) {
                            m_ListView.setVisibility(View.VISIBLE);
                        }

                        // This is only for CoordinatorLayout
                        View fab = m_FragmentLayout.findViewById(R.id.fab);
                        if (fab != null) {
                            CoordinatorLayout.LayoutParams params =
                                    (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                            params.setAnchorId(R.id.main_list);
                            fab.setLayoutParams(params);
                        }
                    } else {
                        if (no_records != null) {
                            no_records.setVisibility(View.VISIBLE);
                        }

                        // This is only for CoordinatorLayout
                        View fab = m_FragmentLayout.findViewById(R.id.fab);
                        if (fab != null) {
                            CoordinatorLayout.LayoutParams params =
                                    (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                            params.setAnchorId(R.id.main_norecords);
                            fab.setLayoutParams(params);
                        }

                        if (m_ListView != null) {
                            m_ListView.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 1:   // Show only Favorites
                case 4:
                    LinearLayout no_fav_records = m_FragmentLayout.findViewById(R.id.main_no_favorites_records);

                    if (iNbrOfRecords > 0) {
                        if (no_fav_records != null) {
                            no_fav_records.setVisibility(View.GONE);
                        }

                        if (m_ListView != null) {
                            m_ListView.setVisibility(View.VISIBLE);
                        }

                        // This is only for CoordinatorLayout
                        View fab = m_FragmentLayout.findViewById(R.id.fab);
                        if (fab != null) {
                            CoordinatorLayout.LayoutParams params =
                                    (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                            params.setAnchorId(R.id.main_list);
                            fab.setLayoutParams(params);
                        }
                    } else {
                        if (no_fav_records != null) {
                            no_fav_records.setVisibility(View.VISIBLE);
                        }

                        // This is only for CoordinatorLayout
                        View fab = m_FragmentLayout.findViewById(R.id.fab);
                        if (fab != null) {
                            CoordinatorLayout.LayoutParams params =
                                    (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                            params.setAnchorId(R.id.main_no_favorites_records);
                            fab.setLayoutParams(params);
                        }

                        if (m_ListView != null) {
                            m_ListView.setVisibility(View.GONE);
                        }
                    }
                    break;
                case 2:   // Show only Call Log records
                case 5:
                    // Same toggling with the call-log panel; onCreateView already hid the button
                    // for these views, yet its anchor is still moved like the others.
                    LinearLayout no_calllog_records = m_FragmentLayout.findViewById(R.id.main_no_callog_records);


                    if (iNbrOfRecords > 0) {
                        if (no_calllog_records != null) {
                            no_calllog_records.setVisibility(View.GONE);
                        }

                        if (m_ListView != null) {
                            m_ListView.setVisibility(View.VISIBLE);
                        }

                        // This is only for CoordinatorLayout
                        View fab = m_FragmentLayout.findViewById(R.id.fab);
                        if (fab != null) {
                            CoordinatorLayout.LayoutParams params =
                                    (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                            params.setAnchorId(R.id.main_list);
                            fab.setLayoutParams(params);
                        }
                    } else {
                        if (no_calllog_records != null) {
                            no_calllog_records.setVisibility(View.VISIBLE);
                        }

                        // This is only for CoordinatorLayout
                        View fab = m_FragmentLayout.findViewById(R.id.fab);
                        if (fab != null) {
                            CoordinatorLayout.LayoutParams params =
                                    (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                            params.setAnchorId(R.id.main_no_callog_records);
                            fab.setLayoutParams(params);
                        }

                        if (m_ListView != null)
                            m_ListView.setVisibility(View.GONE);
                    }
                    break;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Turns a raw column string into display text by the id of the receiving view: names go
     * through FromSQLSafeText, codes get 'Conf code: ', counts get 'Calls: ' with empty text
     * giving 'Calls: 0', seconds become a total time, and other views get the text unchanged.
     */
    private String convText(TextView view, String sText) {
        switch (view.getId()) {
            case R.id.toptext:
                return (m_DBHelper.FromSQLSafeText(sText));
            case R.id.bottomtext:
                return ("Conf code: " + sText);
            case R.id.topStattext:
                if (sText.length() > 0) {
                    return ("Calls: " + sText);
                }
                else {
                    return ("Calls: 0");
                }
            case R.id.bottomStattext:
                // Long.parseLong throws NumberFormatException for empty, null or non-numeric text,
                // which getView's catch records.
                long iSecDuration = Long.parseLong(sText);

                String sOut;
                // Only durations above 86400 seconds get a day part: 90061 gives 'Total time: 1d
                // 01:01:01', while exactly 86400 takes the other branch and shows 24:00:00.
                if (iSecDuration > 86400) {
                    // Duration is more than one day
                    sOut = String.format(Locale.US, "Total time: %dd %02d:%02d:%02d",
                            iSecDuration / 86400,
                            (iSecDuration % 86400) / 3600,
                            (iSecDuration % 3600) / 60,
                            (iSecDuration % 60));
                }
                else {
                    // Hours are not wrapped in this branch, so 3725 seconds gives 'Total time:
                    // 01:02:05'.
                    sOut = String.format(Locale.US, "Total time: %02d:%02d:%02d",
                            iSecDuration / 3600,
                            (iSecDuration % 3600) / 60,
                            (iSecDuration % 60));
                }

                return (sOut);

            default:
                return (sText);
        }
    }


    /**
     * Static, so it holds no reference to the fragment; it reads the sort order from the static
     * m_iSortType at load time and records where the requested row ended up.
     */
    private static class MyCursorLoader extends SimpleCursorLoader {
        private DatabaseHelper mHelper;
        private int iType;
        private int iSelectConfID;
        /**
         * -1 until a load finds the requested row.
         */
        private int iListViewSelectIndex;


        /**
         * id is the loader id, which is the display type, and iConfID the _id to locate, -1 when
         * none was requested.
         */
        public MyCursorLoader(Context context, DatabaseHelper dbHelper, int id, int iConfID) {
            super(context);

            mHelper = dbHelper;
            iType = id;
            iSelectConfID = iConfID;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor;

            // Display types 3 to 5 run the same queries as 0 to 2; only the row layout differs.
            // The call log passes 200 to GetAllCallLogConfNumbers and ignores the sort order.
            switch(iType){
                case 0:
                    cursor = mHelper.GetAllConfNumbers(m_iSortType, false);
                    break;
                case 1:
                    cursor = mHelper.GetAllConfNumbers(m_iSortType, true);
                    break;
                case 2:
                    cursor = mHelper.GetAllCallLogConfNumbers(200);
                    break;
                case 3:
                    cursor = mHelper.GetAllConfNumbers(m_iSortType, false);
                    break;
                case 4:
                    cursor = mHelper.GetAllConfNumbers(m_iSortType, true);
                    break;
                case 5:
                    cursor = mHelper.GetAllCallLogConfNumbers(200);
                    break;
                default:
                    cursor = null;
                    break;
            }

            // Get the index of the selected Item
            iListViewSelectIndex = -1;

            if (cursor != null) {
                int iCount = cursor.getCount();
                int iIDColIdx = cursor.getColumnIndex("_id");

                // Linear scan comparing each row's _id with iSelectConfID: ids 4, 9 and 2 with a
                // selection of 9 give index 1. The cursor is left on the matched or last row, and
                // the adapter's getItem repositions it per row anyway.
                for (int i = 0; i < iCount; i++) {
                    cursor.moveToPosition(i);

                    int iID = cursor.getInt(iIDColIdx);
                    if (iSelectConfID == iID) {
                        iListViewSelectIndex = i;
                        break;
                    }
                }
            }

            return (cursor);
        }

        /**
         * Meaningful only after loadInBackground has run; onLoadFinished reads it through a cast
         * of the loader, which holds because onCreateLoader creates only MyCursorLoader instances.
         */
        public int getSelectionListIndex(){
            return(iListViewSelectIndex);
        }
    }


    /**
     * Opens the editor with only the display type and request code 11; the editor's OK result
     * reloads lists through onActivityResult.
     */
    private void AddConfCallItem(){
         try {
            Intent conf;

            conf = new Intent();
            conf.setClass(getActivity(), EditConfNumber.class);

            conf.putExtra("com.mitaria.conferencecaller.display_type", m_iDisplayView);

            startActivityForResult(conf, 11);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(getActivity(), getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the editor prefilled from the row at iPos: id, decoded name, conference and PIN
     * numbers and both delays, passed as the edif_conf_nbr_ extras.
     */
    private void EditConfCallItem(int iPos){
        if (getActivity() == null)
            return;

        Intent conf;
        conf = new Intent();
        conf.setClass(getActivity(), EditConfNumber.class);

        conf.putExtra("com.mitaria.conferencecaller.display_type", m_iDisplayView);

        // An invalid position shows the no-item toast but still opens the editor with the bare
        // intent, the same one AddConfCallItem builds.
        if (iPos != ListView.INVALID_POSITION)
        {
            try
            {
                if(m_ListViewCursorAdapter != null)
                {
                    // Get the cursor to query the database item
                    final Cursor cursor = m_ListViewCursorAdapter.getCursor();

                    if((cursor != null) && cursor.moveToPosition(iPos))
                    {
                        // Get the conf item name from DB
                        int iNameColIdx = cursor.getColumnIndex("sName");
                        String sName = m_DBHelper.FromSQLSafeText(cursor.getString(iNameColIdx));

                        // Get the conf item IC Number from DB
                        int iICNumberColIdx = cursor.getColumnIndex("sICNumber");
                        String sICNumber = cursor.getString(iICNumberColIdx);

                        // Get the conf item PIN Number from DB
                        int iPINColIdx = cursor.getColumnIndex("sPIN");
                        String sPIN = cursor.getString(iPINColIdx);

                        int ID = cursor.getInt(cursor.getColumnIndex("_id"));

                        // Get the before conference number delay setting
                        int iDelayBeforeConfNbrColIdx = cursor.getColumnIndexOrThrow("iDelayBeforeConfNbr");
                        int iDelayBeforeConfNbr = cursor.getInt(iDelayBeforeConfNbrColIdx);

                        // Get the before PIN nbr delay setting
                        int iDelayBeforePINColIdx = cursor.getColumnIndexOrThrow("iDelayBeforePIN");
                        int iDelayBeforePIN = cursor.getInt(iDelayBeforePINColIdx);

                        // Pass along the ID
                        conf.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_id", ID);

                        // Pass along the name in the intent
                        conf.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_name", sName);

                        // Pass along the conf nbr in the intent
                        conf.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_icnbr", sICNumber);

                        // Pass along the pin nbr in the intent
                        conf.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_pin", sPIN);

                        // Pass along the delay before conf nbr in the intent
                        conf.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_delay_conf", iDelayBeforeConfNbr);

                        // Pass along the delay before pin nbr in the intent
                        conf.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_delay_pin", iDelayBeforePIN);
                    }
                }


            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(getActivity(), getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(getActivity(), getString(R.string.no_item_selected), Toast.LENGTH_SHORT).show();
        
        // Also reached after the catch, so a failure while reading the row still opens the editor
        // with the extras set before the failure.
        startActivityForResult(conf, 11);
    }


    /**
     * Flips the row's favorite flag in the database and broadcasts a refresh; the list shows the
     * change only after that reload, not in place.
     */
    private void ToggleConfCallItemAsFavorite(int iPos) {
        try
        {
            if(m_ListViewCursorAdapter != null)
            {
                // Get the cursor to query the database item
                final Cursor cursor = m_ListViewCursorAdapter.getCursor();

                if((cursor != null) && cursor.moveToPosition(iPos))
                {
                    // Get the conf item ID from DB
                    int iIDColIdx = cursor.getColumnIndexOrThrow("_id");
                    int iID = cursor.getInt(iIDColIdx);

                    // Get the conf item favorite value from database
                    int iFavoriteColIdx = cursor.getColumnIndexOrThrow("bFavorite");
                    // Only 1 counts as favorite here, so any other stored value is written back as
                    // favorite when toggled.
                    boolean bFavorite = (cursor.getInt(iFavoriteColIdx) == 1);

                    // Toggle the favorite state
                    m_DBHelper.UpdateConfNumberItem(iID, !bFavorite);

                    // Tell the views to refresh the conference items
                    Intent refreshIntent = new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refreshIntent);

                }
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    /**
     * Asks for confirmation only; nothing is deleted in this class. The dialog carries dialog id 0
     * and the row id under the ID key, and falls back to id -1 and an empty name when the row
     * cannot be read.
     */
    private void DeleteConfCallItem(int iPos){
        try
        {
            int id = -1;
            String sName = "";

            if(m_ListViewCursorAdapter != null)
            {
                // Get the cursor to query the database item
                final Cursor cursor = m_ListViewCursorAdapter.getCursor();

                if((cursor != null) && cursor.moveToPosition(iPos))
                {
                    // Get the conf item name from DB
                    int iNameColIdx = cursor.getColumnIndex("sName");
                    sName = m_DBHelper.FromSQLSafeText(cursor.getString(iNameColIdx));

                    // Get the conf item ID from DB
                    int iIDColIdx = cursor.getColumnIndex("_id");
                    id = cursor.getInt(iIDColIdx);
                }
            }

            // Show a confirm dialog
            try
            {
                FragmentManager fm = getFragmentManager();

                MessageBox msgBox = MessageBox.newInstance(getString(R.string.del_conf_nbr),
                        getString(R.string.q_delete_conf_nbr) + " '" + sName + "'?", R.drawable.conference_caller, getString(R.string.yes), getString(R.string.no));
                msgBox.setDialogID(0);

                // Pass the ID of the item to the data argument
                Bundle args = new Bundle();
                args.putInt("ID", id);

                msgBox.setArgs(args);

                msgBox.show(fm, "fragment_messagebox");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Same confirmation flow for clearing an entry's statistics, told apart from deletion by
     * dialog id 2.
     */
    private void DeleteConfCallStatistic(int iPos){
        try
        {
            int id = -1;
            String sName = "";

            if(m_ListViewCursorAdapter != null)
            {
                // Get the cursor to query the database item
                final Cursor cursor = m_ListViewCursorAdapter.getCursor();

                if(cursor != null)
                {
                    cursor.moveToPosition(iPos);

                    // Get the conf item name from DB
                    int iNameColIdx = cursor.getColumnIndex("sName");
                    sName = m_DBHelper.FromSQLSafeText(cursor.getString(iNameColIdx));

                    // Get the conf item ID from DB
                    int iIDColIdx = cursor.getColumnIndex("_id");
                    id = cursor.getInt(iIDColIdx);
                }
            }

            // Show a confirm dialog
            try {
                FragmentManager fm = getFragmentManager();

                MessageBox msgBox = MessageBox.newInstance(
                        getString(R.string.del_conf_nbr_stat),
                        getString(R.string.q_delete_conf_nbr_stat) + " '" + sName + "'?", R.drawable.conference_caller, getString(R.string.yes), getString(R.string.no));
                msgBox.setDialogID(2);

                // Pass the ID of the item to the data argument
                Bundle args = new Bundle();
                args.putInt("ID", id);

                msgBox.setArgs(args);

                msgBox.show(fm, "fragment_messagebox");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Hands the row's _id and the display type to the host activity, which does the dialing; after
     * detach the no-op host receives the call instead.
     */
    private void DialIntercallFromListPos(int iPos, boolean bInstantConf){
        try {
            if (m_ListViewCursorAdapter != null) {
                // Get the cursor to query the database item
                final Cursor cursor = m_ListViewCursorAdapter.getCursor();

                if (cursor != null) {
                    cursor.moveToPosition(iPos);
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));

                    mConferenceCall.DialIntercallDB(m_iDisplayView, id, bInstantConf);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Failures show the call-failed text followed by the exception message.
            Toast.makeText(getActivity(), getString(R.string.call_failed) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * No-op host used before attach and after detach; its DialIntercallDB returns false, which
     * MyConfCallItem treats as a failed call. Declared above mConferenceCall because field
     * initializers run in source order and that field's initializer reads this one.
     */
    private IConferenceCall mDummyConfCall = new IConferenceCall() {
        @Override
        public void DialIntercall(String sICNbr, String sConfNbr, boolean bInstantConf) {
        }

        @Override
        public boolean DialIntercallDB(int iDisplayType, int iConfItemID, boolean bInstantConf) {
            return false;
        }
    };

    // Container Activity must implement this interface
    private IConferenceCall mConferenceCall = mDummyConfCall;


    /**
     * Dials the entry saved as my_conf_nbr_id. If none is saved or the host reports failure, a
     * message box offers to pick one, starting SelectConferenceItem with request 17; its result
     * saves the new id and calls back into this method.
     */
    private void MyConfCallItem(){
        // Call the my conference
        boolean bSuccess = false;

        int iMyConfIdInDB = CSettingsManager.GetSetting(getActivity(), "my_conf_nbr_id", -1);

        if (iMyConfIdInDB != -1)
            bSuccess = mConferenceCall.DialIntercallDB(m_iDisplayView, iMyConfIdInDB, false);

        if ((iMyConfIdInDB == -1) || !bSuccess) {
            Common.MyShowMessageBox(getActivity(), R.string.my_conf_not_configured, R.string.my_conf_not_configured_instr, R.drawable.warning_black_48,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                Intent conf;

                                conf = new Intent();
                                conf.setClass(getActivity(), SelectConferenceItem.class);

                                startActivityForResult(conf, 17);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    },
                    null);
        }
    }

}
