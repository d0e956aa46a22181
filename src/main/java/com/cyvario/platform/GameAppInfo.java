/*
 * Immutable holder, filled once per platform in BuildUtils. ExternalCall passes its pay mode to
 * doSDKPay, and the operator hands its app id to the platform SDK when sdkInit runs.
 */
package com.cyvario.platform;

/**
 * What a platform's build needs: the app id the platform gave it, the operator class that
 * SDKOperatorFactory builds by reflection, and how it pays.
 */
public class GameAppInfo {

    public enum PayMode {
        PAY_BY_SDK
    }

    private final String mAppId;
    private final String mOperatorClassName;
    private final PayMode mPayMode;

    public GameAppInfo(String appId, String operatorClassName, PayMode payMode) {
        mAppId = appId;
        mOperatorClassName = operatorClassName;
        mPayMode = payMode;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getOperatorClassName() {
        return mOperatorClassName;
    }

    public PayMode getPayMode() {
        return mPayMode;
    }
}
