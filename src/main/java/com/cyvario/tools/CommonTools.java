/*
 * Static helpers with no shared state. They read device and build facts (Android ID, model, the
 * manifest's channel meta-data, version name) and offer small UI shortcuts. doProgressTask ties an
 * AsyncTask to a cancellable progress dialog. The package lookups return an empty string rather
 * than throwing when the package cannot be found.
 */
package com.cyvario.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

public class CommonTools {
    private static final String LOG_TAG = "CommonTools";

    // The manifest's meta-data that names the channel the build is made for.
    private static final String CHANNEL_META_DATA = "CHANNEL";

    /**
     * The steps of a task run behind a progress dialog. onProcessInBackground runs off the main
     * thread; the others run on it.
     */
    public interface IProgressMonitor<T> {
        void onProcessStart();

        T onProcessInBackground();

        void onProcessFinish(T result);

        void onCancelled();
    }

    /**
     * StartTest sets this same secure setting and expects it in the launch report as deviceuid.
     */
    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getChannelId(Context context) {
        try {
            // GET_META_DATA is needed for metaData to be filled; the result is the string stored
            // under the CHANNEL key.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(CHANNEL_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Can not read the channel", e);
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Can not read the version", e);
            return "";
        }
    }

    /**
     * Runs the monitor's steps behind a CustomProgressDialog showing message. Cancelling the
     * dialog cancels the task; the dialog closes when the task ends.
     */
    public static <T> void doProgressTask(Activity activity, int iTheme, String title, String message,
                                          final IProgressMonitor<T> monitor) {
        // Built before the task so the task's callbacks and the cancel listener share the same
        // dialog.
        final CustomProgressDialog dialog = new CustomProgressDialog(activity, iTheme);
        dialog.setTitle(title);
        dialog.setMessage(message);

        final AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {
            @Override
            protected void onPreExecute() {
                // Runs on the main thread before any background work, so the dialog is visible
                // before the monitor's start step.
                dialog.show();
                monitor.onProcessStart();
            }

            @Override
            protected T doInBackground(Void... params) {
                // Runs on a worker thread, so the monitor must not touch views here; its return
                // value becomes onProcessFinish's argument.
                return monitor.onProcessInBackground();
            }

            @Override
            protected void onPostExecute(T result) {
                // AsyncTask runs onPostExecute only for a task that was not cancelled, and
                // onCancelled otherwise. The dialog is therefore dismissed once either way, and
                // the monitor gets exactly one of onProcessFinish or onCancelled.
                dialog.dismiss();
                monitor.onProcessFinish(result);
            }

            @Override
            protected void onCancelled() {
                dialog.dismiss();
                monitor.onCancelled();
            }
        };
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // true also interrupts the worker thread; onProcessInBackground may still run to
                // its end, but its result is dropped.
                task.cancel(true);
            }
        });
        // AsyncTask requires execute to be called on the main thread.
        task.execute();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isSdCardExist() {
        // True only for storage mounted read-write; MEDIA_MOUNTED_READ_ONLY counts as absent.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
