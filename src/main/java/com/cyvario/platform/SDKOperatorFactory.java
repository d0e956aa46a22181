/*
 * Creates platform operators by reflection and keeps the main one in a static field.
 * makeMainSDKOperator must run before getSDKOperator, which otherwise returns null.
 */
package com.cyvario.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cyvario.tools.BuildUtils;

import java.lang.reflect.Constructor;

public class SDKOperatorFactory {
    private static final String LOG_TAG = "SDKOperator";

    private static OpenSDKOperator mMainSDKOperator = null;

    /**
     *  make the main platform operator for the current build
     * @param context
     */
    public static void makeMainSDKOperator(Context context) {
        // Tries the build's platform first, then the Tencent operator; if both fail, the main
        // operator stays null.
        Constants.PlatformType platform = BuildUtils.getPlatformType();
        Log.d(LOG_TAG, "makeMainSDKOperator for " + platform);
        mMainSDKOperator = makeSDKOperator(context, platform);

        // fall back to the Tencent operator if main is not success
        if(mMainSDKOperator == null){
            mMainSDKOperator = makeSDKOperator(context, Constants.PlatformType.PLATFORM_TENCENT);
        }
    }

    /**
     * Loads the class named in the platform's GameAppInfo, which must have a constructor taking a
     * Context. The context is cast to Activity for sdkInit, so callers must pass an Activity. Any
     * failure returns null.
     */
    public static OpenSDKOperator makeSDKOperator(Context context, Constants.PlatformType platformType) {
        OpenSDKOperator operator = null;

        GameAppInfo appInfo = BuildUtils.getGameAppInfo(platformType);
        if (appInfo != null) {
            try {
                Class<?> operatorCls = Class.forName(appInfo.getOperatorClassName());
                Constructor<?> constructor = operatorCls.getDeclaredConstructor(Context.class);
                operator = (OpenSDKOperator) constructor.newInstance(context);
            } catch (ClassNotFoundException e) {
                //  Not need to deal with this exception, just report it.
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Can not get platform operator, have you implemented it?");
                e.printStackTrace();
            }
        } else {
            Log.e(LOG_TAG, "Not app info for this platform.");
        }

        // App info is set before sdkInit so the subclass can use it during init.
        if (operator != null) {
            operator.setAppInfo(appInfo);
            operator.sdkInit((Activity)context);  //初始化SDK
        }

        return operator;
    }

    public static OpenSDKOperator getSDKOperator() {
        assert (mMainSDKOperator != null);
        return mMainSDKOperator;
    }
}
