/*
 * Listens to accelerometer events and posts a landscape or reverse-landscape request to the
 * Handler it was built with, which applies it on that Handler's thread.
 */
package com.rendarex.SangoWar;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

// 重力感应: 根据 x 轴的重力方向, 通知 handler 横屏或反向横屏
public class SensorHandler implements SensorEventListener
{
	// 小于此值视为手机平放, 不转屏
	private static final float THRESHOLD = 3.0f;

	private Handler mHandler;

	public SensorHandler(Handler handler)
	{
		mHandler = handler;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x = event.values[0];
		// Only x counts. x = 9.5 asks for landscape and -9.5 for reverse landscape, while 0.5
		// sends nothing, so the last orientation stays. Every event past the threshold sends
		// again.
		if (x > THRESHOLD)
			mHandler.sendEmptyMessage(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (x < -THRESHOLD)
			mHandler.sendEmptyMessage(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
