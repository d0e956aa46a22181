/*
 * Checks what starting the launcher sets up. It expects the bridge instance, and an operator of
 * the class this build names holding the build's own app info. It also expects a launch report
 * over HTTP carrying device and build details. The report test runs a local HTTP server and reads
 * the query string of the request it receives.
 */
package com.cyvario.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.cyvario.MainActivity;
import com.cyvario.tools.BuildUtils;
import com.cyvario.tools.ExternalCall;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startMakesBridgeAndBuildOperator() {
        Robolectric.buildActivity(MainActivity.class).setup();

        assertNotNull(ExternalCall.instance);
        OpenSDKOperator operator = SDKOperatorFactory.getSDKOperator();
        assertTrue(operator instanceof TencentSDKOperator);
        // GameAppInfo does not override equals, so this passes only if the operator holds the very
        // object BuildUtils returns.
        assertEquals(BuildUtils.getGameAppInfo(BuildUtils.getPlatformType()), operator.mAppInfo);
    }

    @Test
    public void startSendsLaunchReport() throws Exception {
        // The hosts file named in the build points analytics.example at this machine.
        final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
        // The server must listen on port 80 on loopback for the report to arrive here.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/mobile.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                reports.add(exchange.getRequestURI().toString());
                // A length of -1 sends an empty body; closing the exchange ends the response.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            // Set before the launcher starts so the report's deviceuid is known in advance.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "a1b2c3d4");
            Robolectric.buildActivity(MainActivity.class).setup();

            // The report is sent off the test thread, so the test waits up to ten seconds for it.
            String report = reports.poll(10, TimeUnit.SECONDS);
            assertNotNull("no launch report", report);
            // The server sees only the path and query, so a host is prefixed to let Uri pull out
            // the query parameters.
            Uri uri = Uri.parse("http://analytics.example" + report);
            // touch, device, bundleid and ver must match the launcher's environment under
            // Robolectric, including Build.MODEL and the package's name and version.
            assertEquals("1", uri.getQueryParameter("touch"));
            assertEquals("a1b2c3d4", uri.getQueryParameter("deviceuid"));
            assertEquals(Build.MODEL, uri.getQueryParameter("device"));
            assertEquals("official", uri.getQueryParameter("f"));
            assertEquals("com.valdador.teenpattipro", uri.getQueryParameter("bundleid"));
            assertEquals("1.0", uri.getQueryParameter("ver"));
        } finally {
            server.stop(0);
        }
    }
}
