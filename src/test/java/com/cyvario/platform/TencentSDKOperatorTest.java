/*
 * Exercises the operator through the bridge the way Unity does and reads each reply with
 * UnityReplies. PlatformSdk's static reset, registerAccount and setPaid decide what the SDK
 * answers. Before each test the SDK is reset and the launcher started again, and afterwards
 * System.out is restored. The tests cover sign-in with and without a valid token, sign-out and
 * token expiry. They also cover failed and paid bills, the timing of confirm queries and how
 * parsePayInfo fills a PayInfo.
 */
package com.cyvario.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvario.MainActivity;
import com.cyvario.UnityReplies;
import com.cyvario.tools.ExternalCall;
import com.platform.sdk.PlatformSdk;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valdador.teenpattipro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TencentSDKOperatorTest {

    private UnityReplies mUnity;

    @Before
    public void start() {
        // Reset first so no account or paid flag from an earlier test remains; listen comes before
        // setup so no startup output is missed.
        PlatformSdk.reset();
        mUnity = UnityReplies.listen();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        mUnity.stop();
    }

    /**
     * Reads expected texts from the app's resources so assertions follow any change of wording.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Builds the pay command's JSON with every key parsePayInfo reads; confirmUri is where the
     * payment check sends its queries.
     */
    private static JSONObject bill(String confirmUri) throws Exception {
        return new JSONObject().put("product_id", "gold100").put("product_name", "100 gold")
                .put("product_icon", "gold.png").put("app_user_id", "42").put("app_user_name", "alice")
                .put("pf_user_id", "u1").put("pf_user_name", "Alice").put("notify_uri", "")
                .put("confirm_uri", confirmUri).put("price", "0.99").put("order_id", "o-7")
                .put("description", "100 gold coins");
    }

    @Test
    public void signInAnswersFromSdkThenFromValidToken() throws Exception {
        // No account is registered, so the SDK's sign-in fails and Unity gets status 0 with the
        // login_failed text as the error.
        ExternalCall.instance.unityCall(Constants.CMD_LOGIN, "");
        JSONObject reply = mUnity.next(Constants.CMD_LOGIN);
        assertEquals(0, reply.getInt("status"));
        assertEquals(text(R.string.login_failed), reply.getJSONObject("data").getString("error"));

        // The token lasts 3600 seconds, so the user stored by this sign-in stays valid for the
        // rest of the test.
        PlatformSdk.registerAccount("u1", "Alice", "tok", 3600);
        ExternalCall.instance.unityCall(Constants.CMD_LOGIN, "");
        reply = mUnity.next(Constants.CMD_LOGIN);
        assertEquals(1, reply.getInt("status"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("u1", data.getString("user_id"));
        assertEquals("Alice", data.getString("user_name"));
        assertEquals("tok", data.getString("token"));
        assertEquals("tencent", data.getString("platform"));

        // The SDK has no account now: only a sign-in that does not ask it still succeeds.
        PlatformSdk.reset();
        ExternalCall.instance.unityCall(Constants.CMD_LOGIN, "");
        assertEquals(1, mUnity.next(Constants.CMD_LOGIN).getInt("status"));

        // Sign-out sends no reply, so the next reply read belongs to the sign-in. Clearing the
        // user makes that sign-in ask the SDK, which has no account, so it fails.
        ExternalCall.instance.unityCall(Constants.CMD_LOGOUT, "");
        ExternalCall.instance.unityCall(Constants.CMD_LOGIN, "");
        assertEquals(0, mUnity.next(Constants.CMD_LOGIN).getInt("status"));
    }

    @Test
    public void tokenValidity() {
        // UserInfo is an inner class, so it needs the operator the launcher made in start.
        OpenSDKOperator.UserInfo user = SDKOperatorFactory.getSDKOperator().new UserInfo();
        // A new UserInfo, before any expiry is set, counts as valid.
        assertTrue(user.isTokenValide());
        // expire_at holds epoch milliseconds as text: one second ago is expired, a minute ahead is
        // valid.
        user.expire_at = String.valueOf(System.currentTimeMillis() - 1000);
        assertFalse(user.isTokenValide());
        user.expire_at = String.valueOf(System.currentTimeMillis() + 60000);
        assertTrue(user.isTokenValide());
    }

    @Test
    public void unpaidBillAnswersStatusZero() throws Exception {
        // After reset the SDK does not report the bill paid, so the failure reply comes straight
        // from the pay callback with empty data.
        ExternalCall.instance.unityCall(Constants.CMD_PAY, bill("").toString());
        JSONObject reply = mUnity.next(Constants.CMD_PAY);
        assertEquals(0, reply.getInt("status"));
        assertEquals(0, reply.getJSONObject("data").length());
    }

    @Test
    public void paidBillIsConfirmedByPolling() throws Exception {
        final AtomicInteger queries = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back for the confirm address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/confirm", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The first query gets "pending" and every later one "success", so checking that
                // stops at success makes exactly two queries.
                byte[] body = (queries.getAndIncrement() == 0 ? "pending" : "success").getBytes();
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            PlatformSdk.setPaid(true);
            String confirmUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/confirm";
            ExternalCall.instance.unityCall(Constants.CMD_PAY, bill(confirmUri).toString());

            JSONObject reply = mUnity.next(Constants.CMD_PAY);
            // Status 1 comes only after the second query; the data echoes the bill's fields plus
            // the platform and the sms_pay_hint text.
            assertEquals(1, reply.getInt("status"));
            assertEquals(2, queries.get());
            JSONObject data = reply.getJSONObject("data");
            assertEquals("gold100", data.getString("product_id"));
            assertEquals("alice", data.getString("app_user_name"));
            assertEquals("u1", data.getString("pf_user_id"));
            assertEquals("o-7", data.getString("order_id"));
            assertEquals("tencent", data.getString("platform"));
            assertEquals(text(R.string.sms_pay_hint), data.getString("msg"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedConfirmQueriesWaitForTheNextTick() throws Exception {
        // Replies in turn: an error status, an empty body, dropped connections for 500 ms, then
        // "success". The times of the connections are kept.
        final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
        // A raw socket server, so a reply can be malformed or left out entirely; 50 is the
        // backlog.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        times.add(System.currentTimeMillis());
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String line;
                        // Reads the request's headers up to the blank line and discards them.
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                        }
                        // n counts connections from 0, and times.get(2) is the first dropped one.
                        // Every connection within 500 ms of it is also dropped, which catches a
                        // retry made at once.
                        int n = times.size() - 1;
                        String reply = n == 0 ? "500 Server Error\r\nContent-Length: 5\r\n\r\nerror"
                                : n == 1 ? "200 OK\r\nContent-Length: 0\r\n\r\n"
                                : times.get(n) - times.get(2) < 500 ? null
                                : "200 OK\r\nContent-Length: 7\r\n\r\nsuccess";
                        // A null reply closes the socket unanswered, which the client sees as a
                        // dropped connection.
                        if (reply != null) {
                            socket.getOutputStream().write(("HTTP/1.1 " + reply).getBytes());
                        }
                        socket.close();
                    }
                } catch (IOException e) {
                    // The server was closed.
                }
            }
        }).start();
        try {
            PlatformSdk.setPaid(true);
            String confirmUri = "http://127.0.0.1:" + server.getLocalPort() + "/confirm";
            ExternalCall.instance.unityCall(Constants.CMD_PAY, bill(confirmUri).toString());

            // With queries a second apart, the third connection is dropped and the next one gets
            // success; the last gap checked is the one before that success.
            assertEquals(1, mUnity.next(Constants.CMD_PAY).getInt("status"));
            int last = times.size() - 1;
            // After an error status, an empty body and a dropped connection alike, the next query
            // must wait at least a second.
            assertTrue(times.get(1) - times.get(0) >= 1000);
            assertTrue(times.get(2) - times.get(1) >= 1000);
            assertTrue(times.get(last) - times.get(last - 1) >= 1000);
        } finally {
            server.close();
        }
    }

    @Test
    public void parsePayInfoKeepsExtrasAsStringsAndStopsAtMissingKey() throws Exception {
        // Calls parsePayInfo directly on the operator the launcher made, without the SDK.
        OpenSDKOperator operator = SDKOperatorFactory.getSDKOperator();
        PayInfo payInfo = new PayInfo();
        // extra_data arrives as a JSON string inside the bill; its number and boolean come back as
        // "3" and "true".
        operator.parsePayInfo(payInfo, bill("").put("extra_data", "{\"level\":3,\"vip\":true}").toString());
        assertEquals("3", payInfo.getExtraData().get("level"));
        assertEquals("true", payInfo.getExtraData().get("vip"));

        JSONObject partial = bill("");
        // Removing pf_user_name makes parsing stop there: pf_user_id, read before it, is set, and
        // price, read after it, stays null.
        partial.remove("pf_user_name");
        payInfo = new PayInfo();
        operator.parsePayInfo(payInfo, partial.toString());
        assertEquals("u1", payInfo.getPlatformUserId());
        assertNull(payInfo.getPrice());
    }
}
