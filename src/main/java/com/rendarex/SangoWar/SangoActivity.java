/*
 * Launch screen. A worker thread exports the bundled resources and checks for updates, then hands
 * back to the UI thread to open either the game screen or the update screen. Only the game path
 * finishes this activity at once. On the update path it stays open until finishMe ends it through
 * the static reference set in onCreate, which each new instance overwrites.
 */
package com.rendarex.SangoWar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rendarex.update.GameActivity;
import com.rendarex.update.UpdateActivity;
import com.rendarex.update.Updater;

public class SangoActivity extends Activity
{
	// 需要下载的文件总大小, 由 Updater.checkUpdate 设置
	public static long totalSize = 0;
	private static SangoActivity sContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sContext = this;

		new Thread(new Runnable()
		{
			public void run()
			{
				Updater updater = new Updater(SangoActivity.this);
				updater.exportResource();
				final int status = updater.checkUpdate();

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (status == Updater.NO_NEED_UPDATE)
						{
							startActivity(new Intent(SangoActivity.this, GameActivity.class));
							finish();
						}
						else
						{
							// 更新界面负责下载或显示错误, 结束时调用 finishMe
							startActivity(new Intent(SangoActivity.this, UpdateActivity.class));
						}
					}
				});
			}
		}).start();
	}

	public static void finishMe()
	{
		if (sContext != null)
			sContext.finish();
	}
}
