/*
 * Builds an install postback from the referrer extra, the device id from DeviceUtil.getImei,
 * ANDROID_ID and the package name, with placeholder strings for null or failed reads. It
 * URL-encodes them into a query and sends an HTTP GET on a background thread. The public fields
 * carry these values from onReceive to that thread.
 */
package com.pririzo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.evbelio.util.DeviceUtil;
import jp.co.evbelio.util.LogUtil;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MdotmReceiver extends BroadcastReceiver {

    /**
     * Set in onReceive and read by makePostBack, so it has to be built before the thread starts.
     */
    public String postBackUrl = "";
  /**
   * "0" is the placeholder used whenever the id is null or cannot be read.
   */
  public String deviceId = "0";
  public String androidId = "0";
	private final String URL_ENCODING = "UTF-8";
    
  public MdotmReceiver() {
        super();
    }
  
  public void onReceive(Context context, Intent intent){
    String referrer = "";
    String androidPackage = "";

        try {

            referrer = intent.getStringExtra("referrer");

            if(referrer == null){
				// Distinct placeholder strings are sent instead of an empty value, so a missing
				// referrer can be told apart from a failed read.
				referrer = "null_referrer_found";
			}

        } catch (Exception e) {
            referrer = "exception_found_retrieving_referrer";
		}
    
        try {

            this.deviceId = DeviceUtil.getImei(context);
            
            if(this.deviceId == null){
				this.deviceId = "0";
            }

        } catch (Exception e) {
			this.deviceId = "0";
		}
    
        try {

            this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 

            if(this.androidId == null){
				this.androidId = "0";
            }

        } catch (Exception e) {
			this.androidId = "0";
		}
    
        Class<? extends MdotmReceiver> receiverClass = this.getClass();
        Package receiverPackage = receiverClass.getPackage();
        // Package info can be null for a class; otherwise the context's package name is used.
        if (receiverPackage == null) {
			androidPackage = "null_package";
    } else {
            LogUtil.d("context package name : " + context.getPackageName());
			androidPackage = context.getPackageName();
		}
    
        try {
            // UTF-8 encoding escapes reserved characters in each value, for example a referrer
            // "a=b&c" becomes "a%3Db%26c". If encoding throws, postBackUrl keeps its previous
            // value, which is "" on the first call.
            this.postBackUrl = "https://ads.mdotm.com/ads/receiver.php?referrer="+URLEncoder.encode(referrer,URL_ENCODING)+"&package="+URLEncoder.encode(androidPackage,URL_ENCODING)+"&deviceid="+URLEncoder.encode(this.deviceId,URL_ENCODING)+"&androidid="+URLEncoder.encode(this.androidId,URL_ENCODING);
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            LogUtil.e(unsupportedEncodingException);
    }
    
    // Runs the network request off the broadcast's thread.
    makePostBack.start();
  }
  
  private Thread makePostBack = new Thread() {
		public void run() {
			try {
        LogUtil.d("execute MdotM postbakUrl : " + postBackUrl);
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(postBackUrl);
            // The response is ignored, and any exception is only logged.
            httpclient.execute(httpget);
            
            } catch (Exception e) {
                LogUtil.e(e);
			}
		}
	};
}
