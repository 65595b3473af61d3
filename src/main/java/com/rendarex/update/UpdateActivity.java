/*
 * Shows the update screen that decides whether the game needs new files and downloads them before
 * GameActivity starts. onCreate places the views in absolute screen coordinates, hides the buttons
 * and then posts a message with code -1 after 100 ms. Every step of the flow passes through
 * mHandler on the main thread. Updater's result codes either show an error text, update the
 * progress bar, or launch GameActivity. The default branch compares the size in
 * SangoActivity.totalSize with 6 MB and then either asks the user first or starts the download
 * right away. startDownload runs Updater.update on a worker thread and hands it mHandler, so every
 * progress and error report comes back as a message.
 */
package com.rendarex.update;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendarex.SangoWar.SangoActivity;

import java.math.BigDecimal;

import org.cocos2dx.lib.Cocos2dxBaseActivity;

public class UpdateActivity extends Cocos2dxBaseActivity 
{
	
	private static UpdateActivity sContext = null;
	public static long totalSize             = 0;
	private TextView  		mTextView		 = null;
	private ProgressBar 	mProgressBar 	 = null;
	private Button    		mBtnReStart 	 = null;
	private Button    		mBtnLeft 	 	 = null;
	private Button    		mBtnRight 	 	 = null;
	/**
	 * Created in onCreate and used by the worker thread in startDownload; set to null once
	 * NO_NEED_UPDATE arrives.
	 */
	private Updater         mUpdater         = null;


	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		 super.onCreate(savedInstanceState);
		 sContext = this;
		 // Every resource is looked up by name with getIdentifier, which returns 0 for a missing
		 // name; a layout named game_update must exist in this package.
		 setContentView(sContext.getResources().getIdentifier("game_update", "layout", sContext.getPackageName()));
		 
