/*
 * The account and the paid flag are static, so every instance shares them and they outlast a test
 * until reset() is called.
 */
package com.platform.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's sign-in and pay SDK, with only the calls the operator makes.
 * Sign-in fails unless a test's own call has registered an account; pay answers unpaid unless a
 * test's own call sets it paid. Results are JSON with "ret" 0 for success.
 */
public class PlatformSdk {

    public interface Callback {
        void onResult(String result);
    }

    private static JSONObject sAccount = null;
    private static boolean sPaid = false;

    private final String mAppId;

    public PlatformSdk(Context context, String appId) {
        mAppId = appId;
    }

    /** For tests: the account the next sign-in finds, its token valid for expiresIn seconds. */
    public static void registerAccount(String userId, String userName, String token, long expiresIn)
            throws JSONException {
        sAccount = new JSONObject().put("user_id", userId).put("user_name", userName)
                .put("token", token).put("expires_in", expiresIn);
    }

    /** For tests: whether the next payment goes through. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** For tests: no account, unpaid. */
    public static void reset() {
        sAccount = null;
        sPaid = false;
    }

    public void login(Callback callback) {
        try {
            if (sAccount == null) {
                callback.onResult(new JSONObject().put("ret", -1)
                        .put("msg", "no account for app " + mAppId).toString());
            } else {
                callback.onResult(new JSONObject(sAccount.toString()).put("ret", 0).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void logout() {
    }

    public void pay(String orderId, String price, String description, Callback callback) {
        try {
            callback.onResult(new JSONObject().put("ret", sPaid ? 0 : -1)
                    .put("order_id", orderId).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void release() {
    }
}
