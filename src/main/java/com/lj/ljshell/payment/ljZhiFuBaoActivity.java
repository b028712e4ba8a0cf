/*
 * Runs one Alipay payment inside an otherwise blank Activity and reports the outcome to the
 * Cocos2d-x side. onCreate reads the order from the launching Intent's extras. startPayment then
 * either signs an order string it builds or uses a pre-signed one, and runs the SDK call on a
 * worker thread. Every outcome, success or failure, goes through sendPaymentMessage to
 * mPaymentHander, which forwards it with SendJavaReturn or SendJavaReturnBuf and then finishes the
 * Activity. A static list tracks the task ids of live instances.
 */
package com.lj.ljshell.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.demo.SignUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Use a blank Activity to create Alipay.
 */
public class ljZhiFuBaoActivity extends Activity {
	
	/**
	 * Order fields copied from the Intent extras; m_nMoney is in hundredths, since buildOrderInfo
	 * divides it by 100.
	 */
	private class PaymentInfo{
		private String m_strParter;
		private String m_strSeller;
		private String m_strPrivateKey;
		private String m_strTradeNo;
		private String m_strProductName;
		private String m_strNote;
		private int    m_nMoney = 0;
		private String m_strNotifyURL;
		private String m_strSignContent;
	};
	
	private final int MSG_PAYMENT_RESULT = 100;
	
