/*
 * Carries out Unity's sign-in, sign-out and pay commands against the platform SDK object made in
 * sdkInit. sdkInit must run before any other call, because every method uses mSdk. The SDK answers
 * in callbacks with JSON whose "ret" is 0 on success. Sign-in results replace the shared
 * mUserInfo, and each sign-in ends in one reply on CMD_LOGIN. A failed pay replies on CMD_PAY
 * here, and a paid bill is handed to doPaymentCheck; sign-out sends no reply.
 */
package com.cyvario.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyvario.tools.ExternalCall;
import com.platform.sdk.PlatformSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in and pay through the Tencent platform's SDK.
 */
public class TencentSDKOperator extends OpenSDKOperator {

    /**
     * Null until sdkInit runs.
     */
    private PlatformSdk mSdk = null;

    public TencentSDKOperator(Context context) {
        super(context);
    }

    @Override
    public void sdkInit(Activity activity) {
        mSdk = new PlatformSdk(activity, mAppInfo.getAppId());
    }

    @Override
    public void sdkDestroy() {
        mSdk.release();
    }

    @Override
    public void doSDKLogin(final String strLoginInfo) {
        // A user still holding a valid token is answered without signing in again.
        if (!TextUtils.isEmpty(mUserInfo.userId) && mUserInfo.isTokenValide()) {
            Log.d(LOG_TAG, "Already logged in, " + mUserInfo);
            notifyUnityLoginResult(true);
            return;
        }
        // The result goes through onLoginFinished, which replies to Unity on every path.
        mSdk.login(new PlatformSdk.Callback() {
            @Override
            public void onResult(String result) {
                onLoginFinished(result);
            }
        });
    }

    @Override
    public void doSDKLogout(final String strLogoutInfo) {
        mSdk.logout();
        // A fresh UserInfo has no user id, so the next sign-in skips the token shortcut and asks
        // the SDK again.
        mUserInfo = new UserInfo();
    }

    @Override
    public void doSDKPay(final String payInfo, GameAppInfo.PayMode appMode) {
        Log.d(LOG_TAG, "doSDKPay, mode: " + appMode);
        // Final because the pay callback reads it after the SDK answers.
        final PayInfo bill = new PayInfo();
        parsePayInfo(bill, payInfo);
        mSdk.pay(bill.getOrderId(), bill.getPrice(), bill.getDescription(), new PlatformSdk.Callback() {
            @Override
            public void onResult(String result) {
                try {
                    // A ret other than 0, or a result that is not JSON with an int "ret", falls
                    // through to the failure reply below.
                    if (new JSONObject(result).getInt("ret") == 0) {
                        // Unity is not answered yet: doPaymentCheck takes over, and the return
                        // skips the failure reply.
                        doPaymentCheck(bill);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ExternalCall.instance.callUnity(Constants.CMD_PAY, createPayCbDataToUnity(false, bill));
            }
        });
    }

    /**
     * data is the SDK's sign-in result: "ret" 0 with user_id, user_name, token and expires_in
     * (seconds), or another "ret" when sign-in failed.
     */
    @Override
    public void onLoginFinished(final String data) {
        boolean succeed = false;
        try {
            JSONObject result = new JSONObject(data);
            if (result.getInt("ret") == 0) {
                UserInfo userInfo = new UserInfo();
                userInfo.userId = result.getString("user_id");
                userInfo.userName = result.getString("user_name");
                userInfo.token = result.getString("token");
                // Stores an absolute time in epoch milliseconds as text: expires_in 3600 read at
                // time T gives T + 3,600,000.
                userInfo.expire_at = String.valueOf(System.currentTimeMillis()
                        + result.getLong("expires_in") * 1000L);
                // Replaced only after every field has parsed, so a missing key leaves the previous
                // user in place.
                mUserInfo = userInfo;
                succeed = true;
            } else {
                Log.e(LOG_TAG, "Login failed: " + data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on success, on a non-zero ret and on bad JSON alike, so each SDK result yields
        // exactly one reply.
        notifyUnityLoginResult(succeed);
    }

    private void notifyUnityLoginResult(boolean succeed) {
        // The user fields come from mUserInfo, so a failure reply carries whatever the current
        // user holds.
        ExternalCall.instance.callUnity(Constants.CMD_LOGIN, createLoginCbDataToUnity(succeed,
                mUserInfo.userId, mUserInfo.userName, mUserInfo.token,
                Constants.PlatformType.PLATFORM_TENCENT));
    }
}
