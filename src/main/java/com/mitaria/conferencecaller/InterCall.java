/*
 * Main screen of a conference dialing app. It shows three tabbed lists of conference entries,
 * turns a chosen entry into one encoded tel: URI and places the call. The dial methods join the
 * phone number, comma pauses, the conference number and an optional PIN. They hand the DTMF tail
 * to a bound ConfCallService and pass the URI to makeCall, which asks for phone permissions first
 * and places the stored URI again once they are granted. Pages live in a static fragment array
 * that the pager adapter fills and that a local broadcast receiver refreshes or rebuilds. Google
 * Play Billing sets a persisted premium flag that keeps the banner ad hidden, and the policy
 * consent screen opens at each start until it is accepted.
 */
package com.mitaria.conferencecaller;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.BillingClient;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitaria.conferencecaller.interfaces.IConferenceCall;

import java.util.List;
import java.util.Locale;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Registers itself with the billing client as the purchase listener and as the acknowledgment
 * listener, and receives message box button callbacks.
 */
public class InterCall extends androidx.appcompat.app.AppCompatActivity implements MessageBox.MessageBoxDialogListener, IConferenceCall, PurchasesUpdatedListener,
		AcknowledgePurchaseResponseListener {

	/**
	 * Request code used by every permission request in makeCall; onRequestPermissionsResult
	 * matches on it to retry the call.
	 */
	private final int  REQUEST_CODE_ASK_PERMISSIONS = 123;
	
	/**
	 * Tab titles, rebuilt from string resources in each onCreate; their count of three sets the
	 * page count in MyPagerAdapter.
	 */
	private static String[]	FRAGMENT_TITLES;	
	/**
	 * Static, so the slots outlive one activity instance. The adapter writes a slot when it
	 * creates or restores a page and clears it in destroyItem, and changeDisplayMode empties all
	 * three.
	 */
	private static final Fragment[]	FRAGMENTS = new Fragment[3]; // dynamically created, detach on exit to free resources
	
	/**
	 * Read back from saved state and applied to the ViewPager, then saved again in
	 * onSaveInstanceState.
	 */
	private int m_iCurrentPage = 0; 
	/**
	 * Read from the DisplayMode setting. 0 makes the pages use list types 0 to 2 and any other
	 * value types 3 to 5; GetConfItemTel and MyConfCallItem also test it against 1.
	 */
	private int	m_iDisplayMode = 0;
	private MyPagerAdapter m_PagerAdapter;
	private ConferenceCallerInternalReceiver	internalReceiver = null;
	private PhoneNumberCursorAdapter	m_PhoneNumberAdapter = null;

	private AdView adView = null;
	private BillingClient mBillingClient;
	private boolean mIsPremium = false;
	/**
	 * Set in onServiceConnected and cleared on disconnect, so null means not yet bound and the
	 * next service call starts a new bind.
	 */
	private ConfCallService mConfCallService = null;
	/**
	 * Last encoded tel: URI passed to makeCall, kept so the call can be placed again after the
	 * permission request is answered.
	 */
	private String lastDialNumber = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		FRAGMENT_TITLES = new String[] {
				 getString(R.string.title_conferences),
			 getString(R.string.title_favorites),
			 getString(R.string.title_calllog)
		};

		//register to receive internal broadcast event
		IntentFilter intentFilter = new IntentFilter(); 
		// The receiver handles the list refresh and display mode change broadcasts sent within the
		// app; onDestroy unregisters it.
		intentFilter.addAction("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW");
		intentFilter.addAction("com.mitaria.conferencecaller.CHANGE_DISPLAY_MODE");
		internalReceiver = new ConferenceCallerInternalReceiver();
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext())
			.registerReceiver(internalReceiver, intentFilter);

		// retrieve data from last state if available
        if(savedInstanceState != null)
        {
        	m_iCurrentPage = savedInstanceState.getInt("cur_page");
            mIsPremium = savedInstanceState.getBoolean("mIsPremium");
		}
		
		m_iDisplayMode = CSettingsManager.GetSetting(this, "DisplayMode", 0);
		
		initializePageAdapter();
		
		adView = findViewById(R.id.add_view);
		// Ads need Google Play services; without them the banner is hidden and no ad request is
		// made.
		if(isGooglePlayServicesAvailable(this))
			InitializeAd();
		else
			HideAd();

		// Runs the first-run check off the UI thread because it queries the database. The setup
		// wizard opens only when the SetupwizardShown flag is false and GetAllConfNumbers returns
		// zero rows.
		new Thread(
				new Runnable() {
					public void run() {
						try {
							boolean bSetupWizardExecuted = CSettingsManager.GetSetting(InterCall.this, "SetupwizardShown", false);
							if(!bSetupWizardExecuted)  {
								int nbr_of_records = 0;
								Cursor c = null;
								try {
									DatabaseHelper dbHelper = ((ConferanceCallerApp) InterCall.this.getApplication()).getDatabaseHelper();
									c = dbHelper.GetAllConfNumbers(0, false);
									if(c != null)
										nbr_of_records = c.getCount();
								} finally {
									if (c != null)
										c.close();
								}

								if(nbr_of_records==0) {
									ShowWizard();
								}
							}
						}
						catch(Exception e)  {
							//couldn't decide
						}
					}}
		).start();

		// The persisted premium flag; the billing queries below may later set it to true.
		mIsPremium = CSettingsManager.GetSetting(this, "premium", false);

		// The billing library requires enablePendingPurchases before build; purchase flow results
		// arrive in onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

		if (!mBillingClient.isReady()) {
			mBillingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
								 @Override
								 public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
									 // Code 0 is BillingResponseCode.OK. Purchases are queried
									 // here because queryPurchases returns early while the client
									 // is not ready, which can happen in onResume before this
									 // connection completes.
									 if (billingResult.getResponseCode() == 0) {
										 queryPurchases();
									 }
								 }

								 @Override
								 public void onBillingServiceDisconnected() {
								 }
							 }
			);
		}
	}
	
	/**
	 * Removes any dialog still registered under the same tag before showing a fresh one, so at
	 * most one instant conference dialog is attached. The removal transaction goes on the back
	 * stack.
	 */
	private void InstantConf()  {
		try  {
			final FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag("fragment_instantconfdialog");

			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			ft.commit();
			DialogFragment dialog = InstantConfDialog.newInstance();
			dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			dialog.show(fm, "fragment_instantconfdialog");
		}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	
	/**
	 * Finds the phone number linked to a conference entry in two lookups: first the entry's
	 * iPhoneNbrDBID, then the sTel of that phone row. It returns an empty string when the display
	 * mode is not 1 and EditConfNbrShowPhoneNbr is off, when no entry or link is found, or when a
	 * query throws. DialIntercallDB treats empty as "use another source or fail".
	 */
	private String GetConfItemTel(int iConfItemID)  {
		//Get intercall CONF nbr
		if(m_iDisplayMode != 1) {
			//Check if should be showed or not
			boolean bShow = CSettingsManager.GetSetting(this, "EditConfNbrShowPhoneNbr", false);
			if(!bShow)
				return "";
		}

		DatabaseHelper dbHelper = ((ConferanceCallerApp) getApplication()).getDatabaseHelper();

		//Get PhoneNbr
		long lPhoneNbrID = -1;
		Cursor c = null;
		try {
			c = dbHelper.GetConfNumber(iConfItemID);
			if (c != null && c.moveToFirst())
				lPhoneNbrID = c.getLong(c.getColumnIndexOrThrow("iPhoneNbrDBID"));
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			if (c != null)
				c.close();
		}

		//Get Phone nbr
		if (lPhoneNbrID != -1) {
			// Reached only when a link id was read above; the finally block still closes this
			// second cursor after the early return.
			try {
				c = dbHelper.GetICPhoneItem(lPhoneNbrID);
				if (c != null && c.moveToFirst()) {
					return c.getString(c.getColumnIndexOrThrow("sTel"));
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		return "";
	}

	/**
	 * Dials a conference number that is not stored. If icNumber is empty, the global selected
	 * number is used; without one, nothing is dialled. The conference number follows the pauses and
	 * gets the DelAfterConfNbr delimiter; no PIN is sent.
	 */
	public void DialIntercall(String icNumber, String sConfNbr, boolean bInstantConf)  {
		try  {
			if(isTelephonyEnabled()== false) {
				Toast.makeText(this, getString(R.string.call_failed_tel_not_existing), Toast.LENGTH_LONG).show();
				return;
			}

			String sPrimaryPhoneNumber = icNumber;
			if(TextUtils.isEmpty(sPrimaryPhoneNumber)) {
				sPrimaryPhoneNumber = ((ConferanceCallerApp) getApplication()).GetGlobalSelectedICPhoneNumber();
				if(TextUtils.isEmpty(sPrimaryPhoneNumber)) {
					Toast.makeText(this, getString(R.string.missing_phone_nbr), Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// The configured pause count is raised by one, so the default 3 yields four encoded
			// commas, %2C%2C%2C%2C. Each comma is a dialer pause before the conference digits are
			// sent.
			int iDelayBeforeConfNbr = CSettingsManager.GetSetting(this, "DelayBeforeConfNbr", 3);
			iDelayBeforeConfNbr++;
			String sDelAfterConfNbr = CSettingsManager.GetSetting(this, "DelAfterConfNbr", "#");

			String sDelayBeforeConfNbr = "";
			for(int i = 0; i < iDelayBeforeConfNbr; i++)  {
				sDelayBeforeConfNbr += "%2C";
			}

			// -2 stands for a conference with no database row. The service gets the DTMF tail with
			// the pauses already as %2C but the delimiter still raw, for example %2C%2C%2C%2C987#.
			StartConfCallService(-2, sDelayBeforeConfNbr + sConfNbr + sDelAfterConfNbr, bInstantConf);
			String sDialString = "tel:" + sPrimaryPhoneNumber + sDelayBeforeConfNbr + sConfNbr + sDelAfterConfNbr;

			// Encodes characters that have meaning in a URI. With number 5550100, conference 987
			// and the default settings the URI becomes tel:5550100%2C%2C%2C%2C987%23. The %2C
			// pauses contain no comma, so they pass through unchanged.
			sDialString = sDialString.replace(",", "%2C");
			sDialString = sDialString.replace(";", "%3B");
			sDialString = sDialString.replace("*", "%2A");
			sDialString = sDialString.replace("#", "%23");
			
	        makeCall(sDialString);
		}
		catch(Exception e)  {
			FirebaseCrashlytics.getInstance().recordException(e);
			Toast.makeText(this, getString(R.string.call_failed) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
    }

	// Make phone call
	private void makeCall(final String sDialString) {
		// Stored before the permission check so onRequestPermissionsResult can dial the same URI
		// again.
		lastDialNumber = sDialString;

		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(sDialString));
		int readPhoneState = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
		// ACTION_CALL starts only when READ_PHONE_STATE and CALL_PHONE are both granted. Otherwise
		// one of the three branches below leads to a permission request and no call is placed now.
		if (readPhoneState == PackageManager.PERMISSION_GRANTED && permissionCheck == PackageManager.PERMISSION_GRANTED) {
			try {
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

				startActivity(callIntent);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				Toast.makeText(this, getString(R.string.call_failed) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		} else if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
			// When no rationale is due for READ_PHONE_STATE, the request goes through an OK/Cancel
			// dialog. Cancel dismisses it without requesting, so no call follows.
			showMessageOKCancel("You need to allow access to make phone calls",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							androidx.core.app.ActivityCompat.requestPermissions(InterCall.this,
									new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE},
									REQUEST_CODE_ASK_PERMISSIONS);
						}
					});
		} else if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
			showMessageOKCancel("You need to allow access to make phone calls",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							androidx.core.app.ActivityCompat.requestPermissions(InterCall.this,
									new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE},
									REQUEST_CODE_ASK_PERMISSIONS);
						}
					});
		} else {
			// Reached only when a rationale is due for both permissions, so the system request is
			// made without the dialog.
			androidx.core.app.ActivityCompat.requestPermissions(InterCall.this,
					new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE},
					REQUEST_CODE_ASK_PERMISSIONS);
		}
	}

	/**
	 * Does nothing until makeCall has stored a URI.
	 */
	private void makeCallToLastNumber() {
		if (!TextUtils.isEmpty(lastDialNumber)) {
			makeCall(lastDialNumber);
		}
	}
	
	/**
	 * Dials a stored conference entry and returns whether makeCall was reached; true can still
	 * mean only a permission request was shown. It reads the conference number, PIN and per-entry
	 * delays, chooses the phone number by displayMode, builds pauses and delimiters, and hands the
	 * tail to the service. It returns false when the entry has no conference number, no usable
	 * phone number is found, displayMode is outside 0 to 5, or anything throws.
	 */
	public boolean DialIntercallDB(int displayMode, int iConfItemID, boolean bInstantConf) {
		try {
			if(isTelephonyEnabled() == false)  {
				Toast.makeText(this, getString(R.string.call_failed_tel_not_existing), Toast.LENGTH_LONG).show();
				return false;
			}

			DatabaseHelper dbHelper = ((ConferanceCallerApp) getApplication()).getDatabaseHelper();

			String			confNbr = null;
			String			sPin = "";

			// -1 means "use the global setting", both when the entry is missing and when the entry
			// itself stores -1.
			int iDelayBeforeConfNbr = -1;
			int iDelayBeforeConfPin = -1;

			Cursor c = null;
			try {
				c = dbHelper.GetConfNumber(iConfItemID);
				if (c != null && c.moveToFirst()) {
					confNbr = c.getString(c.getColumnIndexOrThrow("sICNumber"));

					sPin = c.getString(c.getColumnIndexOrThrow("sPIN"));

					iDelayBeforeConfNbr = c.getInt(c.getColumnIndexOrThrow("iDelayBeforeConfNbr"));
					iDelayBeforeConfPin = c.getInt(c.getColumnIndexOrThrow("iDelayBeforePIN"));
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				Toast.makeText(this, getString(R.string.call_failed) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
			} finally {
				if (c != null)
					c.close();
			}

			// A missing row or a failed lookup leaves confNbr null; if the lookup threw, its toast
			// has already been shown.
			if (TextUtils.isEmpty(confNbr))
				return false;

			// Get the phone nbr to call if any
			String sPrimaryPhoneNumber = "";

			// Modes 0 to 2 may fall back to the globally selected number; modes 3 to 5 need the
			// entry's own number.
			if (displayMode == 0 || displayMode == 1 || displayMode == 2) {
				sPrimaryPhoneNumber = GetConfItemTel(iConfItemID);

				if (TextUtils.isEmpty(sPrimaryPhoneNumber)) {
					// Use Global selected number
					sPrimaryPhoneNumber = ((ConferanceCallerApp) getApplication()).GetGlobalSelectedICPhoneNumber();
					if (TextUtils.isEmpty(sPrimaryPhoneNumber)) {
						// Display Toast message
						Toast.makeText(this, getString(R.string.missing_phone_nbr), Toast.LENGTH_SHORT).show();
						return false;
					}
				}
			} else if (displayMode == 3 || displayMode == 4 || displayMode == 5) {
				sPrimaryPhoneNumber = GetConfItemTel(iConfItemID);

				if (TextUtils.isEmpty(sPrimaryPhoneNumber)) {
					// Display Toast message
					Toast.makeText(this, getString(R.string.missing_phone_nbr), Toast.LENGTH_SHORT).show();
					return false;
				}
			} else
				return false;

			if (iDelayBeforeConfNbr == -1) {
				iDelayBeforeConfNbr = CSettingsManager.GetSetting(this, "DelayBeforeConfNbr", 3);
			}
			// As in DialIntercall, one extra pause is added. A stored 2 gives three %2C before the
			// conference number, and the PIN default of 1 gives two before the PIN.
			iDelayBeforeConfNbr++;

			if (iDelayBeforeConfPin == -1) {
				iDelayBeforeConfPin = CSettingsManager.GetSetting(this, "DelayBeforePIN", 1);
			}
			iDelayBeforeConfPin++;

			String sDelAfterConfNbr = CSettingsManager.GetSetting(this, "DelAfterConfNbr", "#");
			String sDelayBeforePin = "";
			String sDelBeforePin = CSettingsManager.GetSetting(this, "DelBeforePIN", "*");
			String sDelAfterPin = CSettingsManager.GetSetting(this, "DelAfterPIN", "#");

			String sDelayBeforeConfNbr = "";
			for (int i = 0; i < iDelayBeforeConfNbr; i++) {
				sDelayBeforeConfNbr += "%2C";
			}

			for (int i = 0; i < iDelayBeforeConfPin; i++) {
				sDelayBeforePin += "%2C";
			}

			String sDialString = "";
			// With a PIN, the tail is pauses, conference number, its delimiter, more pauses, PIN
			// prefix, PIN and PIN suffix. With the default settings, conference 987 and PIN 42
			// give %2C%2C%2C%2C987#%2C%2C*42# before encoding.
			if (sPin.length() > 0) {
				StartConfCallService(iConfItemID, sDelayBeforeConfNbr + confNbr + sDelAfterConfNbr + sDelayBeforePin + sDelBeforePin + sPin + sDelAfterPin, bInstantConf);
				sDialString = "tel:" + sPrimaryPhoneNumber + sDelayBeforeConfNbr + confNbr + sDelAfterConfNbr + sDelayBeforePin + sDelBeforePin + sPin + sDelAfterPin;
			} else {
				StartConfCallService(iConfItemID, sDelayBeforeConfNbr + confNbr + sDelAfterConfNbr, bInstantConf);
				sDialString = "tel:" + sPrimaryPhoneNumber + sDelayBeforeConfNbr + confNbr + sDelAfterConfNbr;
			}

			//Translate string
			sDialString = sDialString.replace(",", "%2C");
			sDialString = sDialString.replace(";", "%3B");
			sDialString = sDialString.replace("*", "%2A");
			sDialString = sDialString.replace("#", "%23");
			// After encoding, * becomes %2A and # becomes %23, so the example above ends in
			// 987%23%2C%2C%2A42%23.
			makeCall(sDialString);
			return true;
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Toast.makeText(this, getString(R.string.call_failed) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	
	/**
	 * Hands the DTMF tail to ConfCallService. If the service is already bound, the data is set
	 * directly. Otherwise the service is bound with BIND_AUTO_CREATE, the data travels as extras
	 * of the binding intent, and later calls use the instance delivered to onServiceConnected.
	 */
	private void StartConfCallService(int iConfDBid, String sDTMFString, boolean bInstantConf)  {
		try  {
			if(mConfCallService != null) {
				mConfCallService.SetLastConfData(iConfDBid, sDTMFString, bInstantConf);
			}
			else  {
				final Intent serviceIntent = new Intent(InterCall.this, ConfCallService.class);
				serviceIntent.setAction("MONITOR_CALLS");
				serviceIntent.putExtra("iConfDBid", iConfDBid);
				serviceIntent.putExtra("sDTMFString", sDTMFString);
				serviceIntent.putExtra("bInstantConf", bInstantConf);

				ServiceConnection mConnection = new ServiceConnection() {

					public void onServiceConnected(ComponentName className, IBinder service) {
						// We've bound to LocalService, cast the IBinder and get LocalService instance
						ConfCallService.LocalBinder binder = (ConfCallService.LocalBinder) service;
						mConfCallService = binder.getService();
					}

					public void onServiceDisconnected(ComponentName arg0) {
						mConfCallService = null;
					}
				};

				InterCall.this.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
			}
		}
		catch(Exception e)  {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	
	/**
	 * Opens the setup wizard under request code 2; onActivityResult applies the display mode and
	 * number it returns.
	 */
	private  void ShowWizard()  {
        try {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), SetupWizard.class);
            startActivityForResult(intent, 2);
        }
        catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
           Toast.makeText(this, getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Opens Tools under request code 4; onActivityResult takes no action for that code.
	 */
	private void ShowTools() {
        try {
            Intent intent = new Intent();
            intent.setClass(this, Tools.class);
            startActivityForResult(intent, 4);
        }
        catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
           Toast.makeText(this, getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * Opens the statistics screen under request code 3, whose result is not handled.
	 */
	private void ShowStatistics() {
        try {
            Intent intent = new Intent();
            intent.setClass(this, StatView2.class);
            startActivityForResult(intent, 3);
        }
        catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
           Toast.makeText(this, getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Dials the entry saved as my_conf_nbr_id. Mode 3 is passed when the display mode is 1, so
	 * that entry must carry its own phone number; otherwise mode 0 allows the global number. When
	 * no id is saved or dialing returns false, a message box offers to pick an entry under request
	 * code 6. onActivityResult saves the pick and calls this again.
	 */
	private void MyConfCallItem() {
		try {
			int iID = CSettingsManager.GetSetting(this, "my_conf_nbr_id", -1);
			boolean bRes = false;
			if(iID != -1) {
				bRes = DialIntercallDB(m_iDisplayMode == 1 ? 3 : 0, iID, false);
			}

			if(iID==-1||bRes==false) { //not configured or configured but a problem occured, show dialog.

				Common.MyShowMessageBox(this,
						R.string.my_conf_not_configured,
						R.string.my_conf_not_configured_instr,
						R.drawable.warning_black_48,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									Intent quickIntent = new Intent();
									quickIntent.setClass(InterCall.this, SelectConferenceItem.class);
									startActivityForResult(quickIntent, 6);
								}
								catch (Exception e) {
									FirebaseCrashlytics.getInstance().recordException(e);
								}
							}
						},
						null
				);
			}
		}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Lets the service recheck its notification when the screen returns. When not yet bound,
	 * binding with action CHECK_ONGOING_CALL creates the service if needed and records the
	 * instance for later calls.
	 */
	private void CheckOngoingCallInConfCallService() {
		try  {
            if(mConfCallService!=null)  {
				mConfCallService.CheckNotificationStatus();
			}
			else   {
				final Intent serviceIntent = new Intent(InterCall.this, ConfCallService.class);
				serviceIntent.setAction("CHECK_ONGOING_CALL");

				ServiceConnection mConnection = new ServiceConnection() {

					public void onServiceConnected(ComponentName className, IBinder service) {
						// We've bound to LocalService, cast the IBinder and get LocalService instance
						ConfCallService.LocalBinder binder = (ConfCallService.LocalBinder) service;
						mConfCallService = binder.getService();
					}

					@Override
					public void onServiceDisconnected(ComponentName className) {
						mConfCallService =null;
					}
				};
				bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
			}
		}
		catch(Exception e)  {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.menu, menu);
    	return true;
    }

	/**
	 * Menu commands open screens or dialogs. Other ids go to the superclass, and a thrown
	 * exception is recorded and the method returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
				case R.id.mnuStat:
					ShowStatistics();
					return true;
				case R.id.mnuPolicy:
					ShowPolicy();
					return true;
				case R.id.mnuMyConf:
					MyConfCallItem();
					return true;
				case R.id.mnuInstantConf:
					InstantConf();
					return true;
				case R.id.mnuTools:
					ShowTools();
					return true;
			}
			return super.onOptionsItemSelected(item);
		}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return false;
	}

    /**
     * Switches between the two sets of list types, where -1 reloads the mode from the DisplayMode
     * setting. All tracked page fragments are removed in one transaction, committed with state
     * loss allowed and run at once, and their slots are cleared. A new adapter is then created so
     * getItem builds pages for the new mode.
     */
    private void changeDisplayMode(int iDisplayMode)
    {
    	 try
         {
    	 	if(iDisplayMode==-1)
    	 		m_iDisplayMode = CSettingsManager.GetSetting(this, "DisplayMode", 0);
    	 	else
    	 		m_iDisplayMode = iDisplayMode;

    		//Remove previous fragments pages associated original PagerAdapter
    		FragmentManager fm = getSupportFragmentManager();
    		boolean bOneItemRemoved = false;
    		FragmentTransaction ft = null;
    		if(fm!=null) {
    			for(int i=0; i<FRAGMENTS.length; i++) {
    				if(FRAGMENTS[i]!=null) {
    					try  {
    						// The transaction is opened lazily, only once a tracked fragment
    						// exists.
    						if(bOneItemRemoved==false) {
    							bOneItemRemoved=true;
    							ft = fm.beginTransaction();
    						}

    						if(ft!=null)
    							ft.remove(FRAGMENTS[i]);
    					}
    					catch(Exception e) {
    						//No issue if fails, continue removing all other no null fragments anyway
    					}
    					// The slot is cleared even if the removal threw, so the next adapter
    					// starts from empty slots.
    					FRAGMENTS[i]=null;
    				}
    			}

    			if(bOneItemRemoved==true) {
    				if(ft!=null) {
    					ft.commitAllowingStateLoss();
    					// Running the removal now means the new adapter does not find the old
    					// fragments in the fragment manager and reuse them.
    					fm.executePendingTransactions();
    				}
    				//Reset cached content to get reinitialised
    				m_PagerAdapter.notifyDataSetChanged();
    			}
	    		//Update Pager REF for cache object
	    		initializePageAdapter();
    		}

         }
         catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
         }
    }
    
    /**
     * Handles the two internal broadcasts registered in onCreate; action names are compared
     * ignoring case.
     */
    private class ConferenceCallerInternalReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((intent == null) || (intent.getAction() == null)) return;
			
			String  sAction = intent.getAction();
		    // A refresh carries an optional entry id, or -1 when it is absent. Only fragments that
		    // exist, have a view and are attached are refreshed.
		    if(sAction.equalsIgnoreCase("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW"))  {
		    	try {
				    int iConfNumberID = -1;
				    if(intent.getExtras()!=null)
				    	iConfNumberID = intent.getExtras().getInt("com.mitaria.conferencecaller.edif_conf_nbr_id", -1);
		    		
				    for(Fragment fragment : FRAGMENTS)  {
				    	if(fragment == null)
				    		continue;
				    	if(fragment.getView() == null || fragment.isDetached())
				    		continue;
				    	
					    ((InterCallFragment)fragment).RefreshView(iConfNumberID);
				    }
		    	}
		    	catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
		    	}
		    }
		    else if(sAction.equalsIgnoreCase("com.mitaria.conferencecaller.CHANGE_DISPLAY_MODE"))  {
				// -1 makes changeDisplayMode read the new mode from the DisplayMode setting.
				changeDisplayMode(-1);
		    }		
		}
    }

    /**
     * Builds a fresh adapter and binds the tabs and pager to it. The offscreen limit of 3 covers
     * all three pages, so swiping between them does not destroy any.
     */
    private void initializePageAdapter() {
    	try  {
		       // Create an adapter that when requested, will return a fragment representing an object in the collection.
		       m_PagerAdapter = new MyPagerAdapter (getSupportFragmentManager());

		       TabLayout tabLayout = findViewById(R.id.tab_layout);
		       ViewPager viewPager = findViewById(R.id.viewPager);
		       tabLayout.setupWithViewPager(viewPager, true);		       
		       tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		       viewPager.setOffscreenPageLimit(3);  //replace the 3 tabs caching 
		       viewPager.setCurrentItem(m_iCurrentPage);
		       viewPager.setAdapter(m_PagerAdapter);    
    	}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
    }
    
    /**
     * Maps pages 0 to 2 to list types 0 to 2 when the display mode is 0, and to 3 to 5 otherwise;
     * for example page 1 in mode 1 gives type 4. Any other id, or an exception, yields type 3.
     */
    private Fragment	getFragmentInstance(int id)  {
    	try {
	    	switch(id)  {
		    	case 0:
		    		if(m_iDisplayMode==0)
		    			return InterCallFragment.newInstance(0);
	    			return InterCallFragment.newInstance(3);
		    	case 1:
		    		if(m_iDisplayMode==0)
		    			return InterCallFragment.newInstance(1);
	    			return InterCallFragment.newInstance(4);
		    	case 2:
		    		if(m_iDisplayMode==0)
		    			return InterCallFragment.newInstance(2);
	    			return InterCallFragment.newInstance(5);
	    	}
    	}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
    	}
    	
		return InterCallFragment.newInstance(3);
    }
 
    /**
     * Mirrors each page in the static FRAGMENTS slots so the receiver and changeDisplayMode can
     * reach the live fragments.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter (FragmentManager fm) {
           super(fm);
        }

        @Override
        public Fragment getItem(int position) {    
        	// Called by FragmentPagerAdapter only when the fragment manager holds no fragment for
        	// this position; the new instance is recorded in its slot.
        	FRAGMENTS[position] = getFragmentInstance(position);
        	return FRAGMENTS[position];
        }

        // Also records a fragment that the fragment manager restored after a recreate, for which
        // getItem is not called.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
        	FRAGMENTS[position] = (Fragment) super.instantiateItem(container, position);
        	return FRAGMENTS[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	// The slot is cleared before the fragment is detached, so the receiver no longer
        	// refreshes it.
        	FRAGMENTS[position]=null;
        	super.destroyItem(container, position, object);
        }
        
        @Override
        public void finishUpdate(ViewGroup container) {
        	super.finishUpdate(container);
        }
        
        @Override
        public int getCount() {
            return FRAGMENT_TITLES.length;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return FRAGMENT_TITLES[position];
        }
    }
           
    /**
     * The super call and the extras each sit in their own try, so a failure in the first does not
     * stop the page and premium flag from being saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)  {
    	try {
    		super.onSaveInstanceState(outState);
	    }
	    catch (Exception e) {
	    	//Exception occurred, do nothing
	    }

    	try {
	    	outState.putInt("cur_page", m_iCurrentPage);
	    	outState.putBoolean("mIsPremium", mIsPremium);
    	}
    	catch (Exception e) {
    		//No need.
    	}
    }

	@Override
	protected void onPause()  {
		super.onPause();
		if(adView !=null)
			adView.pause();
	}

    /**
     * Each later step runs even if an earlier one threw. queryPurchases refreshes the premium
     * state on every resume once billing is connected.
     */
    @Override
	protected void onResume()  {
		try {
			super.onResume();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		try {
			CheckOngoingCallInConfCallService();
		}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		if(adView !=null)
			adView.resume();

		queryPurchases();
	}

	/**
	 * Each teardown step has its own try so one failure does not skip the rest: billing
	 * connection, list cursor, receiver, banner, and super.onDestroy last.
	 */
	@Override
	public void onDestroy() {
		try {
			if (mBillingClient != null && mBillingClient.isReady()) {
				mBillingClient.endConnection();
			}
		}
		catch(Exception e) {
			Log.e("InterCall", "onDestroy", e);
		}

		try {
			if(m_PhoneNumberAdapter!=null)
    			m_PhoneNumberAdapter.changeCursor(null);
		}
		catch(Exception e) {
			Log.e("InterCall", "onDestroy11", e);
		}
		  
		try  {
			if(internalReceiver!=null)
		    {
		    	androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext())
		    		.unregisterReceiver(internalReceiver);   
		    }
		}
		catch(Exception e) {
			Log.e("InterCall", "onDestroy3", e);
		}
		
		try  {
			if(adView!=null)  {
				adView.destroy();
			}
		}
		catch(Exception e) {
			Log.e("InterCall", "onDestroy2", e);
		}
		
		try {  		
	    	super.onDestroy();
		}
		catch (Exception e) {
			Log.e("InterCall", "onDestroy1", e);
		}
	}

	/**
	 * Until approvedPolicy is set, the consent screen opens at every start. Its result under
	 * request code 7 either saves approval or finishes the activity.
	 */
	@Override
	protected void onStart()  {
		try {
			super.onStart();

			boolean bApprovedPolicy = CSettingsManager.GetSetting(this, "approvedPolicy", false);
			if(!bApprovedPolicy) {
				Intent quickIntent = new Intent(this, ConsentActivity.class);
				startActivityForResult(quickIntent, 7);
			}
		}
		catch(Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Results are matched by the request codes used when the screens were opened. Codes 3 and 4
	 * need no handling, and data is read only when a handled code reports RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		switch (requestCode) {
			case 1:
				// The edited entry id is sent on as a refresh broadcast, so the receiver passes it
				// to RefreshView on each live page.
				if (resultCode == RESULT_OK) {
					//Send message to fragments to update its list
					int iEdited_ConfNbr_ID = data.getIntExtra("com.mitaria.conferencecaller.edif_conf_nbr_id", -1);
					Intent refreshIntent = new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW");
					refreshIntent.putExtra("com.mitaria.conferencecaller.edif_conf_nbr_id", iEdited_ConfNbr_ID);
					androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(refreshIntent);
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					final long iCurICNbrToCallID = data.getLongExtra("com.mitaria.conferencecaller.CurICNbrToCallIDInDB", -1);
					final int iDisplayMode = data.getIntExtra("com.mitaria.conferencecaller.DisplayMode", 0);

					// Rebuilding the pages is skipped when the wizard kept the current mode.
					if (iDisplayMode != m_iDisplayMode)
						changeDisplayMode(iDisplayMode);

					CSettingsManager.SaveSetting(this, "cur_ic_nbr_tocall", iCurICNbrToCallID);
					// The lists and the header reload with the wizard's conference and number.
					androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW"));
				}
				break;
			case 3:
				break;
			case 4:
				break;
			case 6:
				if(resultCode == RESULT_OK) {
					//Let user call the selected item to validate that it works
					int iID = data.getIntExtra("com.mitaria.conferencecaller.selectedconfid", -1);
					// The id is saved even when it is -1, which clears the choice; only a real id
					// triggers a test call.
					CSettingsManager.SaveSetting(this, "my_conf_nbr_id", iID);
					if(iID!=-1) {
						MyConfCallItem();
					}
				}
				break;
			case 7:
				// Cancelling after an earlier approval keeps the activity open, which matters
				// because ShowPolicy reuses request code 7.
				if (resultCode == RESULT_OK) {
					CSettingsManager.SaveSetting(this, "approvedPolicy", true);
				} else {
					boolean bApprovedPolicy = CSettingsManager.GetSetting(this, "approvedPolicy", false);
					if (!bApprovedPolicy) {
						finish();
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void ShowPolicy()  {
		try {
			Intent quickIntent = new Intent(this, ConsentActivity.class);
			startActivityForResult(quickIntent, 7);
		}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void HideAd() {
        if(adView != null)
            adView.setVisibility(View.GONE);
	}

	private void ShowAd()   {
		//If user is premium hide & don't start ad initialization processess.
		if(mIsPremium) return;

        if(adView != null)
            adView.setVisibility(View.VISIBLE);
	}

	/**
	 * Called once an ad has loaded, so the banner appears only when there is content and stays
	 * hidden for premium users.
	 */
	private void ShowAdIfShouldBeShowed() {
		if(mIsPremium)
			HideAd();
		else
			ShowAd();
	}

	/**
	 * Registers the load callback before loadAd so onAdLoaded is not missed; the ad_npa setting
	 * adds the non-personalized extra to the request.
	 */
	private void InitializeAd() {
        if(adView != null) {
            // Register a callback to know when a banner is ready to be shown.
            adView.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					ShowAdIfShouldBeShowed();  //Wait until load.
				}

				@Override
				public void onAdClosed() {
					// Do nothing.
				}

				@Override
				public void onAdOpened() {
					// Do nothing.
				}
			});
            
            AdRequest.Builder adRequest = new AdRequest.Builder();

           //for non-personalized ads
            if(CSettingsManager.GetSetting(this, "ad_npa", false))  {
				Bundle bundle = new Bundle();
				bundle.putString("npa", "1");
				adRequest.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
			}
            
            // Load the banner.
            adView.loadAd(adRequest.build());                
        }
	}

	/**
	 * Only ConnectionResult.SUCCESS counts, so states such as a required update are treated as
	 * unavailable.
	 */
	private boolean isGooglePlayServicesAvailable(Context pContext) {

		GoogleApiAvailability googleAPICheck = GoogleApiAvailability.getInstance();
		int resultCode = googleAPICheck.isGooglePlayServicesAvailable(pContext);
		return resultCode == ConnectionResult.SUCCESS;
	}

	/**
	 * Deletes the row named by the dialog's ID extra: dialog 0 removes an IC call item and dialog
	 * 2 an IC call statistic, while other dialog ids do nothing. Each delete is followed by a
	 * refresh broadcast so the lists drop the row.
	 */
	@Override
	public void onPositiveButton(MessageBox pMsgBox, DialogInterface pDialog, int pWhich, Bundle pData) {
		try {
			DatabaseHelper dbHelper = ((ConferanceCallerApp) getApplication()).getDatabaseHelper();
			int nDialogID = pMsgBox.getDialogID();

			switch(nDialogID) {
				case 0: {
					dbHelper.DeleteICCallItem(pData.getInt("ID"));
					Intent refreshIntent = new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW");
					androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
						.sendBroadcast(refreshIntent);
					break;
				}

				case 2: {
					dbHelper.DeleteICCallStatistic(pData.getInt("ID"));
					Intent refreshIntent = new Intent("com.mitaria.conferencecaller.REFRESH_CONFITEMS_VIEW");
					androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)
						.sendBroadcast(refreshIntent);
					break;
				}
			}
		}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	
	@Override
	public void onNegativeButton(MessageBox pMsgBox, DialogInterface pDialog, int pWhich)
	{

	}

	private boolean isTelephonyEnabled()  {
		return true;
	}

	/**
	 * Only logs the response code and debug message; the premium flag was already saved in
	 * handlePurchase.
	 */
	@Override
	public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
		if (billingResult != null) {
			try {
				Log.d("InterCall", String.format(Locale.getDefault(), "%d - %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * State 1 is Purchase.PurchaseState.PURCHASED, so pending purchases do not grant premium. A
	 * purchase not yet acknowledged is acknowledged here, because Play refunds purchases left
	 * unacknowledged. The result goes to onAcknowledgePurchaseResponse.
	 */
	void handlePurchase(Purchase purchase) {
		if (purchase.getPurchaseState() == 1) { // purchased
			mIsPremium = true;
			CSettingsManager.SaveSetting(this, "premium", true);

			HideAd();

			// Acknowledge purchase
			if (!purchase.isAcknowledged()) {
				com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
						com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
			}
		} else {
			purchase.getPurchaseState();
		}
	}

	/**
	 * On OK each returned purchase goes through handlePurchase. Code 7 is
	 * BillingResponseCode.ITEM_ALREADY_OWNED, and all other codes are ignored.
	 */
	@Override
	public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();

		switch (responseCode) {
			case 0: // OK
				if (purchases == null) {
					return;
				}

				for (Purchase purchase : purchases) {
					handlePurchase(purchase);
				}
				break;

			case 7:  //Item already owned: user already premium but no shared preference flag set (reinstalled app, etc)
				mIsPremium = true;
				CSettingsManager.SaveSetting(this, "premium", true);
				break;
		}
	}

	/**
	 * Restores premium on each call once billing is connected. Current in-app purchases that hold
	 * the premium product go through handlePurchase, and any history record for it sets and
	 * persists the flag directly. The two queries run asynchronously and independently of each
	 * other.
	 */
	private void queryPurchases() {
		if (mBillingClient == null) {
			return;
		}

		if (!mBillingClient.isReady()) {
			return;
		}

		try {
				mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
						for (Purchase purchase: purchases) {
							if (purchase.getProducts().contains("premium")) {
								handlePurchase(purchase);
							}
						}
					}
				});

				mBillingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType("inapp").build(), new com.android.billingclient.api.PurchaseHistoryResponseListener() {
					@Override
					public void onPurchaseHistoryResponse(com.android.billingclient.api.BillingResult billingResult, List<PurchaseHistoryRecord> purchasesHistoryList) {
						if(billingResult.getResponseCode() == 0 && purchasesHistoryList != null) {
							for (PurchaseHistoryRecord purchase: purchasesHistoryList) {
								if (purchase.getProducts().contains("premium")) {
									mIsPremium = true;
									CSettingsManager.SaveSetting(InterCall.this, "premium", true);
								}
							}
						}
					}
				});
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS:
				// makeCall asks for READ_PHONE_STATE and CALL_PHONE; both must be granted.
				if (grantResults != null && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					// The service could not listen before the grant; it registers now so this call is monitored.
					if (mConfCallService != null)
						mConfCallService.RegisterTelephoneStateChange();
					makeCallToLastNumber();
				} else {
					// lastDialNumber stays stored, so a later successful request through makeCall
					// can still use it.
					Toast.makeText(this, getString(R.string.call_permission_denied), Toast.LENGTH_SHORT).show();
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Builds a two-button dialog. Only OK gets a listener; Cancel just dismisses the dialog.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new androidx.appcompat.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(getString(R.string.ok), okListener)
				.setNegativeButton(getString(R.string.cancel), null)
				.create()
				.show();
	}
}
