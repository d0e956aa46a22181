/*
 * Catches replies meant for Unity by standing in for System.out while a test runs. listen installs
 * it, println queues every line that carries the reply prefix, and next waits for one reply and
 * decodes it. Each listen must be paired with stop, or later tests keep printing through this
 * stream.
 */
package com.cyvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Test helper: the Unity stand-in prints each message it gets; this catches them off System.out.
 */
public class UnityReplies extends PrintStream {
    /**
     * Made from ExternalCall's target object and method names; if those change, no printed line
     * will match.
     */
    private static final String PREFIX = "UnitySendMessage PlatformCallback.OnJavaCall ";

    private final PrintStream mOriginal;
    /**
     * A thread-safe queue, since replies may be printed on threads other than the one waiting in
     * next.
     */
    private final BlockingQueue<String> mReplies = new LinkedBlockingQueue<String>();

    private UnityReplies(PrintStream original) {
        // Writes through to the original stream with autoflush, so all output still shows.
        super(original, true);
        mOriginal = original;
    }

    public static UnityReplies listen() {
        UnityReplies replies = new UnityReplies(System.out);
        System.setOut(replies);
        return replies;
    }

    public void stop() {
        System.setOut(mOriginal);
    }

    /**
     * Only println(String) is overridden, so a reply printed by any other method is not caught.
     */
    @Override
    public void println(String line) {
        if (line != null && line.startsWith(PREFIX)) {
            mReplies.add(line.substring(PREFIX.length()));
        }
        super.println(line);
    }

    /**
     * Runs the main looper until Unity gets a reply, checks it came on type and returns its
     * message as JSON.
     */
    public JSONObject next(int type) throws Exception {
        // Gives up after 20 seconds; the 50 ms wait between looper runs gives background threads
        // time to post their results.
        long deadline = System.currentTimeMillis() + 20000;
        String reply = null;
        while (reply == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            reply = mReplies.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("Unity got no reply", reply);
        JSONObject json = new JSONObject(reply);
        assertEquals(type, json.getInt("type"));
        // The message field is itself JSON text, hence the second parse.
        return new JSONObject(json.getString("message"));
    }
}
