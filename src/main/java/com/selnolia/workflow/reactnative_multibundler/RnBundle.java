/*
 * Holds the script type, URL and local path for one React Native bundle.
 */
package com.selnolia.workflow.reactnative_multibundler;

import com.facebook.react.AsyncReactActivity;

public class RnBundle {
    public AsyncReactActivity.ScriptType scriptType;
    public String scriptUrl;
    public String scriptPath;
}
