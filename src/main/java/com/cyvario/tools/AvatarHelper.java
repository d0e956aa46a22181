/*
 * Runs a short-lived activity that lets the user take or pick a photo, crops it to a square,
 * uploads it as a multipart POST and reports a status through ExternalCall.instance.callUnity.
 * onCreate reads the upload URL and command id from the launching intent, then opens a chooser
 * dialog. Each choice starts another activity whose result returns to onActivityResult. Camera and
 * gallery results go to the crop step, and the crop result goes to uploadPicture. uploadPicture
 * saves the bitmap as a JPEG in the temp folder off the main thread, sends it with uploadFile, and
 * hands the reply text to handleUploadResult.
 */
package com.cyvario.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.valdador.teenpattipro.R;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarHelper extends Activity {

    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Request codes tell onActivityResult which launched activity is returning; the camera and
     * gallery paths both lead to the same crop request code.
     */
    public final static int REQUEST_CODE_SELECT_FROM_ALBUM = 100;
    public final static int REQUEST_CODE_TAKE_PHOTO = 101;
    public final static int REQUEST_CODE_ZOOM_PIC = 102;

    /**
     * Message codes read by mHandler: MSG_UPLOAD_DONE carries the server reply string in msg.obj,
     * and MSG_DELAY_FINISH closes the activity.
     */
    public final static int MSG_UPLOAD_DONE = 0;
    public final static int MSG_DELAY_FINISH = 1;

    /**
     * Used for both the connect and the read timeout of the upload connection, in milliseconds (30
     * seconds).
     */
    private static final int TIME_OUT = 30000;

    /**
     * Built once at class load from the external storage root; the dialog creates it with mkdirs
     * before any photo is taken or saved.
     */
    public static final String MJ2P_TEMP_FOLDER = Environment
            .getExternalStorageDirectory().getAbsolutePath() + File.separator
            + "mj2p" + File.separator + "temp";

    /**
     * The camera writes the full photo here through EXTRA_OUTPUT, onActivityResult reads it back
     * for cropping, and clearTempFile deletes it after an upload attempt.
     */
    public static final String TAKE_PHOTO_TO_TEMP_FILE_PATH = MJ2P_TEMP_FOLDER
            + File.separator + "mj2p_temp.jpg";

    private final static String LOG_TAG = "AvatarHelper";

    /**
     * Target of the multipart POST, taken from the "UploadUrl" intent extra; it stays null if the
     * intent lacks that extra.
     */
    private String mUploadUrl;

    /**
     * Sent back with every status through callUnity; it comes from the "cmdid" extra and defaults
     * to 0.
     */
    private int mCmdId;

    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate()");
        Intent i = getIntent();
        if (i != null) {
            mUploadUrl = i.getStringExtra("UploadUrl");
            mCmdId = i.getIntExtra("cmdid", 0);
        }
        mActivity = this;
        // The dialog is shown straight from onCreate and no layout is set, so the dialog is all
        // the user sees of this activity.
        showPickPhotoDialog(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(LOG_TAG, "requestCode1=" + requestCode);
        // A cancelled result from any of the three launched activities closes the activity; the
        // cases below act only on RESULT_OK.
        if (resultCode == RESULT_CANCELED) {
            Log.d(LOG_TAG, "Canceled.");
            finish();
        }
        switch (requestCode) {
            case REQUEST_CODE_SELECT_FROM_ALBUM:
                if (resultCode == RESULT_OK) {
                    // The gallery returns the chosen image as the intent's data URI.
                    Uri photoUri = data.getData();
                    zoomProfilePhoto(photoUri);
                }
                break;
            case REQUEST_CODE_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    // With EXTRA_OUTPUT set, the photo is read back from the fixed temp path
                    // rather than from the returned intent.
                    File photo = new File(TAKE_PHOTO_TO_TEMP_FILE_PATH);
                    zoomProfilePhoto(Uri.fromFile(photo));
                }
                break;
            case REQUEST_CODE_ZOOM_PIC:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();

                    // Because the crop intent set return-data, the cropped 120x120 bitmap arrives
                    // inline under the "data" extra rather than as a file.
                    Bitmap photo = extras.getParcelable("data");
                    uploadPicture(photo);
                }
                break;
        }
    }

    private void uploadPicture(final Bitmap photo) {
        // The background step saves and uploads the bitmap and returns the reply string;
        // onProcessFinish then receives that string.
        CommonTools.doProgressTask(mActivity, 0, null, mActivity.getString(R.string.dialogcontent_waitting_up),
                new CommonTools.IProgressMonitor<String>() {

                    @Override
                    public void onProcessStart() {
                    }

                    @Override
                    public String onProcessInBackground() {
                        // A null bitmap returns null, and onProcessFinish treats null like an
                        // empty reply, as a failure.
                        if (photo == null) {
                            return null;
                        }

                        // Saved under a fixed name in the temp folder; uploadFile deletes it
                        // afterwards.
                        File file = new File(MJ2P_TEMP_FOLDER, "ipodfile.jpg");
                        try {
                            BufferedOutputStream bos = new BufferedOutputStream(
                                    new FileOutputStream(file));

                            // Quality 100 is the highest JPEG quality setting.
                            photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            bos.flush();
                            bos.close();
                            if (file.isFile()) {
                                return uploadFile(file, mUploadUrl);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The bitmap is recycled whether or not compression or upload
                            // succeeded, so it cannot be drawn or reused after this.
                            photo.recycle();
                        }

                        // Reached when writing throws or the saved file is missing; an empty
                        // string marks failure.
                        return "";
                    }

                    @Override
                    public void onProcessFinish(String value) {
                        // uploadFile returns null when the request throws, so null and empty
                        // replies both take the failure branch.
                        if (!TextUtils.isEmpty(value)) {
                            Log.d(LOG_TAG, "upload avatar successfull:" + value);
                            handleUploadResult(true, value);
                        } else {
                            Log.d(LOG_TAG, "upload avatar failed.");
                            handleUploadResult(false, "");
                        }
                    }

                    @Override
                    public void onCancelled() {
                        Log.d(LOG_TAG, "Cancel upload avatar.");
                        CommonTools.showToast(mActivity,
                                mActivity.getString(R.string.upload_avatar_cancelled));
                    }
                });

    }

    /**
     * Wraps a result code as JSON with a single "status" field, for example {"status":0} or
     * {"status":-1}.
     */
    private String getState(int result) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private void handleUploadResult(boolean successed, String data) {
        Log.d(LOG_TAG, "handleUploadResult() : " + data);
        // The failure branch shows a toast and reports status -1; it does not call finish.
        if (!successed) {
            int result = -1;
            CommonTools.showToast(mActivity, mActivity.getString(R.string.upload_avatar_failed));
            //send result  back to unity
            ExternalCall.instance.callUnity(mCmdId, getState(result));
        } else {
            // Only error code 0 reports 0. A reply that is not JSON, lacks "error", or carries
            // any other code reports -1.
            int result = -1;
            try {
                JSONObject json = new JSONObject(data);
                // When parsing throws, the catch below is taken, no toast is shown and result
                // stays at -1.
                int error = json.getInt("error");
                Log.d(LOG_TAG, "Download error:" + error);
                if (error == 0) {
                    CommonTools.showToast(mActivity,
                            mActivity.getString(R.string.upload_avatar_successed));
                    result = 0;
                } else if (error == 1) {
                    CommonTools.showToast(mActivity,
                            mActivity.getString(R.string.upload_avatar_failed));
                } else if (error == 2) {
                    CommonTools.showToast(mActivity,
                            mActivity.getString(R.string.upload_avatar_failed_data));
                } else if (error == 3) {
                    CommonTools.showToast(mActivity,
                            mActivity.getString(R.string.upload_avatar_failed_user));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //send result  back to unity
            ExternalCall.instance.callUnity(mCmdId, getState(result));
            // The success branch always closes the activity after reporting, whatever the parsed
            // code was.
            finish();
        }
    }

    /**
     * Sends the file as a single multipart/form-data part named "avatar" and returns the raw reply
     * body, or null when the URL is malformed or any I/O step throws. The finally block deletes
     * the uploaded file and the camera temp photo on every path.
     */
    private String uploadFile(File file, String uploadUrl) {
        // Assertions run only when enabled on the runtime, so callers must still supply a real
        // file and a non-empty URL.
        assert (file != null && !TextUtils.isEmpty(uploadUrl));

        String result = null;

        Log.d(LOG_TAG, "uploadFile to " + uploadUrl + "photo size:" + file.length());

        // A random UUID is used as the boundary, making it unlikely to occur inside the JPEG
        // bytes.
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--";
        String LINE_END = "\r\n";

        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(uploadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            // This boundary must match the delimiter lines written below, or the server cannot
            // split the body into parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data;"
                    + "boundary=" + BOUNDARY);
            if (file != null) {
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                StringBuffer sb = new StringBuffer();

                // Part header order: delimiter line, Content-Disposition with field and file name,
                // Content-Type, then a blank line that separates the headers from the file bytes.
                sb.append(PREFIX).append(BOUNDARY).append(LINE_END);

                sb.append("Content-Disposition: form-data; name=\""
                        + "avatar" + "\"; filename=\""
                        + file.getName() + "\"" + LINE_END);
                sb.append("Content-Type: " + "image/jpeg; charset=utf-8" + LINE_END);
                sb.append(LINE_END);

                os.write(sb.toString().getBytes());
                in = new FileInputStream(file);
                // Copies the file in 1024-byte chunks, writing only len bytes of each read so a
                // short last chunk adds no stale bytes.
                byte[] bytes = new byte[1024];
                int len = 0;
                while ((len = in.read(bytes)) != -1) {
                    os.write(bytes, 0, len);
                }
                in.close();
                // The CRLF ends the file data; the closing delimiter has "--" on both sides of the
                // boundary, as in "--<uuid>--\r\n".
                os.write(LINE_END.getBytes());
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
                os.write(end_data);
                os.flush();

                // Getting the input stream completes the request and waits for the reply, within
                // the read timeout.
                InputStream replyStream = conn.getInputStream();

                StringBuffer reply = new StringBuffer();

                int ch;
                // Each byte becomes one char, so the reply is built byte by byte without charset
                // decoding.
                while ((ch = replyStream.read()) != -1) {

                    reply.append((char) ch);

                }

                result = reply.toString();
                os.close();
                replyStream.close();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
            // Removes the saved JPEG whether the upload succeeded or threw.
            if (file.exists()) {
                file.delete();
            }
            clearTempFile();
        }

        return result;
    }

    private void clearTempFile() {
        File photo = new File(TAKE_PHOTO_TO_TEMP_FILE_PATH);
        if (photo.exists()) {
            photo.delete();
        }
    }

    /**
     * Asks a crop activity for a 1:1 crop scaled to 120 by 120 pixels and returned inline as a
     * bitmap; the result comes back under REQUEST_CODE_ZOOM_PIC.
     */
    private void zoomProfilePhoto(Uri uri) {
        Log.d(LOG_TAG, "zoomProfilePhoto for photo: " + uri);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        intent.putExtra("return-data", true);
        mActivity.startActivityForResult(intent, REQUEST_CODE_ZOOM_PIC);
    }

    private void showPickPhotoDialog(final Context context) {
        // Item order fixes the indexes seen in onClick: 0 takes a photo, 1 picks from the gallery.
        final String[] items = {
                context.getResources().getString(R.string.take_photo),
                context.getResources().getString(R.string.pick_photo)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.select_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Toast error message if no SDCard installed
                File f = new File(MJ2P_TEMP_FOLDER);

                // The folder must exist before the camera can write TAKE_PHOTO_TO_TEMP_FILE_PATH
                // or the JPEG can be saved for upload.
                if (!f.exists()) {
                    f.mkdirs();
                }

                // When CommonTools.isSdCardExist reports no card, only a toast is shown and
                // nothing is launched.
                if (CommonTools.isSdCardExist()) {
                    switch (which) {
                        case 0:
                            Log.d(LOG_TAG, "Take a new photo as Avatar");
                            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // EXTRA_OUTPUT makes the camera save a full-size photo to the temp
                            // path, which the REQUEST_CODE_TAKE_PHOTO case reads back.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                                    TAKE_PHOTO_TO_TEMP_FILE_PATH)));
                            ((Activity) context).startActivityForResult(intent,
                                    REQUEST_CODE_TAKE_PHOTO);
                            break;

                        case 1:
                            Log.d(LOG_TAG, "Pick up Avatar from gallery.");
                            final Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                            intent2.setType(IMAGE_UNSPECIFIED);
                            ((Activity) context).startActivityForResult(intent2,
                                    REQUEST_CODE_SELECT_FROM_ALBUM);
                            break;

                        default:
                            break;
                    }
                } else {
                    CommonTools.showToast(context, context.getString(R.string.pick_error));
                }

            }
        });
        // Dismissing the dialog without a choice closes the activity, since nothing else is on
        // screen.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                finish();
            }
        });

        builder.create().show();
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);

        Log.d(LOG_TAG, "AvatarHelper => onConfigurationChanged()");
    }
    
    /**
     * Created with the thread that builds the activity, so handleUploadResult and finish run there
     * when messages arrive.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPLOAD_DONE) {
                handleUploadResult(true, (String) msg.obj);
            }else if (msg.what == MSG_DELAY_FINISH) {
                finish();
            }
        }
    };
}
