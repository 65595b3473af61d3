/*
 * Starts the game: it loads the native game library, then sets up analytics, the ad page, an
 * accelerometer listener, the login, pay, push and version helpers, a wake lock and BDGameSDK. The
 * library is loaded from a downloaded file when Updater reports one, and from the bundled "client"
 * library otherwise. The static sContext holds the running instance and is the Context passed to
 * every SDK call. Each lifecycle callback is forwarded to the ad page, analytics and BDGameSDK.
 * The sensor listener and the wake lock are turned on in onResume and off again in onPause, so
 * they are only active while the activity is in the foreground.
 */
package com.rendarex.update;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.baidu.gamesdk.ActivityAdPage;
import com.baidu.gamesdk.ActivityAnalytics;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.gamesdk.IResponse;
import com.rendarex.SangoWar.OrientationHandler;
import com.rendarex.SangoWar.SensorHandler;
import com.rendarex.sdk.AppVersion;
import com.rendarex.sdk.SdkLoginBase;
import com.rendarex.sdk.SdkPay;
import com.rendarex.sdk.SdkPushBase;
import com.umeng.mobclickcpp.MobClickCppHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GameActivity extends Cocos2dxActivity 
{  
	public static final String   TAG                = "GameActivity";
	public static final int 	 APP_DEV   				= 0;
    public static final int 	 APP_TEST   			= 1;
    public static final int 	 APP_ALPHA   			= 2;
    public static final int 	 APP_ALPHA2   			= 3;
    		
	/**
	 * Set in onCreate before anything else runs, and read by getContext and by the UI-thread
	 * callbacks in initSDK; static, so it keeps pointing at the last created instance.
	 */
	private static GameActivity sContext                      = null;
	private static Boolean      bInitSDK               = false;
	/**
	 * Static and shared by every instance; onPause and onDestroy set it to null after releasing
	 * it, and onResume recreates it when it finds null.
	 */
	private static PowerManager.WakeLock wakeLock;
	private static PowerManager powerManager;
	
	private SensorManager sm;
	private SensorHandler listener;
	private Sensor sensor;
	private Handler handler;
	
	
	private ActivityAnalytics mActivityAnalytics;

    private ActivityAdPage mActivityAdPage; // 广告大厅
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		sContext = this;
		Log.e(TAG, "GameActivity-----onCreate: 1");
		Updater updater = new Updater(this);
		MobClickCppHelper.loadLibrary();
		// A downloaded library is used only when both checks pass: a non-zero download flag and an
		// existing file. loadLibrary("client") instead resolves libclient.so from the APK's own
		// native library directory.
		if (updater.getIsSoDownload() != 0 && updater.haveDownloadSo())
    	{
    		Log.e(TAG, "loadLibrary-------Download-----onCreate:");
    		System.load(updater.getSoFullPath());
    	}
    	else
    	{
    		Log.e(TAG, "loadLibrary-------First-----onCreate:");
    		System.loadLibrary("client");
    	}
		// Called only after a library is loaded, so native methods such as onJavaQuit can link by
		// the time the base activity starts.
		super.onCreate(savedInstanceState);
		Log.e(TAG, "GameActivity-----onCreate: 2");

        // 统计分析
        mActivityAnalytics = new ActivityAnalytics(sContext);
        // Must exist before onResume runs, because onResume, onPause, onStop and onDestroy all
        // call into it without a null check.
        mActivityAdPage = new ActivityAdPage(sContext,
                new ActivityAdPage.Listener() {
                    @Override
                    public void onClose() {
                        // 广告大厅关闭时执行操作

                        // 游戏大厅展示时，会暂停游戏，关闭后应该使游戏继续
                        Toast.makeText(getApplicationContext(), "继续游戏",
                                Toast.LENGTH_LONG).show();
                    }
                });
        
        Log.e(TAG, "GameActivity-----onCreate: 3");
		// Cleared so a lock left over from an earlier instance is not reused; initSDK creates a
		// fresh one right after.
		wakeLock = null;
		initSDK();
	}
	
	public static GameActivity getContext()
	{
		return sContext;
	}
	
	private void initSDK()
	{
		//监听重力感应
		handler = new OrientationHandler(sContext);
	    sm = (SensorManager) getSystemService(SENSOR_SERVICE);
	    sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    // The listener gets the OrientationHandler bound to this activity. It is registered at UI
	    // rate here and again on every onResume, and unregistered on every onPause.
	    listener = new SensorHandler(handler);
	    sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
	    
	    SdkLoginBase.instance().init(sContext);
	    SdkPay.init(sContext);    
	    SdkPushBase.init(sContext);
	    AppVersion.init(sContext);
	    MobClickCppHelper.init(sContext);
	    
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // FULL_WAKE_LOCK keeps the screen on, but the lock is only created here; it takes effect
	    // when onResume acquires it.
	    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
	    Log.e(TAG, "initSDK-----------");
	    
	    // The BDGameSDK setup is posted to the UI thread, so it runs after onCreate returns rather
	    // than inline.
	    sContext.runOnUiThread(new Runnable() 
	    {
			@Override
			public void run() 
			{
				BDGameSDKSetting mBDGameSDKSetting = new BDGameSDKSetting();
				mBDGameSDKSetting.setAppID(0); // 应用的APPID
				mBDGameSDKSetting.setAppKey("YOUR_APP_KEY"); //  应用的APPKey
				mBDGameSDKSetting.setDomain(BDGameSDKSetting.Domain.RELEASE);
				mBDGameSDKSetting.setOrientation(BDGameSDKSetting.Orientation.LANDSCAPE); 	// 横屏
				
				
				Log.e(TAG, "GameActivity-----onCreate: 4");
				BDGameSDK.init(sContext, mBDGameSDKSetting, new IResponse<Void>() {
					@Override
					public void onResponse(int resultCode, String resultDesc, Void extraData) 
					{
						// A result code of 0 counts as success and then requests the announcement;
						// any other code only logs and shows a toast, and the game keeps running.
						switch (resultCode) 
						{
						    case 0:
						        Log.e(TAG, "ResultCode.INIT_SUCCESS");
								 // 显示公告
								 BDGameSDK.getAnnouncementInfo(sContext);
						        Log.e(TAG, "GameActivity-----onCreate:");
						        break;
						    default:
						    	Log.e(TAG, "ResultCode.INIT_FAIL");
						    	Toast.makeText(sContext, "启动失败", Toast.LENGTH_LONG).show();
						        break;
						}
					}
				});
			}
        });
	}
	
	
    @Override 
    protected void onResume() 
    {
        Log.e(TAG, "onResume-----------");
    	super.onResume();
    	mActivityAdPage.onResume();
        mActivityAnalytics.onResume();
        BDGameSDK.onResume(sContext);
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
        // onPause leaves the lock null, so each resume builds a new lock before acquiring it; this
        // keeps every acquire here paired with exactly one release in onPause.
        if (wakeLock == null)
        {
        	wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        }
        wakeLock.acquire();
        Log.e(TAG, "onResume----------- 2");
    } 

    @Override 
    protected void onStop() 
    {
        Log.e(TAG, "onStop-----------");
    	super.onStop();
        mActivityAdPage.onStop();
    } 

    @Override
    protected void onPause() 
    {
       Log.e(TAG, "onPause-----------");
       super.onPause();
       mActivityAdPage.onPause();
        mActivityAnalytics.onPause();
        BDGameSDK.onPause(sContext);
        // Stops accelerometer updates while the activity is in the background; onResume registers
        // the listener again.
        sm.unregisterListener(listener);
        if (wakeLock != null)
        {
        	wakeLock.release();
        }
        // Nulled so onDestroy skips a second release and onResume knows it must create a new lock.
        wakeLock = null;
    }
    
    @Override
    protected void onRestart() 
    {
        Log.e(TAG, "onRestart-----------");
    	super.onRestart();
    }
    
    @Override 
    protected void onDestroy() 
    {
    	Log.e(TAG, "onDestroy----------- 1");
    	super.onDestroy();
        mActivityAdPage.onDestroy();
        // Normally already null because onPause ran first; the check only releases a lock still
        // held at destroy time.
        if (wakeLock != null)
        {
        	wakeLock.release();
        }
        wakeLock = null;
        Log.e(TAG, "onDestroy----------- 2");
    } 

    @Override 
    protected void onNewIntent(Intent intent) 
    { 
    	Log.e(TAG, "onNewIntent-----------");
    	super.onNewIntent(intent); 
    } 
	
	@Override
  	public Cocos2dxGLSurfaceView onCreateView() 
	{
  		Log.e(TAG, "onCreateView-----------1");
      	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
      	Log.e(TAG, "onCreateView-----------2");
      	// The arguments are red, green, blue, alpha, depth and stencil bits: an RGB565 surface
      	// with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
      	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
      	Log.e(TAG, "onCreateView-----------3");
      	return glSurfaceView;
    }
	
	public static void stopApp()
	{
		Log.e(TAG, "stopApp-----------");
		// The process is killed at once, so no onPause or onDestroy runs afterwards; the wake lock
		// and sensor listener end with the process.
		int iMyPid = android.os.Process.myPid();  
		android.os.Process.killProcess(iMyPid);
	}
	
	/**
	 * Implemented in the native library loaded in onCreate; calling it before that load throws
	 * UnsatisfiedLinkError.
	 */
	public static native void onJavaQuit( int paramInt);
}
