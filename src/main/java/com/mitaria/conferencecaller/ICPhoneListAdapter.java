/*
 * Shows ICPhoneNbr entries in a list view as two kinds of rows. Separator rows show only the
 * sCountry heading; number rows show a country or country / city title, the formatted phone number
 * and a flag image. getItemViewType and getViewTypeCount tell the list view to recycle a row only
 * into the same kind, so the holder in a recycled view's tag matches its layout. Separator rows
 * are disabled through isEnabled so they cannot be selected.
 */
package com.mitaria.conferencecaller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitaria.conferencecaller.model.ICPhoneNbr;

import java.util.ArrayList;
import java.util.Locale;

public class ICPhoneListAdapter extends ArrayAdapter<ICPhoneNbr> {

    /**
     * Holds the same list reference that is passed to ArrayAdapter and is read here by position.
     */
    private ArrayList<ICPhoneNbr> m_items;
    private LayoutInflater mInflater;
    private Resources m_res;


    public ICPhoneListAdapter(Context oContext, int iLayout_id, ArrayList<ICPhoneNbr> items) {
        super(oContext, iLayout_id, items);
        this.m_items = items;
        mInflater = (LayoutInflater) oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_res = oContext.getResources();

    }

    @Override
    public int getItemViewType(int position) {

        //if ListSeparator then type separator, else type normal
        ICPhoneNbr oPN = m_items.get(position);
        // 0 marks a separator and 1 a number row, and a null entry counts as a number row; every
        // value returned must stay below getViewTypeCount.
        if(oPN!=null && oPN.bListSeparator) {
            return 0;
        }
        return 1;
    }

    /*
     * we are overriding the getView method here - this is what defines how each
     * list item will look.
     */
    @Override
    public View getView(int iIndex, View convertView, ViewGroup parent) {
        try {
            // first check to see if the view is null. if so, inflate it.
            ICPhoneNbr oIC;
            ICPhoneListViewHolder oListHolder;
            oIC = m_items.get(iIndex);

            // A row is inflated only when there is no view to reuse, and the holder saves the
            // findViewById lookups. Separator holders leave bottomtext and icon null.
            if (convertView == null) {
                oListHolder = new ICPhoneListViewHolder();

                if (oIC != null && oIC.bListSeparator) {
                    convertView = mInflater.inflate(R.layout.toolsrowsep, parent, false);
                    oListHolder.toptext = convertView.findViewById(R.id.tool_item_toptext);
                } else {
                    convertView = mInflater.inflate(R.layout.ic_phone_nbrs_row, parent, false);

                    oListHolder.toptext = convertView.findViewById(R.id.ic_phone_nbrs_toptext);
                    oListHolder.bottomtext = convertView.findViewById(R.id.ic_phone_nbrs_bottomtext);

                    oListHolder.icon = convertView.findViewById(R.id.ic_phone_nbrs_flag);
                }

                convertView.setTag(oListHolder);
            }
            else {
                oListHolder = (ICPhoneListViewHolder)convertView.getTag();
            }

            // A null entry sets nothing, so a recycled row keeps showing its previous content.
            if (oIC != null) {

                TextView oTop = oListHolder.toptext;
                TextView oBottom = oListHolder.bottomtext;


                if (oIC.bListSeparator) {
                    oTop.setText(oIC.sCountry);
                } else {

                    if (oTop != null) {

                        // Example: iCity 0 shows Germany, while a non-zero iCity shows Germany /
                        // Berlin.
                        if( oIC.iCity==0){
                            //no city name
                            oTop.setText(oIC.sCountry);
                        }
                        else {
                            //show city name
                            oTop.setText(String.format(Locale.getDefault(), "%s / %s", oIC.sCountry, oIC.sCity));
                        }

                    }
                    // set the text for the bottom text view
                    if (oBottom != null) {
                        // PhoneNumberUtils adds separators for display only; the stored sPhoneNbr
                        // string is unchanged.
                        oBottom.setText(PhoneNumberUtils.formatNumber(oIC.sPhoneNbr));
                    }

                    // The flag lookup has its own try, so a failure here is recorded while the
                    // texts already set stay on the row.
                    try {
                        int iFlagResID = 0;


                        // getIdentifier looks the name up among the app's drawables and returns 0
                        // when it is missing; a null or empty name also leaves 0, which falls back
                        // to the blank drawable.
                        if (oIC.sFlagResourceName != null && oIC.sFlagResourceName.length() > 0) {
                            //determine the flag drawable id from its resource name

                            iFlagResID = m_res.getIdentifier(oIC.sFlagResourceName, "drawable", "com.mitaria.conferencecaller");

                        }

                        if(iFlagResID==0) {
                            iFlagResID = R.drawable.blank;
                        }

                        if (iFlagResID != 0) {
                            Drawable d = ContextCompat.getDrawable(ICPhoneListAdapter.this.getContext(), iFlagResID);
                            oListHolder.icon.setImageDrawable(d);
                        } else {
                            Drawable d = ContextCompat.getDrawable(ICPhoneListAdapter.this.getContext(), R.drawable.blank);
                            oListHolder.icon.setImageDrawable(d);
                        }
                    }
                    catch(Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

            }

        } catch(Exception e) {
            // On any other failure the error is recorded and whatever view exists is still
            // returned.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // the view must be returned to our activity
        return convertView;


    }

    @Override
    public boolean isEnabled(int position) {
        // Separators cannot be clicked or selected, while null entries stay enabled.
        ICPhoneNbr pn = m_items.get(position);
        return pn == null || !pn.bListSeparator;

    }

    // array list accessors
    public ArrayList<ICPhoneNbr> getAllPhoneNbrs() {
        // Returns the backing list itself, so changes made through it show only after the adapter
        // is told the data changed.
        return m_items;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, so that recycled rows
        // keep their layout.
        return 2;
    }

    // provide to speed up ListView items
    static class ICPhoneListViewHolder {
        /**
         * Caches the row's views so that rebinding a recycled row needs no further lookups.
         */
        TextView toptext;
        TextView bottomtext;
        ImageView icon;
    }

}
