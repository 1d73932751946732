/*
 * Starts React Native with the JS component registered as "workflow".
 */
package com.selnolia.workflow;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "workflow";
    }
}
