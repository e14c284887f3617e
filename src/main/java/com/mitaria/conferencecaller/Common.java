/*
 * Builds and shows modal two-button alert dialogs: one version takes resource ids and uses OK and
 * Cancel buttons, the other takes plain strings and uses Yes and No. Neither dialog can be
 * dismissed by back press or by a touch outside it, so the user must pick a button. Each button
 * first runs its optional caller listener and then cancels the dialog.
 */
package com.mitaria.conferencecaller;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public abstract class Common {
    /**
     * titleId, msgId and iconId are resource ids. The title and icon are set on the created dialog
     * rather than on the builder, after create and before show.
     */
    public static void MyShowMessageBox(Context context, int titleId, int msgId, int iconId, DialogInterface.OnClickListener btnOKlistener, DialogInterface.OnClickListener btnCancellistener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msgId)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (btnOKlistener != null) {
                            // The caller's listener runs before cancel, so it still sees the
                            // dialog open. With a null listener, the button only closes the
                            // dialog.
                            btnOKlistener.onClick(dialog, id);
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (btnCancellistener != null) {
                            btnCancellistener.onClick(dialog, id);
                        }
                        dialog.cancel();
                    }
                });
        AlertDialog oDialog = builder.create();
        oDialog.setTitle(titleId);
        oDialog.setIcon(iconId);
        oDialog.show();
    }

    /**
     * Follows the same flow as MyShowMessageBox, but the title and message are passed as strings
     * and the button labels come from the yes and no string resources.
     */
    public static void MyShowMessageBoxYesNo(Context context, String sTitle, String sMessage, int iconId, DialogInterface.OnClickListener btnYeslistener, DialogInterface.OnClickListener btnNolistener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(sMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (btnYeslistener != null) {
                            btnYeslistener.onClick(dialog, id);
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (btnNolistener != null) {
                            btnNolistener.onClick(dialog, id);
                        }
                        dialog.cancel();
                    }
                });
        AlertDialog oDialog = builder.create();
        oDialog.setTitle(sTitle);
        oDialog.setIcon(iconId);
        oDialog.show();
    }
}
