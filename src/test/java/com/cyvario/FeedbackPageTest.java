/*
 * Runs the feedback path end to end under Robolectric. It follows Unity's feedback command through
 * the bridge, the intent it starts, the page that intent opens and the script call that closes it.
 * It also checks that FeedbackPage.instance is set while the page lives and cleared once it is
 * destroyed.
 */
package com.cyvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyvario.platform.Constants;
import com.cyvario.tools.ExternalCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeedbackPageTest {

    @Test
    public void feedbackCommandOpensPageThatScriptCloses() throws Exception {
        // setup() runs onCreate, so ExternalCall.instance exists before the command is sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String url = "http://127.0.0.1:8080/feedback";
        ExternalCall.instance.unityCall(Constants.CMD_FEEDBACK, url);

        // Robolectric records started activities instead of launching them, so the page is built
        // by hand from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackPage.class.getName(), intent.getComponent().getClassName());
        ActivityController<FeedbackPage> controller = Robolectric.buildActivity(FeedbackPage.class, intent).setup();
        FeedbackPage page = controller.get();
        assertSame(page, FeedbackPage.instance);

        // setContentView makes the WebView the only child of the content frame.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        WebViewPluginInterface script = (WebViewPluginInterface) shadowOf(webView).getJavascriptInterface("Unity");

        // A WebView shows its page's script only the methods marked so.
        assertTrue(WebViewPluginInterface.class.getMethod("call", String.class)
                .isAnnotationPresent(JavascriptInterface.class));
        // Any argument other than "close" leaves the page open.
        script.call("hello");
        assertFalse(page.isFinishing());
        script.call("close");
        assertTrue(page.isFinishing());
        // Driving the lifecycle to destroy runs onDestroy, which clears the static field so it
        // does not carry into later tests.
        controller.pause().stop().destroy();
        assertNull(FeedbackPage.instance);
    }
}
