/*
 * Bridges the native C++ game code to Android services: device identifiers, vibration, the push
 * token, the advertising ID, several marketing and analytics SDKs, image sharing and the app
 * settings screen. Work that finishes later reports back through the native callbacks
 * cppOnProcessFirebaseToken and cppOnProcessAdvertisingId, or through the m_sGoogleAdID field,
 * which a background thread started in the constructor fills in. The static m_sShareURL is written
 * by ShareSocialMediaImage and read by the static startSocialMediaShare, so one share URL is held
 * across the whole process. The SDK wrapper methods each catch any Exception and log it, so a
 * failing SDK call never reaches the caller.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnDeviceIdsRead;
import com.appsflyer.AppsFlyerLib;
import com.batch.android.Batch;
import com.emarsys.Emarsys;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bralevo.PokerLog;
import com.bralevo.xmlParser.JavaXMLParser;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One instance wraps a single Activity, which supplies the context for system services, content
 * resolver access and starting intents.
 */
public class AndroidNative
{
	/**
	 * Stays null until the Adjust callback delivers the ID, and stays null for good when the two
	 * config flags are not both set.
	 */
	private String m_sGoogleAdID = null;
	private final Activity m_activity;
	private Vibrator m_vibrator;
	/**
	 * Static so that the static startSocialMediaShare can read the URL that the instance method
	 * ShareSocialMediaImage stored.
	 */
	private static String m_sShareURL;
	public static final int PERMISSION_SHARE_EXTERNAL_STORAGE_REQUEST_CODE = 160;	

	public AndroidNative(Activity l_activity)
	{
		PokerLog.i("===== AndroidNative", "AndroidNative");
		m_activity = l_activity;
		// Fetched once here and reused by StartVibration.
		m_vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);