		 getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		 
		 Rect rt = null;
	     WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);   
	     DisplayMetrics metric = new DisplayMetrics();   
	        wm.getDefaultDisplay().getMetrics(metric);   
	        int SCREEN_WIDTH = metric.widthPixels;
	        int SCREEN_HEIGHT = metric.heightPixels;
	        
	        //设置LOGO的位置
	        ImageView imgLogo = (ImageView) findViewById(sContext.getResources().getIdentifier("img_logo", "id", sContext.getPackageName()));
	        // The cast holds only when the view's parent is an AbsoluteLayout; all of the
	        // positioning below relies on those x/y layout params.
	        AbsoluteLayout.LayoutParams absParams = (AbsoluteLayout.LayoutParams)imgLogo.getLayoutParams();
	        absParams.width = SCREEN_WIDTH;
	        absParams.height = SCREEN_HEIGHT;
	        // Width and height were just set to the full screen size, so this works out to x = 0
	        // and y = 0; the logo covers the whole display.
	        absParams.x = SCREEN_WIDTH / 2 - absParams.width / 2;
	        absParams.y = SCREEN_HEIGHT / 2 - absParams.height / 2;
	        imgLogo.setLayoutParams(absParams);
	        
	        rt = new Rect( absParams.x, absParams.y, absParams.x + absParams.width , absParams.y + absParams.height);
	        
	        //设置进度条位置
	        mProgressBar = (ProgressBar) findViewById(sContext.getResources().getIdentifier("pro_update", "id", sContext.getPackageName()));
	        absParams = (AbsoluteLayout.LayoutParams)mProgressBar.getLayoutParams();
	        absParams.x = SCREEN_WIDTH / 2 - absParams.width / 2;
	        // Horizontally centred using the width from the layout file, with its top 50 px below
	        // the middle of the screen; for a 720 px tall display that puts it at y = 410.
	        absParams.y = SCREEN_HEIGHT / 2  + 50;
	        mProgressBar.setLayoutParams(absParams);
	        mProgressBar.setProgress(0);
	        
	        // From here on rt holds the progress bar's bounds, and the text row and button rows
	        // are placed relative to its bottom edge.
	        rt = new Rect( absParams.x, absParams.y, absParams.x + absParams.width , absParams.y + absParams.height);
	        
	        
	        //设置TXTUPDATE的位置
	        LinearLayout linTxt = null;
	        linTxt = (LinearLayout)findViewById(sContext.getResources().getIdentifier("lay_update", "id", sContext.getPackageName()));  
	        absParams = (AbsoluteLayout.LayoutParams)linTxt.getLayoutParams();
	        absParams.width = SCREEN_WIDTH;
	        absParams.x = 0;
	        absParams.y = rt.bottom + 10;
	        linTxt.setLayoutParams(absParams);
	        
	        mProgressBar.setMax(100);
	        
	        mTextView = (TextView) findViewById(sContext.getResources().getIdentifier("txt_update", "id", sContext.getPackageName()));
	        mTextView.setText("");
	        
	        //设置重试按钮位置
	        linTxt = (LinearLayout)findViewById(sContext.getResources().getIdentifier("lay_btn", "id", sContext.getPackageName()));  
	        absParams = (AbsoluteLayout.LayoutParams)linTxt.getLayoutParams();
	        absParams.width = SCREEN_WIDTH;
	        absParams.x = 0;
	        // Both button rows use the same y, rt.bottom + 100; they never show together because
	        // showStart makes only one row's buttons visible.
	        absParams.y = rt.bottom + 100;
	        linTxt.setLayoutParams(absParams);
	        
	        mBtnReStart = (Button) findViewById(sContext.getResources().getIdentifier("btn_start", "id", sContext.getPackageName()));
	        
	        mBtnReStart.setOnClickListener(new ButtonClick());
	        
	        //设置取消下载和继续下载按钮位置
	        linTxt = (LinearLayout)findViewById(sContext.getResources().getIdentifier("lay_btn_other", "id", sContext.getPackageName()));  
	        absParams = (AbsoluteLayout.LayoutParams)linTxt.getLayoutParams();
	        absParams.width = SCREEN_WIDTH;
	        absParams.x = 0;
	        absParams.y = rt.bottom + 100;
	        linTxt.setLayoutParams(absParams);
	        
	        mBtnLeft = (Button) findViewById(sContext.getResources().getIdentifier("btn_left", "id", sContext.getPackageName()));
	        mBtnLeft.setOnClickListener(new ButtonClick());
	        mBtnRight = (Button) findViewById(sContext.getResources().getIdentifier("btn_right", "id", sContext.getPackageName()));
	        mBtnRight.setOnClickListener(new ButtonClick());
	        
	        // All buttons and the progress bar stay hidden until mHandler decides between the size
	        // prompt and an immediate download.
	        showStart(-1);
	        
	        mUpdater = new Updater(this);
	        // The Updater is created before this message is posted, so startDownload finds it.
	        // Code -1 matches none of the named cases unless an Updater code equals -1, so it
	        // normally reaches the default branch about 100 ms later.
	        mHandler.sendEmptyMessageDelayed(-1, 100);
	}
	
  
	
	
	private void onDownloadProgress(Bundle data)
	{
		// Each key is optional and handled on its own, so a single message can carry any mix of a
		// file notice, a total size and a downloaded size.
		if (data.containsKey(Updater.DOWNLOAD_FILE))
		{
			mTextView.setText(sContext.getResources().getIdentifier("update_file_assert", "string", sContext.getPackageName()));
		}
		
		if (data.containsKey(Updater.DOWNLOAD_TOTAL_SIZE))
		{
			long totalSize = data.getLong(Updater.DOWNLOAD_TOTAL_SIZE);
			// The bar's range switches from the initial 100 to a byte count. Both values are cast
			// to int, so readings are exact only for sizes below 2^31 bytes.
			mProgressBar.setMax((int) totalSize);
		}
		
		if (data.containsKey(Updater.DOWNLOAD_SIZE))
		{
			long downLoadSize = data.getLong(Updater.DOWNLOAD_SIZE); 
			mProgressBar.setProgress((int)downLoadSize);
		}
		
		
	}
	
	/**
	 * -1 hides everything, 1 shows the progress bar with only the restart button, and any other
	 * value hides the bar and shows the left and right buttons. setClickable and visibility change
	 * together so hidden buttons cannot take clicks.
	 */
	private void showStart(int isShow)
	{
		if (isShow == -1)
		{
			mBtnReStart.setClickable(false);
		    mBtnReStart.setVisibility(View.INVISIBLE);
		    
			mBtnLeft.setClickable(false);
		    mBtnLeft.setVisibility(View.INVISIBLE);

			mBtnRight.setClickable(false);
		    mBtnRight.setVisibility(View.INVISIBLE);
		    
		    mProgressBar.setVisibility(View.INVISIBLE);
		    
		}
		else if (isShow == 1)
		{
			mProgressBar.setVisibility(View.VISIBLE);
			
			mBtnReStart.setClickable(true);
		    mBtnReStart.setVisibility(View.VISIBLE);
		    
			mBtnLeft.setClickable(false);
		    mBtnLeft.setVisibility(View.INVISIBLE);

			mBtnRight.setClickable(false);
		    mBtnRight.setVisibility(View.INVISIBLE);
		}
		else
		{
			mProgressBar.setVisibility(View.INVISIBLE);
			
			mBtnReStart.setClickable(false);
		    mBtnReStart.setVisibility(View.INVISIBLE);
		    
			mBtnLeft.setClickable(true);
		    mBtnLeft.setVisibility(View.VISIBLE);

			mBtnRight.setClickable(true);
		    mBtnRight.setVisibility(View.VISIBLE);
			
		}
	}
	
	class ButtonClick implements View.OnClickListener
    {       
    	@Override
        public void onClick(View v) 
        {
    		// Ids are resolved by name on every click and compared with the clicked view's id. A
    		// button whose name resolves to no id never matches, and the click does nothing.
    		int btnStart = sContext.getResources().getIdentifier("btn_start", "id", sContext.getPackageName());
    		int btnLeft = sContext.getResources().getIdentifier("btn_left", "id", sContext.getPackageName());
    		int btnRight = sContext.getResources().getIdentifier("btn_right", "id", sContext.getPackageName());
        	int id = v.getId();
        	
        	if (id == btnStart)
        	{
        		// btn_start restarts the app, btn_left closes both SangoActivity and this screen
        		// without downloading, and btn_right starts the download after the size prompt.
        		sContext.restartApp();
        	}
        	else if (id == btnLeft)
        	{
        		SangoActivity.finishMe();
        		sContext.finish();
        	}
        	else if (id == btnRight)
        	{
        		sContext.startDownload();
        	}
        	
        }
    }
	
	/**
	 * Created with the no-argument Handler constructor during construction on the main thread, so
	 * it is bound to the main looper and can touch views even when the worker thread posts to it.
	 */
	private final Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Each error case only changes the text. After a failed download, showStart(1) has
				// already made the restart button visible, so restarting is how the user retries.
				case Updater.ERROR_PARSE_LOCAL_DATA:
				{
					UpdateActivity.this.mTextView.setText(sContext.getResources().getIdentifier("update_parse_local_data", "string", sContext.getPackageName()));
		        	break;
				}
				case Updater.ERROR_PARSE_REMOTE_DATA:
				{
					UpdateActivity.this.mTextView.setText(sContext.getResources().getIdentifier("update_parse_remote_data", "string", sContext.getPackageName()));
		        	break;
				}
				case Updater.ERROR_DOWNLOAD_FILE:
				{
					UpdateActivity.this.mTextView.setText(sContext.getResources().getIdentifier("update_download_file", "string", sContext.getPackageName()));
		        	break;
				}
				case Updater.ERROR_WRONG_APP_VERSION:
				{
					UpdateActivity.this.mTextView.setText(sContext.getResources().getIdentifier("update_no_compatible", "string", sContext.getPackageName()));
					break;
				}
				case Updater.ERROR_NETWORK:
				{
					UpdateActivity.this.mTextView.setText(sContext.getResources().getIdentifier("update_network", "string", sContext.getPackageName()));
					break;
				}
				case Updater.NO_NEED_UPDATE:
				{
					// No update is needed: GameActivity is started first, and only then are this
					// screen and SangoActivity finished.
					UpdateActivity.this.mUpdater = null;
					UpdateActivity.this.mTextView.setText(sContext.getResources().getIdentifier("update_no_error", "string", sContext.getPackageName()));
					
					Intent intent = new Intent(UpdateActivity.this, GameActivity.class);
		            startActivity(intent);
							
					UpdateActivity.this.finish();
					SangoActivity.finishMe();                    
					break;
				}
				case Updater.DOWNLOAD_PROGRESS:
				{
					UpdateActivity.this.onDownloadProgress(msg.getData());
					break;
				}
				default:
				{
					// 更新包超过6MB时先询问是否下载
					float sizeMB = (float)(SangoActivity.totalSize / 1024.0 / 1024.0);
					if (sizeMB > 6.0)
					{
						showStart(0);
						String strSize = sContext.getString(sContext.getResources().getIdentifier("update_file_size", "string", sContext.getPackageName()));
						
						// Rounds half-up to two decimals for display, so 7.6293945 becomes 7.63.
						// The text shown is the update_file_size string, then "7.63", then
						// update_file_size_end.
						BigDecimal bigDecimal = new BigDecimal(sizeMB).setScale(2, BigDecimal.ROUND_HALF_UP);
						float sizeMB2 = bigDecimal.floatValue();
						strSize +=  String.valueOf(sizeMB2);
						strSize += sContext.getString(sContext.getResources().getIdentifier("update_file_size_end", "string", sContext.getPackageName()));
						UpdateActivity.this.mTextView.setText(strSize);
					}  
					else
					{
						// Small updates skip the prompt and begin downloading as soon as the first
						// message arrives.
						startDownload();
					}
					break;
				}
			}
			
			super.handleMessage(msg);
		}
	};
	
	
	private void startDownload()
	{
		// Runs on the main thread before the worker starts. Because it hides btn_right, a second
		// tap cannot start a second download thread.
		showStart(1);
		Thread thread = new Thread(new Runnable()
	    {
	    	public void run()
	    	{
		          try
		          {	
		        	  Log.e("Updater", "default-----------------------UpdateActivity--handleMessage--what:");
		        	  // Blocks this worker thread for the whole update; Updater reports progress
		        	  // and results by sending messages through mHandler.
		        	  mUpdater.update(mHandler);

		          }
	    	      catch (Exception e)
	    	      {
	    	    	 Log.e("Updater", "default-----------------------UpdateActivity--update error:");
	    	    	 // Any exception thrown by update is turned into the same download-error
	    	    	 // message, so the UI thread shows the error text instead of the thread dying
	    	    	 // silently.
	    	    	 mHandler.sendEmptyMessage(Updater.ERROR_DOWNLOAD_FILE);
	              } 
	        } 
	    }); 
		thread.start(); 
	}
	
	private void restartApp()
	{
		Intent i = new Intent(UpdateActivity.this, SangoActivity.class);           
		// NEW_TASK is added because the process is killed right after, and the launch request has
		// to outlive this activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		UpdateActivity.this.startActivity(i);

		// The launch request has already gone to the system, so SangoActivity starts in a new
		// process and no static state from this process carries over.
		int iMyPid = android.os.Process.myPid();  
     	android.os.Process.killProcess(iMyPid);    //杀死自身进程  
	}
	
}
