/*
 * Lets web page JavaScript pass strings in, and closes the open feedback page on request.
 */
package com.cyvario;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

class WebViewPluginInterface {
	//与unity交互参数：call
	@JavascriptInterface
	public void call(String message)
	{
		if (!TextUtils.isEmpty(message)) {
			Log.d("WebViewPluginInterface", "JS call Unity method: "+message);
			
			// Substring match, so any message containing close triggers it.
			if(message.contains("close") && FeedbackPage.instance!=null)
			{
				FeedbackPage.instance.closeFeedback();
			}
		}
	}
}
