/*
 * Each message's what field goes straight to setRequestedOrientation, so the context given must be
 * an Activity or every message throws ClassCastException.
 */
package com.rendarex.SangoWar;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

// 把 SensorHandler 发来的屏幕方向应用到界面
public class OrientationHandler extends Handler
{
	private Context mContext;

	public OrientationHandler(Context context)
	{
		mContext = context;
	}

	@Override
	public void handleMessage(Message msg)
	{
		((Activity) mContext).setRequestedOrientation(msg.what);
	}
}
