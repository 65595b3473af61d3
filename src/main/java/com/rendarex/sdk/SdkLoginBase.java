/*
 * Connects BDGameSDK login, account switching, session expiry, logout and game exit to native
 * callbacks. Every login outcome reaches native code through onLoginResult. On success it passes
 * login_sucess with the login uid and shows the floating view; on failure it passes login_failed
 * with an empty string and closes the view. init must run before the static methods, because they
 * all use the shared sContext and doSdkQuit dereferences it directly.
 */
package com.rendarex.sdk;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.IResponse;
import com.baidu.gamesdk.OnGameExitListener;

import java.io.UnsupportedEncodingException;

public class SdkLoginBase {
	
	/**
	 * Implemented natively; the int arguments are the login_, quit_ and back-login codes defined
	 * in this class.
	 */
	public native static void onLoginResult(int result, String accessToken);
	public native static void onQuitResult(int result);
	public native static void onBackLogin(int result);
		
	public static final String logStr = "sangowarlog";
	public static final String TAG = "sdk_login";
	
	
	public static final int login_failed = 0;
	public static final int login_sucess = 1;
	public static final int login_nosdk = 2;
	
	public static final int quit_cancel = 0;
	public static final int quit_sure = 1;
	public static final int quit_bbs = 2;
	public static final int quit_nosdk = 3;
	
	//是否在离线模式
	public static boolean mIsInOffline = true;
	private static SdkLoginBase instance = null;

	public static Activity	 sContext = null;

	protected static String mAccessToken = null;
	
	/**
	 * Lazily creates the singleton. If construction throws, the error is printed and null is
	 * returned, and the next call tries again.
	 */
	static public SdkLoginBase instance() {
		if(instance == null) {
			try {
				instance = new SdkLoginBase();
			} catch (Throwable e) {
				new Exception("don't find the necessary configuration file").printStackTrace();
			}
		}
		return instance;
	}
	
	/**
	 * setLoginListener is empty in this class, so constructing performs no registration beyond
	 * logging.
	 */
	public SdkLoginBase() {    //默认构造函数
		Log.e(logStr, "初始化 SdkLoginBase");
		setLoginListener();
	}
	
	/**
	 * Registers both BDGameSDK listeners with this activity. The instance() call creates the
	 * singleton if this object was built directly, so setLoginListener may run for two objects.
	 */
	public void init(Activity con) {
		sContext = con;
		setSuspendWindowChangeAccountListener();
		setSessionInvalidListener();
		SdkLoginBase.instance().setLoginListener();
	}
	
	public void setLoginListener() {
	}
	private void setSuspendWindowChangeAccountListener() {
        
        // Handles account changes made from the floating window. Code 0 reports the new uid as a
        // success, -20 is ignored, and -21 or any other code reports failure and closes the view.
        BDGameSDK.setSuspendWindowChangeAccountListener(new IResponse<Void>() {
            @Override
            public void onResponse(int resultCode, String resultDesc, Void extraData) {
                // 根据 resultCode 进行后续处理，-20 时不做处理
                switch (resultCode) {  
                case -21:  
                	Toast.makeText(sContext,"登录失败", Toast.LENGTH_LONG).show();  
                	onLoginResult(login_failed, "");
                	BDGameSDK.closeFloatView(sContext);  
                    break;  
                case -20:  
                    break;  
                case 0:  
                	Toast.makeText(sContext,"登录成功", Toast.LENGTH_LONG).show();  
                	String username = BDGameSDK.getLoginUid();
                	onLoginResult(login_sucess, username);
                	BDGameSDK.showFloatView(sContext);  
                    break;  
                default:  
                	Toast.makeText(sContext,"登录失败", Toast.LENGTH_LONG).show();  
                	onLoginResult(login_failed, "");
                	BDGameSDK.closeFloatView(sContext);  
                    break;  
                }  
            }  
        });  
	
	}
	
	
	private void setSessionInvalidListener() {
		 // Only resultCode 0 triggers the failure report; any other code is ignored.
		 BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {
			    @Override
			    public void onResponse(int resultCode, String resultDesc, Void extraData) {
			        // 会话失效：通知登录失败并关闭浮窗
			        if (resultCode == 0) {  
			        	onLoginResult(login_failed, "");
			        	BDGameSDK.closeFloatView(sContext);  
			        }  
			    }  
			  
			});
	}
	
	/**
	 * Code 0 reports the logged-in uid. Code -20 (user cancelled) and every other code report
	 * failure in the same way.
	 */
	public static void doSdkLogin(String isDef) {
		BDGameSDK.login(new IResponse<Void>() {
		    @Override
		    public void onResponse(int resultCode, String resultDesc, Void extraData) {
		    	Log.d("login", "this resultCode is " + resultCode);
		        switch (resultCode) {  
		        case -20:  
		           	onLoginResult(login_failed, "");

		        	BDGameSDK.closeFloatView(sContext);  
		            // 用户取消登录
		            break;  
		        case 0:  
	               	String username = BDGameSDK.getLoginUid();
	               	onLoginResult(login_sucess, username);
		        	BDGameSDK.showFloatView(sContext); 
		            break;  
		        default:  
		           	onLoginResult(login_failed, "");

		        	BDGameSDK.closeFloatView(sContext);  
		            // 用户未成功登录
		            break;  
		        }  
		    }  
		  
		});
	}
	
	/**
	 * BDGameSDK.gameExit is posted to the UI thread. onQuitResult(quit_sure) is sent only when the
	 * exit listener fires, so no result is sent if the player stays in the game.
	 */
	public static void doSdkQuit() {
		sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                BDGameSDK.gameExit(sContext, new OnGameExitListener() {
					
					@Override
					public void onGameExit() {
						onQuitResult(quit_sure); //退出游戏
					}
				});
                
               
            }
        });

	}


	public static void SetUserData(String sendType,String roleId,String roleName,String roleLevel,String zoneId,String zoneName,String roleCTime,String roleLevelMTime,String vip,String coin,String partyName)
	{
		
	}
	
	/**
	 * Closes the floating view before logging out. onBackLogin(1) then tells native code to return
	 * to its login view.
	 */
	public static void Logout()
	{
		BDGameSDK.closeFloatView(sContext);
		BDGameSDK.logout();
		onBackLogin(1); //let me go back to login view
	}
	private String createLoginURL() throws UnsupportedEncodingException{
	
		Toast.makeText(sContext, "未登录", Toast.LENGTH_SHORT).show();  
		
        String url = AppVersion.getWebUrl(sContext)+"user/sdk_login.php";
        
        StringBuilder sb = new StringBuilder();
       
       
        return sb.toString();
        

	
	}
	
}
