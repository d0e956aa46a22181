/*
 * Reports an app launch to an analytics server. init stores the context and then starts a
 * background thread. That thread sends one HTTP GET whose query carries device, channel, package
 * and version values. The response is ignored.
 */
package com.cyvario.business;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cyvario.tools.CommonTools;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CyvarioAnalyzer {
	public static String LOG_TAG="HappuplayAnalyzer";
	private static String URL_SCHEME="http";
	private static String SERVER_URL="analytics.example";
	private static String LAUNCH_DST_URL="mobile.php";
	/**
	 * Static so the background thread can read it after init returns; only init sets it.
	 */
	private static Context mContext;
	
	public static void init(Context context){
		mContext=context;
		onAppLaunched();
	}
	
	private static void onAppLaunched(){
		Log.d(LOG_TAG, "onAppLaunched.");
		
		// The network call runs off the calling thread, and its failures are only printed, never
		// passed back to the caller.
		new Thread(new Runnable(){
			public void run(){
				HttpClient httpClient=new DefaultHttpClient();
				try {
					Uri dstUri=new Uri.Builder()
					.scheme(URL_SCHEME)
					.authority(SERVER_URL)
					.path(LAUNCH_DST_URL)
					.appendQueryParameter("touch", "1").appendQueryParameter("deviceuid", CommonTools.getDeviceID(mContext))
					.appendQueryParameter("device", CommonTools.getDeviceName()).appendQueryParameter("f", CommonTools.getChannelId(mContext))
					.appendQueryParameter("bundleid", mContext.getPackageName())
					.appendQueryParameter("ver",CommonTools.getVersionName(mContext)).build();
					
					HttpGet httpRequest=new HttpGet(dstUri.toString());
					Log.d(LOG_TAG, "Game Launched analysis url:"+httpRequest.getURI().toString());
					httpClient.execute(httpRequest);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs whether or not the request succeeded, releasing the client's
					// connections.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
}
