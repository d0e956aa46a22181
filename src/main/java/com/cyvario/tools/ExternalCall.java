/*
 * The one link between Unity and the Java side. unityCall sends a command number to the platform
 * operator or starts an activity. callUnity wraps each reply in a JSON envelope for one fixed
 * Unity object and method. MainActivity sets the static instance and operators reply through it,
 * so it must exist before any command runs. A reply's type is the command number, which is how
 * Unity pairs it with its request.
 */
package com.cyvario.tools;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.cyvario.FeedbackPage;
import com.cyvario.platform.Constants;
import com.cyvario.platform.IUnityInteraction;
import com.cyvario.platform.SDKOperatorFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge to Unity: runs the commands Unity sends and hands Unity the replies.
 */
public class ExternalCall implements IUnityInteraction {
    private static final String LOG_TAG = "ExternalCall";

    // The Unity game object and method that receive every reply.
    private static final String UNITY_OBJECT = "PlatformCallback";
    private static final String UNITY_METHOD = "OnJavaCall";

    public static ExternalCall instance = null;

    private final Activity mActivity;

    public ExternalCall(Activity activity) {
        mActivity = activity;
    }

    /**
     * The JSON goes out as a string, so Unity sees message as text holding JSON and must parse it
     * a second time.
     */
    public void callUnity(final int type, JSONObject message) {
        callUnity(type, message.toString());
    }

    /**
     * Unity receives {"type": type, "message": message}.
     */
    @Override
    public void callUnity(final int type, String message) {
        try {
            // JSONObject escapes the message: type 1001 with message {"a":1} reaches Unity as
            // {"type":1001,"message":"{\"a\":1}"}.
            JSONObject reply = new JSONObject();
            reply.put("type", type);
            reply.put("message", message);
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, reply.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unityCall(final int cmd, String value) {
        Log.d(LOG_TAG, "unityCall " + cmd + ": " + value);
        switch (cmd) {
            case Constants.CMD_LOGIN:
                SDKOperatorFactory.getSDKOperator().doSDKLogin(value);
                break;
            case Constants.CMD_LOGOUT:
                SDKOperatorFactory.getSDKOperator().doSDKLogout(value);
                break;
            case Constants.CMD_PAY:
                // The pay mode comes from the build's GameAppInfo, not from Unity.
                SDKOperatorFactory.getSDKOperator().doSDKPay(value,
                        BuildUtils.getGameAppInfo(BuildUtils.getPlatformType()).getPayMode());
                break;
            case Constants.CMD_UPLOAD_AVATAR:
                // The value Unity sent becomes AvatarHelper's upload URL, and the command number
                // travels with it under "cmdid".
                Intent avatar = new Intent(mActivity, AvatarHelper.class);
                avatar.putExtra("UploadUrl", value);
                avatar.putExtra("cmdid", cmd);
                mActivity.startActivity(avatar);
                break;
            case Constants.CMD_FEEDBACK:
                Intent feedback = new Intent(mActivity, FeedbackPage.class);
                // The value is the URL the feedback page loads.
                feedback.putExtra(FeedbackPage.EXTRA_URL, value);
                mActivity.startActivity(feedback);
                break;
            default:
                Log.e(LOG_TAG, "Unknown command from Unity: " + cmd);
                break;
        }
    }

    @Override
    public void unityCall(final int cmd, final int level, String value) {
        // level is ignored; this overload behaves exactly like the two-argument one.
        unityCall(cmd, value);
    }
}
