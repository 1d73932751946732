/*
 * Reports bundle update progress, then whether the bundle exists on completion.
 */
package com.selnolia.workflow.reactnative_multibundler;

public interface UpdateProgressListener {
    void updateProgressChange(int progress);

    void complete(boolean bundleExsit);
}
