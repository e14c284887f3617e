/*
 * Watches the phone's call state while a conference call placed by the app is in progress, and
 * records that call when it ends. A caller first hands over the conference id, DTMF string and
 * instant flag, either through onStartCommand with the MONITOR_CALLS action or through
 * SetLastConfData on the bound service. When the phone goes off-hook, a worker thread marks the
 * call as started, posts an in-call notification and, if the play_dtmf_tones setting is 1, plays
 * the DTMF string. When the state returns to idle, another thread cancels the notification, stops
 * the tones, stores the call's start time and duration, asks the list view to refresh and stops
 * the service. Instance fields hold the state these threads share, and sLock guards registration
 * and the idle handling.
 */
package com.mitaria.conferencecaller;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ConfCallService extends Service {

    /**
     * Shared by every instance; it guards listener registration and the idle-state handling, which
     * run on different threads.
     */
    private static final Object sLock = new Object();
    private DatabaseHelper m_DBHelper=null;
    /**
     * -1 means no conference is tracked; the idle handler records stats and stops the service only
     * when this is set.
     */
    private int m_iLastConfDBid = -1;
    private String m_sLastDTMFString="";
    /**
     * Set on the first off-hook event and cleared on idle, so repeated off-hook or idle callbacks
     * for one call are handled once.
     */
    private boolean m_bCallHasStarted = false;
    /**
     * Wall-clock milliseconds at the off-hook event; the call's duration at idle is measured from
     * here.
     */
    private long m_dtCallStartTime;
    private PlayDTMFTones m_oPlayer = null;
    private boolean m_bInstantConf;

    private final IBinder mBinder = new LocalBinder();

    private MyPhoneStateListener myListner;
    private MyPhoneStateListenerAPI31 myListnerAPI31;
    private TelephonyManager myTelManager;

    interface CallBack {
        void callStateChanged(int state, String callingNumber);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding also runs the start logic with the bind intent, so a bind intent that carries an
        // action is handled like a start.
        onStartCommand(intent, 0, 0);
        return mBinder;
    }

    public class LocalBinder extends Binder {
        /**
         * Gives a client in the same process direct access to this instance, for example to call
         * SetLastConfData.
         */
        ConfCallService getService() {
            return ConfCallService.this;
        }
    }

    private void CancelInCallNotification() {
        try {
            NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The tag "IN_CALL" and id 1 must match the notify call in
            // ShowInCallAsNotificationModern, or the notification would not be removed.
            notifManager.cancel("IN_CALL", 1);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private String GetConferenceName(int id) {
        String sName="";

        try {
            // The database helper is fetched lazily from the application. Any failure is recorded
            // in Crashlytics, and the method then returns an empty name.
            if (m_DBHelper == null) m_DBHelper = ((ConferanceCallerApp) this.getApplication()).getDatabaseHelper();
            sName = m_DBHelper.GetConfName(id);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return sName;
    }

    private void ManageCallStateIdle() {
        try {
            // A new thread lets the telephony callback return at once. The body holds sLock, so
            // two idle events run one after the other and only the first finds m_bCallHasStarted
            // set.
            Thread oThread = new Thread(new Runnable() {
                public void run() {
                    synchronized (sLock) {
                        // The notification is cancelled before the started check, so an idle state
                        // clears a leftover notification even when no call was tracked; this is
                        // what lets CheckNotificationStatus remove it.
                        CancelInCallNotification();

                        if(!m_bCallHasStarted) return;
                        m_bCallHasStarted = false;

                        long dtCallEnd = System.currentTimeMillis();
                        try {
                            if (m_iLastConfDBid != -1) {
                                if (m_oPlayer != null) {
                                    m_oPlayer.CancelPlayTones();
                                    m_oPlayer.CleanUp();
                                    m_oPlayer = null;
                                }
                                try {
                                    // Gives the duration in whole seconds: a start at 1000 ms and
                                    // an end at 66500 ms give 65500 / 1000 = 65.
                                    int iSecsOfCall = (int) (dtCallEnd - m_dtCallStartTime) / 1000;
                                    if (m_DBHelper == null) m_DBHelper = ((ConferanceCallerApp) getApplication()).getDatabaseHelper();
                                    m_DBHelper.AddStatCall(m_iLastConfDBid, m_dtCallStartTime, iSecsOfCall);
                                    // Tells in-process receivers to reload the conference list so
                                    // that the new call statistic shows.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW"));
                                } catch (Exception ex1) {
                                    //Cannot write duration but push on
                                    FirebaseCrashlytics.getInstance().recordException(ex1);
                                }
                                // Resetting the tracked data means a later unrelated call is
                                // ignored. stopSelf runs even if the statistics write failed.
                                m_iLastConfDBid = -1;
                                m_sLastDTMFString = "";
                                m_bInstantConf = false;
                                stopSelf();
                            }
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }
            });
            oThread.start();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Registers only once: a non-null myTelManager marks that a listener is set up, so the
     * repeated calls from onCreate, onStartCommand and SetLastConfData do nothing more. Without
     * READ_PHONE_STATE the service stops itself. API 31 and above use TelephonyCallback on the
     * main executor, while older versions use PhoneStateListener; both forward to
     * onCallStateChanged.
     */
    void RegisterTelephoneStateChange() {
        synchronized (sLock) {
            try {
                    if (myTelManager == null) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            myTelManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                                myListnerAPI31 = new MyPhoneStateListenerAPI31(new CallBack() {
                                    @Override
                                    public void callStateChanged(int state, String callingNumber) {
                                        onCallStateChanged(state, callingNumber);
                                    }
                                });
                                // Resets the identity of any incoming binder caller on this
                                // thread, so the registration is made as this app.
                                Binder.clearCallingIdentity();
                                myTelManager.registerTelephonyCallback(getMainExecutor(), myListnerAPI31);
                            } else {
                                myListner = new MyPhoneStateListener(new CallBack() {
                                    @Override
                                    public void callStateChanged(int state, String callingNumber) {
                                        onCallStateChanged(state, callingNumber);
                                    }
                                });
                                myTelManager.listen(myListner, PhoneStateListener.LISTEN_CALL_STATE);
                            }
                        } else {
                            stopSelf();
                        }
                    }
            } catch (Exception ex) {
                Log.e("ConfCallService", "onCreate", ex);
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    private void ShowInCallAsNotification(CharSequence text1, CharSequence text2, int iConfDBid) {
        ShowInCallAsNotificationModern(text1, text2, iConfDBid);
    }

    private void ShowInCallAsNotificationModern(CharSequence text1, CharSequence text2, int iConfDBid) {
        try {
            // Get a reference to the NotificationManager:
            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android 8.0; creating a channel again with an
            // existing id does not make a duplicate.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String sChannel = "confcall_channel_id_01";
                String sTitle = "Ongoing calls";
                NotificationChannel mChannel = new NotificationChannel(sChannel, sTitle, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.BLUE);
                mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                mChannel.enableVibration(true);
                mNM.createNotificationChannel(mChannel);
            }
            // The channel id must match the one created above. setAutoCancel removes the
            // notification when it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "confcall_channel_id_01").setSmallIcon(R.drawable.conference_caller)
                    .setContentTitle(text1)
                    .setContentText(text2)
                    .setAutoCancel(true);

            Intent intent = new Intent(this, InterCall.class);

            // Tapping opens InterCall with its declared parent activities behind it in the back
            // stack. FLAG_IMMUTABLE is required for apps targeting Android 12 and above.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(InterCall.class);
            stackBuilder.addNextIntent(intent);
            // Gets a PendingIntent containing the entire back stack
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);

            mNM.notify("IN_CALL", 1, builder.build());
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onCreate() {
        RegisterTelephoneStateChange();
    }

    @Override
    public void onDestroy() {
        try {
            CancelInCallNotification();
            // Unregisters the listener that RegisterTelephoneStateChange set up, chosen by the
            // same API check, so that no callbacks reach a destroyed service.
            if (myTelManager != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    if(myListnerAPI31 != null) myTelManager.unregisterTelephonyCallback(myListnerAPI31);
                } else {
                    if (myListner != null) myTelManager.listen(myListner, PhoneStateListener.LISTEN_NONE);
                }
                myListner = null;
                // Clearing myTelManager lets RegisterTelephoneStateChange register again.
                myTelManager = null;
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        super.onDestroy();
    }

    /**
     * Only the idle and off-hook states are handled; ringing is ignored, and sIncomingCallFrom is
     * not used.
     */
    private void onCallStateChanged(int iState, String sIncomingCallFrom) {
        switch (iState) {
            case TelephonyManager.CALL_STATE_IDLE:
                ManageCallStateIdle();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                try {
                    // A worker thread keeps the notification, database and tone work off the
                    // callback thread. The started check means only the first off-hook event of a
                    // call starts the timing. The start is marked even with no tracked conference,
                    // so the next idle event just cancels the notification and resets the flag
                    // without recording anything.
                    Thread oThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                if(m_bCallHasStarted) return;
                                m_bCallHasStarted=true;
                                m_dtCallStartTime = System.currentTimeMillis();

                                if (m_iLastConfDBid != -1) {
                                    String sName = GetConferenceName(m_iLastConfDBid);

                                    if(m_bInstantConf) {
                                        ShowInCallAsNotification(getString(R.string.notification_conf_in_call), getString(R.string.notification_conf_text_instantconf), m_iLastConfDBid);
                                    } else {
                                        ShowInCallAsNotification(getString(R.string.notification_conf_in_call), getString(R.string.notification_conf_text, sName), m_iLastConfDBid);
                                    }
                                    // Tones play only when the setting reads 1, as the boolean
                                    // SaveSetting writes it. Any earlier player is cancelled and
                                    // cleaned up first so that two players never overlap.
                                    if (CSettingsManager.GetSetting(getApplicationContext(), "play_dtmf_tones", 0) == 1) {
                                        try {
                                            if (m_oPlayer != null) {
                                                m_oPlayer.CancelPlayTones();
                                                m_oPlayer.CleanUp();
                                                m_oPlayer = null;
                                            }
                                            m_oPlayer = new PlayDTMFTones();
                                            if (m_oPlayer != null) {
                                                m_oPlayer.PlayTonesAsync(getApplicationContext(), m_sLastDTMFString);
                                            }
                                        } catch (Exception ex) {
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }
                                    }
                                }
                            } catch (Exception ex1) {
                                FirebaseCrashlytics.getInstance().recordException(ex1);
                            }
                        }
                    });
                    oThread.start();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                break;
        }
    }

    static class MyPhoneStateListenerAPI31 extends TelephonyCallback implements TelephonyCallback.CallStateListener{
        private CallBack mCallBack;

        public MyPhoneStateListenerAPI31(CallBack callBack) {
            mCallBack = callBack;
        }

        @Override
        public void onCallStateChanged(int state) {
            // TelephonyCallback gives no phone number, so an empty string is passed on.
            mCallBack.callStateChanged(state, "");
        }
    }

    private static class MyPhoneStateListener extends PhoneStateListener {

        private CallBack mCallBack;

        public MyPhoneStateListener(CallBack callBack) {
            mCallBack = callBack;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNUmber) {
            mCallBack.callStateChanged(state, incomingNUmber);
        }
    }

    /**
     * Lets a CHECK_ONGOING_CALL start clear the notification and finish a tracked call when the
     * phone is already idle. Nothing happens before a listener has been registered.
     */
    public void CheckNotificationStatus() {
        try {
            if (myTelManager != null) {
                if (myTelManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    ManageCallStateIdle();
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Sets the data that the next off-hook and idle events use, then makes sure the listener is
     * registered.
     */
    public void SetLastConfData(int iConfDBid, String sDTMFString, boolean bInstantConf) {
        try {
            m_sLastDTMFString = sDTMFString;
            m_iLastConfDBid = iConfDBid;
            m_bInstantConf = bInstantConf;
            RegisterTelephoneStateChange();
        } catch (Exception ex) {
            Log.e("ConfCallService", "SetLastConfData", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            if(intent != null) {
                String sAction = intent.getAction();
                if(sAction != null) {
                    if (sAction.compareToIgnoreCase("MONITOR_CALLS") == 0) {
                        RegisterTelephoneStateChange();
                        m_sLastDTMFString = intent.getStringExtra("sDTMFString");
                        // A missing extra gives 0, not the -1 that means no conference, so the
                        // idle handler treats it as a tracked conference.
                        m_iLastConfDBid = intent.getIntExtra("iConfDBid", 0);
                        m_bInstantConf = intent.getBooleanExtra("bInstantConf", false);
                    } else if (sAction.compareToIgnoreCase("CHECK_ONGOING_CALL") == 0) {
                        RegisterTelephoneStateChange();
                        CheckNotificationStatus();
                    }
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return START_NOT_STICKY;
    }
}
