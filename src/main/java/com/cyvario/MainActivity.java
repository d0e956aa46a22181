/*
 * Startup runs in a fixed order. It first sets the static ExternalCall.instance, which carries
 * Unity's commands and every reply. It then sends the launch report and builds the operator for
 * the build's platform. onDestroy releases that operator's SDK, so the operator must have been
 * made in onCreate.
 */
package com.cyvario;

import android.app.Activity;
import android.os.Bundle;

import com.cyvario.business.CyvarioAnalyzer;
import com.cyvario.platform.SDKOperatorFactory;
import com.cyvario.tools.ExternalCall;

/**
 * The launcher: makes the bridge Unity calls, sends the launch report and makes the build's
 * platform operator.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExternalCall.instance = new ExternalCall(this);
        CyvarioAnalyzer.init(this);
        SDKOperatorFactory.makeMainSDKOperator(this);
    }

    @Override
    protected void onDestroy() {
        SDKOperatorFactory.getSDKOperator().sdkDestroy();
        super.onDestroy();
    }
}
