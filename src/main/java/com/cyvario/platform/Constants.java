/*
 * Values shared by Unity and the Java side: the platform type and the command numbers. The
 * platform type's string is what sign-in and pay replies report as their platform.
 */
package com.cyvario.platform;

public class Constants {

    public enum PlatformType {
        PLATFORM_TENCENT("tencent");

        private final String mPlatform;

        PlatformType(String platform) {
            mPlatform = platform;
        }

        public String getPlatform() {
            return mPlatform;
        }
    }

    // Commands Unity sends through IUnityInteraction.unityCall; each reply comes back on the same number.
    public static final int CMD_LOGIN = 1001;
    public static final int CMD_LOGOUT = 1002;
    public static final int CMD_UPLOAD_AVATAR = 1003;
    public static final int CMD_FEEDBACK = 1004;
    public static final int CMD_PAY = 1005;
}
