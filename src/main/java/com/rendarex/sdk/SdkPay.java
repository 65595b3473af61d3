/*
 * Takes a JSON payment request from native code, builds a PayOrderInfo and calls BDGameSDK.pay.
 * Each result code is mapped to a pay_ value and sent back through onPayResult, and a toast shows
 * the outcome. init must set sContext before any payment, because doSdkPay reads resources and
 * shows toasts with it.
 */
package com.rendarex.sdk;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.IResponse;
import com.baidu.platformsdk.PayOrderInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkPay {
	
	public native static void onPayResult(int result);
	
	public static final int pay_sucess = 0;
	public static final int pay_failed = 1;
	public static final int pay_cancel = 2;
	public static final int pay_nosdk = 3;
	
	public static final String TAG = "sdk_pay";
	public static Activity	 sContext = null;	
	
	public static void init(Activity con) {
		sContext = con;	
	}
	
	/**
	 * callBackInfo, unitPrice, itemName and callBackUrl must all be present. A missing key throws
	 * JSONException, which is caught here, so no onPayResult is sent. A non-numeric app_version
	 * resource throws NumberFormatException, which is not caught here.
	 */
	protected static void doSdkPay(String jsData) {
		Log.e(TAG, jsData);

		try {
			JSONObject jsonObj = new JSONObject(jsData);
			String myOrderId =  jsonObj.getString("callBackInfo");
			// Passed on as the order total in cents, so 600 means 600 cents.
			int unitPrice =  jsonObj.getInt("unitPrice");
			String itemName = jsonObj.getString("itemName");
			// 以下两项只做读取校验，结果未使用
			jsonObj.getString("callBackUrl");
			Integer.parseInt(sContext.getString(sContext.getResources().getIdentifier("app_version", "string", sContext.getPackageName())));

			
			
			final PayOrderInfo payOrderInfo = buildOrderInfo(myOrderId, itemName, unitPrice);
			// buildOrderInfo always returns a new object, so this branch is always taken.
			if (payOrderInfo != null) {
			    // 调用支付接口，IResponse 处理支付结果
			    BDGameSDK.pay(payOrderInfo, null,  
			            new IResponse<PayOrderInfo>() {  
			                @Override
			                public void onResponse(int resultCode, String resultDesc, PayOrderInfo extraData) {  
			                    String resultStr="";  
			                    // Codes 0, -31 and -30 map to success, failure and cancel. Code
			                    // -32 and every unlisted code are reported as pay_sucess.
			                    switch (resultCode) {  
			                        case 0:  
			                            resultStr = "支付成功";  
			                            // 用户支付成功  
			                            onPayResult(pay_sucess);
			                            break;  
			                        case -31:  
			                            resultStr = "支付失败：" + resultDesc;  
			                            // 用户支付失败  
			                            onPayResult(pay_failed);
			                            break;  
			                        case -30:  
			                            resultStr = "取消支付";  
			                            // 用户取消支付  
			                            onPayResult(pay_cancel);
			                            break;  
			                        case -32:  
			                            resultStr = "订单已经提交，支付结果未知";  
			                            // 订单已提交，结果未知，按成功处理
			                            onPayResult(pay_sucess);
			                            break;  
			                        default:  
			                            resultStr = "订单已经提交，支付结果未知";  
			                            onPayResult(pay_sucess);
			                            break;  
			                    }  
			                    // Shown for every code, after native code has already been
			                    // notified.
			                    Toast.makeText(sContext,resultStr, Toast.LENGTH_LONG).show();  
			                      
			                }  
			            }  
			    );  
			  
			} 

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	
	}

	
    /** 
     * 获取准备数据 
     */  
    private static PayOrderInfo buildOrderInfo(String cpOrderId, String goodsName, int totalAmount) {  
        // The order carries no extra info and a ratio of 1. The cpUid is the current BDGameSDK
        // login uid, so a login should precede payment.
        String extInfo = "";
        int ratio = 1;
        PayOrderInfo payOrderInfo = new PayOrderInfo();  
        payOrderInfo.setCooperatorOrderSerial(cpOrderId);
        //用户的cpUid
        String username = BDGameSDK.getLoginUid();
        payOrderInfo.setCpUid(username);  

        payOrderInfo.setProductName(goodsName);
        payOrderInfo.setTotalPriceCent(totalAmount);//合计金额，单位为分
        payOrderInfo.setRatio(ratio);
        payOrderInfo.setExtInfo(extInfo);  
        return payOrderInfo;  
    }  


}
