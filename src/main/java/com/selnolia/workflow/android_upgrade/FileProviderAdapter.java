/*
 * Extends the AndroidX FileProvider without adding anything, so all URI-granting behavior comes
 * from the base class.
 */
package com.selnolia.workflow.android_upgrade;

import androidx.core.content.FileProvider;

public class FileProviderAdapter extends FileProvider {
}
