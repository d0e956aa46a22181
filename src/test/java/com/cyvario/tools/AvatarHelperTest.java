/*
 * Exercises the avatar upload flow under Robolectric. A Unity command makes MainActivity start
 * AvatarHelper, which offers a photo pick, then a crop, then posts the cropped image as multipart
 * form data to an HTTP server the test runs on localhost. The server's handler queues each request
 * body for the test thread and then blocks on a latch before replying. That lets a test check the
 * progress dialog while the upload is still open. The answer sent back to Unity is read through
 * UnityReplies.
 */
package com.cyvario.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.cyvario.MainActivity;
import com.cyvario.UnityReplies;
import com.cyvario.platform.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valdador.teenpattipro.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AvatarHelperTest {

    private UnityReplies mUnity;
    private MainActivity mMain;
    private HttpServer mServer;
    private String mUploadUrl;
    private String mServerReply;
    /**
     * The handler waits on this before replying, for at most 10 seconds. Once counted down it
     * stays open, so any later request is answered at once.
     */
    private final CountDownLatch mReplyAllowed = new CountDownLatch(1);
    /**
     * Passes each request body from the server's thread to the test thread.
     */
    private final BlockingQueue<byte[]> mUploads = new LinkedBlockingQueue<byte[]>();

    @Before
    public void start() throws Exception {
        mUnity = UnityReplies.listen();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/avatar", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until end of stream, so the queued body holds the whole multipart request.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // Queued before the wait, so the test can see the body while the request is still
                // unanswered.
                mUploads.add(body.toByteArray());
                try {
                    // The await result is ignored: after the 10-second timeout the reply is sent
                    // anyway.
                    mReplyAllowed.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // Read only when the reply is sent, so each test must set it before an upload can
                // finish. The JSON here is ASCII, so the default charset does not change its
                // bytes.
                byte[] reply = mServerReply.getBytes();
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        mServer.start();
        mUploadUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/avatar";
    }

    @After
    public void stop() {
        // Opens the latch first so that a handler still blocked returns instead of sitting out its
        // timeout.
        mReplyAllowed.countDown();
        mServer.stop(0);
        mUnity.stop();
    }

    private AvatarHelper openAndPickPhoto() {
        // Sends the command with the server's URL as its argument. AvatarHelper is then built from
        // the intent MainActivity started. Item 1 of the dialog is the choice the tests expect to
        // start a photo pick.
        ExternalCall.instance.unityCall(Constants.CMD_UPLOAD_AVATAR, mUploadUrl);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        AvatarHelper helper = Robolectric.buildActivity(AvatarHelper.class, intent).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return helper;
    }

    /** Picks a photo, and hands the crop's bitmap back, which starts the upload. */
    private AvatarHelper uploadCroppedPhoto() {
        // With storage mounted, picking goes ahead; noSdCardShowsPickError shows that removed
        // storage gives a toast instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AvatarHelper helper = openAndPickPhoto();
        ShadowActivity shadow = shadowOf(helper);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returning a content URI as the pick result makes the helper start a crop.
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries a 120x120 bitmap under "data". Receiving it is what starts the
        // upload.
        shadow.receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
        return helper;
    }

    @Test
    public void uploadsCroppedPhotoAndAnswersUnity() throws Exception {
        mServerReply = "{\"error\":0}";
        AvatarHelper helper = uploadCroppedPhoto();

        // Waits up to 10 seconds for the server to get a body; null means no request arrived.
        byte[] upload = mUploads.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing uploaded", upload);
        // Checked while the server still holds back its reply, so the dialog must be up.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog);
        assertTrue(progress.isShowing());
        assertEquals(helper.getString(R.string.dialogcontent_waitting_up),
                ((TextView) progress.findViewById(R.id.progress_text)).getText().toString());
        // Only now may the server reply, which lets the upload finish.
        mReplyAllowed.countDown();

        assertEquals(0, mUnity.next(Constants.CMD_UPLOAD_AVATAR).getInt("status"));
        assertFalse(progress.isShowing());
        assertEquals(helper.getString(R.string.upload_avatar_successed), ShadowToast.getTextOfLatestToast());
        assertTrue(helper.isFinishing());

        String body = new String(upload, "ISO-8859-1");
        assertTrue(body.contains("Content-Disposition: form-data; name=\"avatar\""));
        // The part's content is a JPEG: it starts with the JPEG marker FF D8 FF.
        assertTrue(body.contains("\r\n\r\n\u00ff\u00d8\u00ff"));
    }

    @Test
    public void serverErrorAnswersUnityFailure() throws Exception {
        mServerReply = "{\"error\":2}";
        // Opened before the upload so the reply comes at once; this test does not look at the
        // progress dialog.
        mReplyAllowed.countDown();
        AvatarHelper helper = uploadCroppedPhoto();

        // A reply with error 2 gives status -1 to Unity and the failed-data toast.
        assertEquals(-1, mUnity.next(Constants.CMD_UPLOAD_AVATAR).getInt("status"));
        assertEquals(helper.getString(R.string.upload_avatar_failed_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noSdCardShowsPickError() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AvatarHelper helper = openAndPickPhoto();

        assertEquals(helper.getString(R.string.pick_error), ShadowToast.getTextOfLatestToast());
        // Without storage, no picker or any other activity is started.
        assertNull(shadowOf(helper).getNextStartedActivity());
    }
}
