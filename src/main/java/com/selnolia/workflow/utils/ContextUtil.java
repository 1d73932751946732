package com.selnolia.workflow.utils;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Holds the React context that the native modules and managers read outside a module.
 */
public class ContextUtil {
    private static final ContextUtil INSTANCE = new ContextUtil();
    private ReactApplicationContext reactApplicationContext;

    public static ContextUtil getInstance() {
        return INSTANCE;
    }

    public void initReactApplicationContext(ReactApplicationContext context) {
        reactApplicationContext = context;
    }

    public ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }
}
