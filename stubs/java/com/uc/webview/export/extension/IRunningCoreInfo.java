/*
 * Stand-in for the UC U4 web core, which no registry serves: what the initializer reports about
 * the core it tried to start.
 */
package com.uc.webview.export.extension;

public interface IRunningCoreInfo {
    /**
     * Why the core did not start, or null when it did.
     */
    Object failedInfo();
}
