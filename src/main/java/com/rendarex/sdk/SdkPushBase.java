/*
 * Starts JPush with debug logging off when init is called. After login, it registers the player id
 * as the push alias with a single tag. onLoginSuccess does nothing until init has stored the
 * activity, and the result callback only logs.
 */
package com.rendarex.sdk;

import android.app.Activity;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.HashSet;
import java.util.Set;

public class SdkPushBase {
	public static final String TAG = "sdk_push";
	
	public static Activity	 sContext = null;

	public static void init(Activity con) {
		sContext = con;
	    //推送
		JPushInterface.setDebugMode(false); 	// 关闭调试日志

        JPushInterface.init(sContext);     		// 初始化 JPush
        Log.i(TAG, "SdkPushBase-----JPushInterface-init:");
	}
	public static void onLoginSuccess(String player_id , String tag_id) {

        Log.i(TAG, "onLoginSuccess-------"+player_id);
		if(sContext != null)
		{
			Log.i(TAG, "onLoginSuccess2-------"+player_id);
            // A fresh set holding just tag_id is sent with each call.
            Set<String> tags = new HashSet<String>();
            tags.add(tag_id);
			JPushInterface.setAliasAndTags(sContext,player_id, tags, new TagAliasCallback() {
				@Override
				public void gotResult(int code, String alias,
						Set<String> tags) {
					String logs;
					// Code 0 means success and 6002 means timeout. Both are only logged; no retry
					// is scheduled here.
					switch (code) {
					case 0:
						logs = "Set tag and alias success";
						Log.i(TAG, logs);
						break;
					case 6002:
						logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
						Log.i(TAG, logs);
						break;
					default:
						logs = "Failed with errorCode = " + code;
						Log.e(TAG, logs);
				}
                 Log.i(TAG, "TagAliasCallback-------"+code);
		   }
		  });
			
		}
	}
	
}
