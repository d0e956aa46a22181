/*
 * Fixes at compile time which platform this build targets and that platform's settings. Changing
 * PLATFORM switches both the operator class SDKOperatorFactory builds and the app id that operator
 * gets. A new PlatformType needs its own case in getGameAppInfo, or callers get null.
 */
package com.cyvario.tools;

import com.cyvario.platform.Constants;
import com.cyvario.platform.GameAppInfo;
import com.cyvario.platform.TencentSDKOperator;

/**
 * What this build is made for: its platform, the app's name and each platform's app info.
 */
public class BuildUtils {

    private static final Constants.PlatformType PLATFORM = Constants.PlatformType.PLATFORM_TENCENT;
    private static final String APP_NAME = "Cards";

    /**
     * The operator class is kept as its full name, which is the form a reflective lookup takes.
     */
    private static final GameAppInfo TENCENT_APP_INFO = new GameAppInfo("1000001",
            TencentSDKOperator.class.getName(), GameAppInfo.PayMode.PAY_BY_SDK);

    public static Constants.PlatformType getPlatformType() {
        return PLATFORM;
    }

    public static String getAppName() {
        return APP_NAME;
    }

    /**
     * Returns null for a platform this build has no app info for.
     */
    public static GameAppInfo getGameAppInfo(Constants.PlatformType platformType) {
        switch (platformType) {
            case PLATFORM_TENCENT:
                return TENCENT_APP_INFO;
            default:
                return null;
        }
    }
}
