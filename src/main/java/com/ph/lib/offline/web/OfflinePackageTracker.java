/*
 * Callback contract for reporting offline package results, with an event type and fixed Chinese
 * messages for download and unzip outcomes.
 */
package com.ph.lib.offline.web;

public interface OfflinePackageTracker {

    String TYPE_PKG_RESULT = "pkg_result";
    String MSG_DOWNLOAD_FAIL = "下载失败";
    String MSG_DOWNLOAD_UNZIP_FAIL = "下载成功-解压缩失败";
    String MSG_DOWNLOAD_UNZIP_SUCCESS = "下载成功-解压缩成功";
    void onEvent(String type, String pkgId, String status, String message);


}
