/*
 * Builds an AlertDialog from bundle values (title, message, icon, button labels) and forwards
 * button clicks to the host activity when it implements MessageBoxDialogListener. Each callback
 * receives this fragment, so the host can read getDialogID, and the positive callback also
 * receives the bundle set by setArgs. The id and that bundle are not part of the fragment
 * arguments and survive recreation only through onSaveInstanceState. In onCreateDialog, values
 * come from the arguments first and are then overwritten by saved state when there is any.
 */
package com.mitaria.conferencecaller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class MessageBox extends DialogFragment {
    /**
     * Implemented by the host activity; the positive callback also gets the extra bundle from
     * setArgs.
     */
    public interface MessageBoxDialogListener {
        void onPositiveButton(MessageBox dialog, DialogInterface dialogInterface, int which, Bundle args);
        void onNegativeButton(MessageBox dialog, DialogInterface dialogInterface, int which);
    }

    String title = null;
    String message = null;
    String positiveButton = null;
    String negativeButton = null;
    int iconResID = 0;
    /**
     * Caller-supplied bundle, handed unchanged to onPositiveButton.
     */
    Bundle m_Args = null;
    /**
     * Caller-set tag read back through getDialogID; stays -1 until setDialogID is called.
     */
    private int m_DialogID = -1;

    public MessageBox() {

    }

    /**
     * Sets no icon or button labels, so the dialog shows the warning icon, an OK button and no
     * negative button.
     */
    public static MessageBox newInstance(String title, String message) {
        MessageBox frag = new MessageBox();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    public static MessageBox newInstance(String title, String message, int iconResID, String positiveButton, String negativeButton) {
        MessageBox frag = new MessageBox();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("iconResID", iconResID);
        args.putString("positiveButton", positiveButton);
        args.putString("negativeButton", negativeButton);
        frag.setArguments(args);
        return frag;
    }

    public int getDialogID() {
        return m_DialogID;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        if( null != args ){
            title = args.getString("title" );
            message = args.getString("message" );
            // getInt yields 0 for a missing key, so 0 selects the warning icon.
            iconResID = args.getInt("iconResID" );
            if( 0 == iconResID )
                iconResID = R.drawable.warning_black_48;
            positiveButton = args.getString("positiveButton" );
            negativeButton = args.getString("negativeButton", null );
            // A null or empty positive label becomes the R.string.ok text.
            if( TextUtils.isEmpty(positiveButton) )
                positiveButton = getString(R.string.ok);
        }
        if( null != savedInstanceState) {
            title = savedInstanceState.getString("title" );
            message = savedInstanceState.getString("message" );
            iconResID = savedInstanceState.getInt("iconResID" );
            if( 0 == iconResID )
                iconResID = R.drawable.warning_black_48;
            positiveButton = savedInstanceState.getString("positiveButton" );
            negativeButton = savedInstanceState.getString("negativeButton", null );
            if( TextUtils.isEmpty(positiveButton) )
                positiveButton = getString(R.string.ok);

            // m_Args and m_DialogID are restored only here, because the arguments never contain
            // them.
            m_Args = savedInstanceState.getParcelable("m_Args");

            m_DialogID = savedInstanceState.getInt("m_DialogID" );
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setCancelable(false)
                .setIcon(iconResID)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageBoxDialogListener callback = null;
                        // The listener is taken from the current activity at click time, so an
                        // activity recreated after rotation still gets the callback; a host
                        // without the interface gets nothing.
                        if( getActivity() instanceof MessageBoxDialogListener ) {
                            callback = (MessageBoxDialogListener) getActivity();
                            if( null != callback ){
                                callback.onPositiveButton( MessageBox.this, dialog, which, m_Args );
                            }
                        }
                    }
                });

        builder.setMessage(message);

        // The negative button is added only when a non-empty label was given.
        if( !TextUtils.isEmpty(negativeButton) ) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MessageBoxDialogListener callback = null;
                    if( getActivity() instanceof MessageBoxDialogListener ) {
                        callback = (MessageBoxDialogListener) getActivity();
                        if( null != callback ){
                            callback.onNegativeButton( MessageBox.this, dialog, which );
                        }
                    }
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // All fields are saved so a recreated dialog shows the same content; a failure here is
        // ignored and only loses that state.
        try {
            outState.putInt("m_DialogID", m_DialogID );
            outState.putString("title", title );
            outState.putString("message",message);
            outState.putInt("iconResID",iconResID);
            outState.putString("positiveButton",positiveButton);
            outState.putString("negativeButton",negativeButton);
            outState.putParcelable("m_Args", m_Args);
        }catch ( Exception ex ){
        }
        try {
            super.onSaveInstanceState(outState);
        }catch(Exception ex){
        }
    }

    public void setArgs(Bundle args) {
        m_Args = args;
    }

    public void setDialogID(int iDialogID) {
        this.m_DialogID = iDialogID;
    }
}