	/**
	 * Created when the Activity object is created on the UI thread, so results posted from the
	 * worker thread are handled on that thread. A nonzero arg1 is passed through as the status. A
	 * zero arg1 with no payload is reported as -1. Otherwise the result bytes are sent. The
	 * Activity finishes in each case.
	 */
	private Handler mPaymentHander = new Handler (){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PAYMENT_RESULT) {
				if (msg.arg1 != 0) {
					Cocos2dxHelper.SendJavaReturn(30, 0, msg.arg1, 0);
				} else {
					if (msg.obj == null)
						Cocos2dxHelper.SendJavaReturn(30, 0, -1, 0); //failed
					else
					{
						byte []bContent = (byte [])msg.obj;
						Cocos2dxHelper.SendJavaReturnBuf(30, 0, 0, 0, bContent.length, bContent); //success
					}
				}
				finish();
			}
		}
	};
			
	/************** mamange task id ****************/
	static private List<Integer> sTaskIdList = new ArrayList<Integer>();
	
	/**
	 * Returns the live list itself, so callers see entries added in onCreate and removed in
	 * onDestroy.
	 */
	public static List<Integer> getActivityTaskIdList () { return sTaskIdList; }
	/*************************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null result means missing extras or missing fields; the Activity then reports -1 and
		// closes without registering its task id.
		PaymentInfo payment = getPaymentInfo ();
		if (payment == null) {
			sendPaymentMessage (-1, null);
			return;
		}
			
		sTaskIdList.add (getTaskId());
		
		startPayment (payment);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Removes only the first matching entry. If onCreate returned before adding its id,
		// nothing matches and nothing is removed.
		for (int i = 0; i < sTaskIdList.size(); ++i) {
			if (sTaskIdList.get(i) == getTaskId()) {
				sTaskIdList.remove(i);
				break;
			}
		}
	}
	
	private  PaymentInfo getPaymentInfo () {
		Intent intent = this.getIntent();
		if (intent == null)
			return null;
		
		Bundle bundle = intent.getExtras();
		if (bundle == null)
			return null;
		
		PaymentInfo payment = new PaymentInfo();
		payment.m_strSignContent = bundle.getString ("signcontent");
		payment.m_strParter      = bundle.getString ("parter");
		payment.m_strSeller      = bundle.getString ("seller");
		payment.m_strPrivateKey  = bundle.getString ("privatekey");
		payment.m_strTradeNo     = bundle.getString ("tradeno");
		payment.m_strProductName = bundle.getString ("productname");
		payment.m_strNote        = bundle.getString ("note");
		// getInt yields 0 when the key is absent, so a missing amount is not rejected.
		payment.m_nMoney         = bundle.getInt    ("money");
		payment.m_strNotifyURL   = bundle.getString ("notifyurl");
		
		// With pre-signed content present, the other fields are not required; they are checked
		// only when the order must be built and signed here.
		if (payment.m_strSignContent == null) { //prepare to create a signature
			if (payment.m_strParter == null || payment.m_strSeller == null  || payment.m_strPrivateKey == null  || payment.m_strTradeNo == null  ||
				payment.m_strProductName == null || payment.m_strNote == null  || payment.m_strNotifyURL == null)
				return null;
		}
			
		return payment;
	}
	
	private void startPayment(PaymentInfo payment) {
		try {
			String payInfo;
			int    payVersion;  //1: alipay  2: alipay2.0
			
			// Version 1 path: the order string is signed with the private key, and the URL-encoded
			// signature and sign_type are appended, each quoted like the other fields.
			if (payment.m_strSignContent == null) {
				String rawInfo = buildOrderInfo (payment);
				String strSign = SignUtils.sign(rawInfo, payment.m_strPrivateKey);
				// A null or empty signature ends the payment with -1 before any thread starts.
				if (strSign == null || strSign.isEmpty()) {
					sendPaymentMessage (-1, null);
					return;
				}
				
				strSign = URLEncoder.encode(strSign, "utf-8");
				payInfo = rawInfo + "&sign=\"" + strSign + "\"&sign_type=\"RSA\"";
				payVersion = 1;
			} else {
				// Version 2 path: the caller's string is handed to payV2 unchanged.
				payInfo = payment.m_strSignContent;
				payVersion = 2;
			}
			
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						// PayTask calls block until the user finishes in the Alipay screens, so
						// they run on this worker thread rather than the UI thread.
						PayTask alipay = new PayTask (ljZhiFuBaoActivity.this);
						String result;
						if (payVersion == 2) {
							Map<String, String> map = alipay.payV2(payInfo, true);
							String resultStatus = map.get("resultStatus");
							String memo = map.get("memo");
							String resultInfo = map.get("result");
							// Flattens the payV2 map into one string. A status s, memo m and
							// result r give resultStatus={s};memo={m};result={r}, and a missing
							// key appears as null inside its braces.
							result = "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + resultInfo + "}";
						} else {
							result = alipay.pay (payInfo, true);
						}
						
						byte []bContent = result.getBytes("UTF8");
						sendPaymentMessage (0, bContent);
					} catch (Exception e) {
						Log.e ("ljZhiFuBaoActivity", "Exception on startPayment. Error:" + e.toString());
						sendPaymentMessage (-1, null);
					}
				}
			};
			
			Thread payThread = new Thread (runnable);
			payThread.start();
		} catch (Exception e) {
			Log.e ("ljZhiFuBaoActivity", "Exception on startPayment. Error:" + e.toString());
			sendPaymentMessage (-1, null);
		}
	}
	
	/**
	 * Can be called from the worker thread because it only queues a message for mPaymentHander;
	 * arg1 carries the status and obj the UTF-8 result bytes.
	 */
	private void sendPaymentMessage(int result, byte[] bInfo ) {
		Message msg = new Message ();
		msg.what = MSG_PAYMENT_RESULT;
		msg.arg1 = result;
		msg.obj = bInfo;
		mPaymentHander.sendMessage(msg);
	}
	
	private String buildOrderInfo(PaymentInfo payment) {
		String orderInfo = "partner=" + '"' + payment.m_strParter + '"';
		orderInfo += "&seller_id=" + '"' + payment.m_strSeller + '"';
		orderInfo += "&out_trade_no=" + '"' + payment.m_strTradeNo + '"';
		
		orderInfo += "&subject=" + '"' + payment.m_strProductName + '"';
		orderInfo += "&body=" + '"' + payment.m_strNote + '"';
		// The amount is in hundredths: 1999 becomes 19.99f and the string 19.99, while 100 becomes
		// 1.0.
		float fMoney = ((float)payment.m_nMoney)/100f;
		String strMoney = String.valueOf(fMoney);
		orderInfo += "&total_fee=" + '"' + strMoney + '"';
		
		orderInfo += "&notify_url=" + '"' + payment.m_strNotifyURL + '"';
		orderInfo += "&service=" + '"' + "mobile.securitypay.pay" + '"';
		orderInfo += "&payment_type=" + '"' + "1" + '"';
		orderInfo += "&_input_charset=" + '"' + "utf-8" + '"';
		
		String rule = "30m";
		orderInfo += "&it_b_pay=" + '"' + rule + '"';
		return orderInfo ;
	}
}
