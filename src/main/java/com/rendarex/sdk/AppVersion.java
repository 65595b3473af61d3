/*
 * Collects app and device identity for native code and hands it over through the native setters
 * declared at the top. init stores the activity, reads the package version name and calls
 * getPhoneStatus, which derives a device UUID from telephony values and the Android ID. The get
 * and jni methods then push these cached static values across instead of returning them. Because
 * every value lives in static fields, init must run first, or getVersion and getUniqueId pass
 * null. The class also resolves a login URL from string resources, performs a blocking HTTP GET,
 * and checks for an ARMv7 CPU.
 */
package com.rendarex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class AppVersion  {
	/**
	 * Implemented on the native side; each Java getter below delivers its value by calling one of
	 * these rather than by returning it.
	 */
	public native static void onSetAppVersion(String version);
	
	public native static void onSetUniqueId(String uniqueId);
	
	public native static void SetChannelTypeStr(String channelTypeStr);
	public native static void SetDeviceUuidStr(String deviceUuidStr);
	
	public native static void SetServerGroupId(int groupId);

	
	
	public static final String TAG = "app_version";	
	/**
	 * Set only by init; getPhoneStatus returns without doing anything while it is still null.
	 */
	public static Activity	 sContext = null;
	public static String sVersion = null;
	public static String sUniqueId = null;
	public static UUID sDeviceUuid = null;
	public static Object[] mArmArchitecture = null;
	
	public static String LIB_FFMPEG_NAME = null;
	public static final int serverGroupId =  1;
	
	/**
	 * A failed package lookup is swallowed and leaves sVersion null, but the device id is still
	 * computed afterwards.
	 */
	public static void init(Activity con) {
		sContext = con;

        try {
        	PackageManager manager = sContext.getPackageManager();
        	PackageInfo info = manager.getPackageInfo(sContext.getPackageName(), 0);
        	sVersion = info.versionName;
        	Log.i(TAG, sVersion);
        } catch (Exception ex) {}
        
        getPhoneStatus();
	}

	public static void GetChannelTypeStr(){
		SetChannelTypeStr("{A15DC579-667D6DA6}");	
	}

	public static void getVersion() {
		onSetAppVersion(sVersion);
	}
	
	public static void getUniqueId() {
		onSetUniqueId(sUniqueId);
	}

	/**
	 * Computes the device UUID on first request if init has not already done so.
	 */
	public static void getDeviceUuid() {
		if(sDeviceUuid == null) 
			getPhoneStatus();
		
		SetDeviceUuidStr(sDeviceUuid.toString());
	}
	static public void jniGetServerGroupId()
	{
		SetServerGroupId(serverGroupId);
	}
	static public int getServerGroupId()
	{
		return serverGroupId;
	}
	
	public static String getWebUrl(Context con) {
		// Reads the integer in the app_version string resource and uses it as a suffix: a value of
		// "3" selects the resource named "login_url3". A non-numeric value throws
		// NumberFormatException, and a missing resource makes getString throw.
		final int mAppVersion = Integer.parseInt(con.getString(con.getResources().getIdentifier("app_version", "string", con.getPackageName())));
		String nameCode = "login_url"+mAppVersion;
		final String url = con.getString(con.getResources().getIdentifier(nameCode, "string", con.getPackageName()));
		return url;
	}
	
	/**
	 * Returns null for a malformed URL or for any error while connecting or reading. Otherwise it
	 * returns the body with its lines joined without separators, so "a" and "b" on two lines come
	 * back as "ab".
	 */
	public static String executeHttpGet(String url)  {
		HttpURLConnection connection = null;
		InputStreamReader in = null;
		String result = null;
		try {
			URL myURL = null;
			try {
				myURL = new URL(url);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			connection = (HttpURLConnection) myURL.openConnection();
			// Only the read timeout is set, to 5000 ms; connecting uses the default timeout.
			connection.setReadTimeout(5000);

			in = new InputStreamReader(connection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(in);
			StringBuffer strBuffer = new StringBuffer();
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				strBuffer.append(line);
			}
			result = strBuffer.toString();
			
		
		}catch (Exception e) {
		
			e.printStackTrace();
		
		} finally {
		
			// Runs on both the success and the failure path, so the connection is released and the
			// reader closed either way.
			if (connection != null) {
				connection.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	//读取设备信息并生成设备唯一ID
	private static void  getPhoneStatus() {
        if(sContext == null) return ;
		
		String model = android.os.Build.MODEL;  // 手机型号
		String sdk = android.os.Build.VERSION.SDK;  // 设备SDK版本
		String androidVersion = android.os.Build.VERSION.RELEASE;  // 设备的系统版本
		
		System.out.println("getPhoneStatus 1");
		
		TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
		System.out.println("getPhoneStatus 2");
		// Concatenating with an empty string turns a null return into the text "null", so the
		// hashCode calls below never receive null.
		String tel = "" + tm.getLine1Number();  // 手机号码
		String imei = "" + tm.getDeviceId();  // 设备ID
		String imsi = "" + tm.getSimSerialNumber();  // SIM卡的序列号
		String ssaid = "" + Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// String.hashCode is deterministic, so the same Android ID, device id and SIM serial
		// always produce the same UUID. The Android ID hash fills the high 64 bits; the device id
		// hash is shifted into the upper half of the low 64 bits and combined with the SIM serial
		// hash.
		UUID deviceUuid = new UUID(ssaid.hashCode(), (((long)(imei.hashCode()) << 32) | imsi.hashCode()));
        String uniqueId = deviceUuid.toString();
        
		Log.e(TAG, "---------------------------------------");
		Log.e(TAG, "手机型号:" + model);
		Log.e(TAG, "电话号码:" + tel);
		Log.e(TAG, "android版本号:" + sdk);
		Log.e(TAG, "android版本:" + androidVersion);
		Log.e(TAG, "设备ID:" + imei);
		Log.e(TAG, "SIM卡串号:" + imsi);
		Log.e(TAG, "androidId:" + ssaid);
        Log.e(TAG, "uniqueId:" + uniqueId);
        
		// Both fields are assigned only after every lookup above has returned; a throw earlier
		// leaves the previous values in place.
		sDeviceUuid = deviceUuid;
		sUniqueId = uniqueId;

		Log.e(TAG, "---------------------------------------");
	}
	
	/**
	 * Returns true when either reported ABI is armeabi-v7a. Otherwise it scans /proc/cpuinfo for
	 * any line containing "ARMv7". If the reflective CPU_ABI2 lookup fails, it returns false at
	 * once without scanning. A read error also yields false.
	 */
	public static boolean hasCompatibleCPU() {
		String CPU_ABI = Build.CPU_ABI;
		// The "none" default keeps the equals check below valid on API levels where CPU_ABI2 is
		// never read.
		String CPU_ABI2 = "none";
		
		boolean isCompatible = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				CPU_ABI2 = (String) Build.class.getDeclaredField("CPU_ABI2").get(null);
			} catch (Exception ex) {
				return isCompatible;
			}
		}
		
		if (CPU_ABI.equals("armeabi-v7a") || CPU_ABI2.equals("armeabi-v7a")) {
			isCompatible = true;
		} else {
			try {
				String name = "";
				FileReader fr = new FileReader("/proc/cpuinfo");
				BufferedReader localBufferedReader = new BufferedReader(fr);
				boolean bfind = false;
				while (true) {
					name = localBufferedReader.readLine();
					if(name == null) {
						break;
					}
					if (name.contains("ARMv7")) {
						bfind = true;
						break;
					}
				}
				
				// bfind stays false when the file ends without an ARMv7 line.
				isCompatible = bfind;
				fr.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		return isCompatible;
	}
}