		PokerLog.i("===== AndroidNative", ">= Build.VERSION_CODES.M");
		// The Google ad ID is fetched only when both config flags are true; otherwise
		// m_sGoogleAdID stays null and getGoogleAdID always returns "".
		if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.on")
				&& JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.fdj.local.storage.ids"))
		{
			// Runs on its own thread so the constructor returns without waiting; a call to
			// getGoogleAdID made before the callback fires still sees null and returns "".
			Thread thGAID = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Adjust.getGoogleAdId(m_activity.getApplicationContext(), new OnDeviceIdsRead()
						{
							@Override
							public void onGoogleAdIdRead(String googleAdId)
							{
								m_sGoogleAdID = googleAdId;
							}
						});
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});
			thGAID.start();
		}

	}

	public void StartVibration()
	{
		// Checks for vibration hardware first, then fires a single 500 ms pulse at the device's
		// default strength.
		if (m_vibrator.hasVibrator())
		{
			PokerLog.i("===== Android Vibration", "hasVibrator");
			m_vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
			PokerLog.i("===== Android Vibration Started", ">= Build.VERSION_CODES.O");
		}
		else
		{
			PokerLog.i("===== Android Vibration", "No vibrator");
		}
	}

	/**
	 * Reads hidden system properties through reflection, trying gsm.sn1, ril.serialnumber,
	 * ro.serialno and sys.serialnumber in that order and then Build.SERIAL, stopping at the first
	 * non-empty value. For example, if gsm.sn1 is "" and ril.serialnumber is "ABC", the result is
	 * "ABC" and no later source is read. If every source is empty, or any reflection step throws,
	 * the result is null.
	 */
	public String getSerialNumber()
	{
		Class<?> c = null;
		String serialnum = null;

		try
		{
			c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);

			// The receiver passed to invoke is ignored because get is a static method.
			serialnum = (String) get.invoke(c, "gsm.sn1");
			if (serialnum.equals(""))
				serialnum = (String) get.invoke(c, "ril.serialnumber");
			if (serialnum.equals(""))
				serialnum = (String) get.invoke(c, "ro.serialno");
			if (serialnum.equals(""))
				serialnum = (String) get.invoke(c, "sys.serialnumber");
			if (serialnum.equals(""))
				serialnum = Build.SERIAL;

			if (serialnum.equals(""))
				serialnum = null;
		}
		catch (Exception e)
		{
			serialnum = null;
			e.printStackTrace();
		}

		return serialnum;
	}

	/**
	 * Makes a new random UUID on each call and does not store it, so two calls return different
	 * values.
	 */
	public String getUUIDNumber()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns "" instead of null while the background lookup has not finished or was never
	 * started.
	 */
	public String getGoogleAdID()
	{
		PokerLog.i("===== AndroidNative", "getGoogleAdID");

		if (m_sGoogleAdID == null)
		{
			return "";
		}
		else
		{
			return m_sGoogleAdID;
		}
	}

	public String getAndroidID()
	{
		PokerLog.i("===== AndroidNative", "getAndroidID");
		// A null ANDROID_ID becomes "", so callers always get a String.
		String l_sAndroidID = Settings.Secure.getString(m_activity.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);

		if (l_sAndroidID == null)
		{
			return "";
		}
		else
		{
			return l_sAndroidID;
		}
	}

	public String getAdjustID()
	{
		PokerLog.i("===== AndroidNative", "getAdjustID");
		// Adjust can return null while it has no ID yet; that case becomes "".
		String l_sAdjustID = Adjust.getAdid();

		if (l_sAdjustID == null)
		{
			return "";
		}
		else
		{
			return l_sAdjustID;
		}
	}

	/**
	 * The token arrives later on the listener; only a successful task forwards it to native code,
	 * and a failed task is logged without calling native code at all.
	 */
	public void RequestFirebaseToken()
	{
		try
		{
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
			{
				@Override
				public void onComplete(Task<String> task)
				{
					if (!task.isSuccessful())
					{
						PokerLog.i("===== Android FCM registration", "token failed");
						return;
					}

					// Get new FCM registration token
					String token = task.getResult();
					PokerLog.i("===== Android FCM registration is", token);
					cppOnProcessFirebaseToken(token);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			PokerLog.i("===== Android FCM registration", "exception");
		}
	}

	private native void cppOnProcessFirebaseToken(String token);

	public void RequestAdvertisingInfo()
	{
		// getAdvertisingIdInfo blocks and is not allowed on the main thread, so the lookup runs on
		// a worker thread and the result goes to native code from there.
		Thread th = new Thread(new Runnable()
		{
			public void run()
			{
				AdvertisingIdClient.Info adInfo = null;
				try
				{
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity.getApplicationContext());
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					PokerLog.i("===== Android AdvertisingInfo", "GooglePlayServicesNotAvailableException");
					e.printStackTrace();
				}
				catch (GooglePlayServicesRepairableException e)
				{
					PokerLog.i("===== Android AdvertisingInfo", "GooglePlayServicesRepairableException");
					e.printStackTrace();
				}
				catch (IOException e)
				{
					PokerLog.i("===== Android AdvertisingInfo", "IOException");
					e.printStackTrace();
				}
				// If any of the three exceptions above was caught, adInfo is still null and getId
				// throws a NullPointerException, which is caught here, so
				// cppOnProcessAdvertisingId is not called.
				try
				{
					String advertisingId = adInfo.getId();
					PokerLog.i("===== Android AdvertisingInfo id is", advertisingId);
					cppOnProcessAdvertisingId(advertisingId);
				}
				catch (NullPointerException e)
				{
					PokerLog.i("===== Android AdvertisingInfo", "NullPointerException");
					e.printStackTrace();
				}

			}
		});
		th.start();
	}

	private native void cppOnProcessAdvertisingId(String AdvertisingID);

	public void SetEmarsysContactFieldValue(String l_sContactField)
	{
		try
		{
			Log.i("===== AndroidNative emarsys contact field is", l_sContactField);
			Emarsys.setContact(l_sContactField);
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative emarsys contact field", "Exception");
			e.printStackTrace();
		}
	}

	public void SetBatchUserID(String l_sUserID)
	{
		try
		{
			Log.i("===== AndroidNative batch username is", String.valueOf(l_sUserID));
			// A null or empty ID clears the Batch identifier by passing null; save() commits
			// whichever edit was made.
			if (l_sUserID == null || l_sUserID.isEmpty()) {
				Log.i("===== AndroidNative batch username", "Reset");
				Batch.User.editor().setIdentifier(null).save();
			} else {
				Log.i("===== AndroidNative batch username", "Set");
				Batch.User.editor().setIdentifier(l_sUserID).save();
			}
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative batch username", "Exception");
			e.printStackTrace();
		}
	}

	public void SetAdjustEnabled(boolean l_bIsEnabled, boolean l_bIsDef)
	{
		try
		{
			Log.i("===== AndroidNative adjust enabled is", l_bIsEnabled ? "true" : "false");

			// l_bIsDef chooses between turning the whole Adjust SDK on or off and only recording
			// measurement consent.
			if(l_bIsDef)
				Adjust.setEnabled(l_bIsEnabled);
			else
				Adjust.trackMeasurementConsent(l_bIsEnabled);
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative adjust enabled", "Exception");
			e.printStackTrace();
		}
	}
	
	public void SetBatchEnabled(boolean l_bIsEnabled)
	{
		try
		{
			Log.i("===== AndroidNative batch enabled is", l_bIsEnabled ? "true" : "false");

			// Opting in also calls onStart with the Activity so Batch starts at once; opting out
			// needs only the application context.
			if (l_bIsEnabled)
			{
				Batch.optIn(m_activity.getApplicationContext());
				Batch.onStart(m_activity);
			}
			else
				Batch.optOut(m_activity.getApplicationContext());
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative batch enabled", "Exception");
			e.printStackTrace();
		}
	}
	
	public void SetSalesforceContactKey(String l_sContactKey)
	{
		try
		{
			Log.i("===== AndroidNative salesforce", "contact key");
			// The profile ID is applied inside the callback, once the SDK instance is ready, not
			// during this call.
			SFMCSdk.requestSdk(sdk -> {
				sdk.getIdentity().setProfileId(l_sContactKey);
			});
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative salesforce contactkey", "Exception");
			e.printStackTrace();
		}
	}	

	public void TrackBatchEvent(String l_sEventName, String l_sEventTag)
	{
		try
		{
			Log.i("===== AndroidNative track event", "batch");
			Batch.User.trackEvent(l_sEventName, l_sEventTag);
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative track batch event", "Exception");
			e.printStackTrace();
		}
	}
	
	public void TrackBatchAttribute(String l_sAttributeKey, String l_sAttributeValue)
	{
		try
		{
			Log.i("===== AndroidNative track attribute", "batch");
			Batch.User.editor().setAttribute(l_sAttributeKey, l_sAttributeValue).save();
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative track batch attribute", "Exception");
			e.printStackTrace();
		}
	}
	
	public void TrackAdjustEvent(String l_sEventToken)
	{
		try
		{
			Log.i("===== AndroidNative track event", "adjust");
			AdjustEvent adjustEvent = new AdjustEvent(l_sEventToken);
			Adjust.trackEvent(adjustEvent);
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative track adjust event", "Exception");
			e.printStackTrace();
		}
	}
	
	public void TrackAdjustRevenueEvent(String l_sEventToken, String l_sRevCurrency, double l_dbRevAmount)
	{
		try
		{
			Log.i("===== AndroidNative TrackAdjustRevenueEvent", "adjust");
			AdjustEvent adjustEvent = new AdjustEvent(l_sEventToken);
			
			// The amount and currency code are attached to the event before it is sent.
			adjustEvent.setRevenue(l_dbRevAmount, l_sRevCurrency);
			
			Adjust.trackEvent(adjustEvent);
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative TrackAdjustCallbackEvent", "Exception");
			e.printStackTrace();
		}
	}
	
	public void TrackAdjustCallbackEvent(String l_sEventToken, Map<String, String> l_sMapParameters)
	{
		try
		{
			Log.i("===== AndroidNative TrackAdjustCallbackEvent", "adjust");
			AdjustEvent adjustEvent = new AdjustEvent(l_sEventToken);
			
			// Each map entry becomes a callback parameter; a null map throws inside the try and
			// the event is not tracked.
			for (Map.Entry<String, String> entry : l_sMapParameters.entrySet())
			{
				String l_sKey = entry.getKey();
				String l_sVal = entry.getValue();

				adjustEvent.addCallbackParameter(l_sKey, l_sVal);
			}
			
			Adjust.trackEvent(adjustEvent);
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative TrackAdjustCallbackEvent", "Exception");
			e.printStackTrace();
		}
	}
	
	public void TrackAdjustPartnerEvent(String l_sEventToken, Map<String, String> l_sMapParameters)
	{
		try
		{
			Log.i("===== AndroidNative TrackAdjustPartnerEvent", "adjust");
			AdjustEvent adjustEvent = new AdjustEvent(l_sEventToken);
			
			// Same as the callback variant, but entries become partner parameters.
			for (Map.Entry<String, String> entry : l_sMapParameters.entrySet())
			{
				String l_sKey = entry.getKey();
				String l_sVal = entry.getValue();

				adjustEvent.addPartnerParameter(l_sKey, l_sVal);
			}

			Adjust.trackEvent(adjustEvent);
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative TrackAdjustPartnerEvent", "Exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * Merges three string maps into one Object map: the first keeps strings as they are, the
	 * second is parsed to Double and the third to boolean. A key that appears in more than one map
	 * keeps the value from the later loop. For example, "4.99" becomes 4.99, "TRUE" becomes true
	 * because parseBoolean ignores case, and "yes" becomes false. A value that cannot be parsed as
	 * a double throws NumberFormatException, which is caught, and no event is logged.
	 */
	public void TrackAppsFlyerEvent(String l_sEventToken, Map<String, String> l_sMapParameters, Map<String, String> l_sMapParametersDouble, Map<String, String> l_sMapParametersBool)
	{
		try
		{
			Log.i("===== AndroidNative TrackAppsFlyerEvent", "appsflyer");
			
			Map<String, Object> afRevenueParam = new HashMap<String, Object>();
			
			for (Map.Entry<String, String> entry : l_sMapParameters.entrySet())
			{
				String l_sKey = entry.getKey();
				String l_sVal = entry.getValue();

				afRevenueParam.put(l_sKey, l_sVal);
			}			

			for (Map.Entry<String, String> entry : l_sMapParametersDouble.entrySet())
			{
				String l_sKey = entry.getKey();
				String l_sVal = entry.getValue();

				Double d = Double.parseDouble(l_sVal);
				afRevenueParam.put(l_sKey, d);
			}
			
			for (Map.Entry<String, String> entry : l_sMapParametersBool.entrySet())
			{
				String l_sKey = entry.getKey();
				String l_sVal = entry.getValue();

				boolean b = Boolean.parseBoolean(l_sVal);
				afRevenueParam.put(l_sKey, b);
			}
			
            // The event is logged only when the AppsFlyer instance exists.
            if (AppsFlyerLib.getInstance() != null) {
            	AppsFlyerLib.getInstance().logEvent(m_activity.getApplicationContext(), l_sEventToken, afRevenueParam);
            }

		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative TrackAppsFlyerEvent", "Exception");
			e.printStackTrace();
		}
	}
	
	public static native void cppEnableWriteToExternalStorage(String LocalImagePath);
	
	/**
	 * Passes the stored URL to native code only when it is non-empty; a null or empty URL does
	 * nothing.
	 */
	public static void startSocialMediaShare()
	{
		try
		{
			if (m_sShareURL != null && !m_sShareURL.isEmpty())
			{
				cppEnableWriteToExternalStorage(m_sShareURL);
			}
		}
		catch (Exception e)
		{
			Log.i("===== AndroidNative start social media", "Exception");
			e.printStackTrace();
		}
	}

	public static native void cppNotifyUserToEnableSocialMediaAccessPermission();
	
	/**
	 * Forwards straight to the native side, which decides how to prompt the user.
	 */
	public static void notifyUserToEnableSocialMediaAccessPermission()
	{
		Log.i("===== AndroidNative notifyUserToEnableSocialMediaAccessPermission", "called");
		cppNotifyUserToEnableSocialMediaAccessPermission();
	}

	
	/**
	 * Stores the URL in the static field first, then on a worker thread downloads the image,
	 * decodes it, writes it as a JPEG into a new MediaStore row and opens a share chooser for that
	 * row. The network read runs off the main thread because Android does not allow network access
	 * there.
	 */
	public void ShareSocialMediaImage(final String l_sShareURL)
	{
		m_sShareURL = l_sShareURL;
		Thread th = new Thread(new Runnable()
		{
			
			public void run()
			{
				try
				{	
					if (l_sShareURL != null && !l_sShareURL.isEmpty())
					{
						Log.i("===== AndroidNative social media url is: ", l_sShareURL);
						InputStream in = new URL(l_sShareURL).openConnection().getInputStream();
		                Bitmap image = BitmapFactory.decodeStream(in);
		                in.close();

		                Uri bitmapUri = null;
		                // decodeStream returns null for data it cannot decode; in that case no row
		                // is inserted, bitmapUri stays null and no chooser is shown.
		                if (image != null)
		                {
		                	// The row title is the current local time in the yyyyMMdd_HHmmss
		                	// pattern, so titles sort by creation time.
		                	String l_sCurrentTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		                	ContentValues values = new ContentValues();
		                	values.put(MediaStore.Images.Media.TITLE, l_sCurrentTime);
		                	values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		                	
		                	bitmapUri = m_activity.getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		                	
		                	Log.i("===== AndroidNative social media bitmap uri is", bitmapUri.toString());
		                	
		                	// A failed write is logged here without rethrowing; since bitmapUri is
		                	// already set, the chooser below is still launched.
		                	try
		                	{
		                		OutputStream output = m_activity.getApplicationContext().getContentResolver().openOutputStream(bitmapUri);
				                
				                // Quality 100 is the highest JPEG setting, so the image is written
				                // with the least compression loss.
				                boolean l_bSaved = image.compress(Bitmap.CompressFormat.JPEG, 100, output);
				                if (l_bSaved)
				                {
				                	Log.i("===== AndroidNative social media bitmap", "saved");
				                }
				                else
				                {
				                	Log.i("===== AndroidNative social media bitmap", "not saved");
				                }
				                
				              	output.close();
		                	}
		                	catch(Exception e)
		                	{
		                		Log.i("===== AndroidNative social media", "Exception");
		        				e.printStackTrace();
		                	}
		                }
		                
		                if(bitmapUri!=null)
		                {
			                Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
			                sendIntent.setType("image/*");
			                sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
			                m_activity.startActivity(Intent.createChooser(sendIntent, ""));			
		                }
						// Cleared after each attempt that ends without an outer exception, so a
						// later startSocialMediaShare does nothing until another share stores a
						// new URL.
						m_sShareURL = "";
					}
					else
					{
						Log.i("===== AndroidNative social media file path", "Empty");
					}
				}
				catch (Exception e)
				{
					Log.i("===== AndroidNative social media", "Exception");
					e.printStackTrace();
				}
			}
		});
		th.start();
	}
	
	/**
	 * Calls LocationHelper.goToAppSettings first, then opens this app's details page in system
	 * settings by using a package: URI built from the activity's package name.
	 */
	public void GoToAppSettings() 
	{
		LocationHelper.goToAppSettings();
		
		Intent applicationDetailsSettingsIntent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", m_activity.getPackageName(), null));
		m_activity.startActivity(applicationDetailsSettingsIntent);
	}
}
