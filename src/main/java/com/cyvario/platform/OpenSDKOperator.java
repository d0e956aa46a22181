/*
 * Base class for platform login and payment operators: subclasses implement SDK init, login,
 * logout and pay, while this class supplies shared helpers. Payment requests arrive as JSON text
 * that parsePayInfo copies into a PayInfo; doPaymentCheck then polls that bill's confirm URI on a
 * background thread and reports the outcome to Unity through notifyUnityPayResult. The
 * create...CbDataToUnity helpers build the same status-plus-data JSON shape for login and pay
 * callbacks. mContext, set by the constructor, supplies string resources for messages, and
 * mAppInfo is set through setAppInfo.
 */
package com.cyvario.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cyvario.tools.BuildUtils;
import com.cyvario.tools.ExternalCall;
import com.cyvario.tools.ShareTools;
import com.valdador.teenpattipro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OpenSDKOperator {

    protected static final String LOG_TAG = "OpenSDKOperator";

    // context of this instance
    protected Context mContext = null;

    // game app info
    protected GameAppInfo mAppInfo = null;
    /**
     * Holds the signed-in platform user; its fields start as empty strings rather than null.
     */
    protected UserInfo mUserInfo = new UserInfo();

    /**
     * Plain holder of the platform user's id, name, token and expiry; the fields are public and
     * are written directly.
     */
    public class UserInfo {
        public String userId = "";
        public String userName = "";
        public String token = "";
        public String expire_at = "";

        /**
         * An empty expiry counts as valid. Otherwise expire_at is read as epoch milliseconds, so a
         * value 1000 ms after now is valid and one already passed is not; non-numeric text throws
         * NumberFormatException from Long.parseLong.
         */
        public boolean isTokenValide() {
            if (TextUtils.isEmpty(expire_at)) {
                return true;
            } else {
                long expireDate = Long.parseLong(expire_at);
                return (System.currentTimeMillis() <= expireDate);
            }
        }

        @Override
        public String toString() {
            // Null fields print as NULL, and expire_at is left out of the text.
            return "userInfo => id: " + (userId == null? "NULL" : userId)
                    + ", name:" + (userName == null? "NULL" : userName)
                    + ", token:" + (token == null? "NULL" : token);
        }
    }

    /**
     * The context is used for getString calls in notifyUnityPayResult and
     * createLoginCbDataToUnity, so those need it to be non-null.
     */
    public OpenSDKOperator(Context context){
        mContext = context;
    }

    public abstract void sdkInit(Activity activity);

    public abstract void sdkDestroy();

    public abstract void doSDKLogin(final String strLoginInfo);

    public abstract void doSDKLogout(final String strLogoutInfo);

    public abstract void doSDKPay(final String payInfo, GameAppInfo.PayMode appMode);

    public abstract void onLoginFinished(final String data);

    /**
     * The default only logs; a subclass overrides it to list products.
     */
    public void getProducts(String data){
        Log.d(LOG_TAG, "getProducts() => Please implement this method in subclass");
    }

    /**
     * Starts a new thread on each call and returns at once; the result reaches Unity only through
     * notifyUnityPayResult. If the bill has no confirm URI, the thread just shuts the client down
     * and nothing is reported.
     */
    public void doPaymentCheck(final PayInfo bill) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long ticker = System.currentTimeMillis();
                int queryTimes = 0;

                // One client serves every query of this check and is shut down when the loop ends.
                HttpClient httpClient = new DefaultHttpClient();
                if(!TextUtils.isEmpty(bill.getConfirmUri())) {
                    // The request is built once and sent again on each query, so every query
                    // carries the same parameters.
                    HttpGet getReq = new HttpGet(
                            bill.getConfirmUri()
                                    + "?" + "user_id" + "=" + bill.getAppUserId()
                                    + "&" + "order_id"  + "=" + bill.getOrderId()
                                    + "&" + "product_id"  + "=" + bill.getProductId()
                                    + "&" + "price"  + "=" + bill.getPrice()
                    );
                    Log.d(LOG_TAG, "doPaymentCheck: " + getReq.getURI().toString());
                    while(true) {
                        try {
                            // Every query but the first waits for its tick, whether the one before
                            // was pending, empty, not 200 or failed. After 20 queries without
                            // success the check ends as failed, so there are at most 19 waits of
                            // up to 3 s each.
                            if (queryTimes >= 20) {
                                Log.d(LOG_TAG, "Payment checking over-time, predicate it failed.");
                                notifyUnityPayResult(false, bill);
                                break;
                            } else if (queryTimes > 0) { // wait until next query tick
                                long curTime = System.currentTimeMillis();
                                // Waits until the next 3 s tick measured from the
                                // previous query. If 1200 ms have passed, it sleeps
                                // 1800 ms. ticker then moves to the next query, so its
                                // request time counts toward the next gap.
                                long sleepTime = 3000L
                                        - ((curTime - ticker) % 3000L);
                                ticker = curTime + sleepTime;
                                Thread.sleep(sleepTime);
                            }
                            // Counted before the request is sent, so failed and non-200 queries
                            // also use up one of the 20.
                            queryTimes++;
                            Log.d(LOG_TAG, "Start to check payment");
                            HttpResponse httpResponse = httpClient.execute(getReq);
                            // Only a 200 reply has its body read; any other status falls through
                            // to another wait.
                            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                                Log.d(LOG_TAG, "Successfully request server.");
                                BufferedReader reader = new BufferedReader(
                                        new InputStreamReader(httpResponse.getEntity().getContent()));
                                StringBuffer sb = new StringBuffer();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                reader.close();

                                // An empty body is treated like a pending reply and goes round the
                                // loop again.
                                if (TextUtils.isEmpty(sb)) {
                                    Log.e(LOG_TAG, "Server response is empty");
                                    continue;
                                } else {
                                    Log.d(LOG_TAG, "Get Response:" + sb.toString());
                                    // Only the exact body "success" counts as paid. Any other
                                    // non-empty reply counts as pending and is queried again.
                                    boolean isPaySuccessed = "success".equals(sb.toString());
                                    // Notify Unity result
                                    if (isPaySuccessed) {
                                        Log.d(LOG_TAG, "Pay successed, Notify Unity Game to update user info");
                                        notifyUnityPayResult(true, bill);
                                        break;
                                    }
                                }
                            } else {
                                // Reads off the reply so the client can send the next query.
                                EntityUtils.consume(httpResponse.getEntity());
                            }
                        } catch (ClientProtocolException e) {
                            // Every caught exception is only logged and the loop continues, so the
                            // next query is tried on the next tick until the count runs out.
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } // end while true
                }
                // Reached after the loop ends by success or by the 20-query limit, and also when
                // no confirm URI was given.
                httpClient.getConnectionManager().shutdown();
            }
        }).start();
    }

    /**
     * Sends a status of 1 or 0 plus the bill fields, the platform and a hint message to Unity
     * under CMD_PAY. Errors while filling the JSON are caught, so Unity still receives whatever
     * was put before the failure.
     */
    public void notifyUnityPayResult(boolean succeed, PayInfo payInfo) throws JSONException {
        Log.d(LOG_TAG, "notifyUnityPayResult");
        JSONObject checkResult = new JSONObject();
        try {
            checkResult.put("status", succeed ? 1 : 0);
            JSONObject data = new JSONObject();
            assert payInfo != null;
            data.put("product_id",payInfo.getProductId());
            data.put("product_name",payInfo.getProductName());
            data.put("product_icon", payInfo.getProductIcon());
            data.put("app_user_id", payInfo.getAppUserId());
            data.put("app_user_name", payInfo.getAppUserName());
            data.put("pf_user_id", payInfo.getPlatformUserId());
            data.put("pf_user_name", payInfo.getPlatformUserName());
            // The platform comes from the build, not from the bill.
            data.put("platform", BuildUtils.getPlatformType().getPlatform());
            data.put("price", payInfo.getPrice());
            data.put("order_id", payInfo.getOrderId());
            // The same hint text is sent for both success and failure.
            data.put("msg", mContext.getString(R.string.sms_pay_hint));
            checkResult.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ExternalCall.instance.callUnity(Constants.CMD_PAY, checkResult);
    }

    /**
     * The default is a no-op that logs; callback and callbackMsg are left untouched, so no message
     * is posted to the Handler.
     */
    public void doSDKShareToFriend(ShareTools.AppShareInfo shareInfo, Handler callback, int callbackMsg){
        Log.d(LOG_TAG, "doSDKShareToFrient() => Please implement this method in subclass,or nothing will happend here");
    }


    public void doSDKInviteFriend(ShareTools.AppShareInfo shareInfo, Handler callback, int callbackMsg){
        Log.d(LOG_TAG, "doSDKInviteFriend() => Please implement this method in subclass,or nothing will happend here");
    }

    /**
     * Null is accepted and stored after logging.
     */
    public void setAppInfo(GameAppInfo info){
        if(info == null){
            Log.e(LOG_TAG, "GameAppInfo is null, this may cause app crash!!!");
        }
        mAppInfo = info;
    }

    /**
     * Fills the given PayInfo from JSON text. Each listed key is required: getString throws
     * JSONException for a missing key, which is caught here, so fields before it stay set and
     * later ones, including extra_data, are not.
     */
    public void parsePayInfo(PayInfo payInfo, String data) {
        try {
            Log.d(LOG_TAG, "parsePayInfo:" +  data);
            JSONObject jsonData = new JSONObject(data);
            // The app name is taken from the build, not from data.
            payInfo.setAppName( BuildUtils.getAppName());
            payInfo.setProductId(jsonData.getString("product_id"));
            payInfo.setProductName(jsonData.getString("product_name"));
            payInfo.setProductIcon(jsonData.getString("product_icon"));
            payInfo.setAppUserId(jsonData.getString("app_user_id"));
            payInfo.setAppUserName(jsonData.getString("app_user_name"));
            payInfo.setPlatformUserId(jsonData.getString("pf_user_id"));
            payInfo.setPlatformUserName(jsonData.getString("pf_user_name"));
            payInfo.setNotifyUri(jsonData.getString("notify_uri"));
            payInfo.setConfirmUri(jsonData.getString("confirm_uri"));
            payInfo.setPrice(jsonData.getString("price"));
            payInfo.setOrderId(jsonData.getString("order_id"));
            payInfo.setDescription(jsonData.getString("description"));

            // extra_data is optional; when present, its value is read as text and parsed again as
            // a JSON object. Each entry is stored with a string value, so an entry a with the
            // number 1 becomes a="1".
            if (jsonData.has("extra_data") && !jsonData.isNull("extra_data")) {
                Log.d(LOG_TAG, "Get extra data from payInfo:");
                JSONObject extra = new JSONObject(jsonData.getString("extra_data"));
                Log.d(LOG_TAG, "extra json:" + extra.toString());
                HashMap<String, String> hashData = new HashMap<String, String>();
                Iterator<String> iter = extra.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = extra.getString(key);
                    hashData.put(key, value);
                }
                Log.d(LOG_TAG, "extra data:" + hashData.toString());
                payInfo.setExtraData(hashData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, data carries the token, user_id, user_name and platform name; on failure, it
     * carries only an error message from resources. The status is 1 or 0.
     */
    public JSONObject createLoginCbDataToUnity(boolean succeed,
                                                    String userId,
                                                    String username,
                                                    String token,
                                                    Constants.PlatformType platform) {
        JSONObject backData = new JSONObject();
        try {
            backData.put("status", succeed ? 1 : 0);
            JSONObject data = new JSONObject();
            if (succeed) {
                data.put("token", token);
                data.put("user_id", userId);
                data.put("user_name", username);
                data.put("platform", platform.getPlatform());
            } else {
                data.put("error", mContext.getString(R.string.login_failed));
            }
            backData.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return backData;
    }

    /**
     * Has the same shape as the pay result sent by notifyUnityPayResult but without the hint
     * message; on failure, data is an empty object.
     */
    public JSONObject createPayCbDataToUnity(boolean succeed,PayInfo payInfo) {
        JSONObject callbackData = new JSONObject();
        try {
            callbackData.put("status", succeed ? 1 : 0);
            JSONObject data = new JSONObject();
            if (succeed) {
                assert payInfo != null;
                data.put("product_id", payInfo.getProductId());
                data.put("product_name", payInfo.getProductName());
                data.put("product_icon", payInfo.getProductIcon());
                data.put("app_user_id", payInfo.getAppUserId());
                data.put("app_user_name", payInfo.getAppUserName());
                data.put("pf_user_id", payInfo.getPlatformUserId());
                data.put("pf_user_name", payInfo.getPlatformUserName());
                data.put("platform", BuildUtils.getPlatformType().getPlatform());
                data.put("price", payInfo.getPrice());
                data.put("order_id", payInfo.getOrderId());
            }
            callbackData.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return callbackData;
    }
}
