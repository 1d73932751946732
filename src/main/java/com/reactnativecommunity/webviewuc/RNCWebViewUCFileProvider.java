/*
 * Empty subclass of the AndroidX FileProvider that adds no behaviour of its own.
 */
package com.reactnativecommunity.webviewuc;

import androidx.core.content.FileProvider;

public class RNCWebViewUCFileProvider extends FileProvider {
}
