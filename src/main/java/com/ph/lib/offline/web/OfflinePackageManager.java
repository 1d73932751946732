/*
 * Fetches and unpacks web packages on a background thread and reports each result to a tracker.
 * init supplies the root folder and the tracker that the worker thread reads later. update parses
 * the list and hands each entry to loadPackage in order. loadPackage downloads into a zip file
 * under the root, unzips it into a staging folder that then takes the package folder's place, and
 * deletes the zip.
 */
package com.ph.lib.offline.web;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the offline web packages that JS lists and unzips each into
 * files/offlineWeb/&lt;packageId&gt;. The list is a JSON array of {"packageId", "version",
 * "downloadUrl"}; every package is reported once through the tracker.
 */
public class OfflinePackageManager {
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAIL = "fail";

    private static final OfflinePackageManager INSTANCE = new OfflinePackageManager();
    /**
     * A single thread runs the queued updates one after another, so two update calls never unpack
     * at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private File rootDir;
    private OfflinePackageTracker tracker;

    public static OfflinePackageManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, OfflinePackageTracker tracker) {
        this.rootDir = new File(context.getFilesDir(), "offlineWeb");
        this.tracker = tracker;
    }

    public void update(final String json) {
        executor.execute(() -> {
            try {
                JSONArray packages = new JSONArray(json);
                for (int i = 0; i < packages.length(); i++) {
                    JSONObject pkg = packages.getJSONObject(i);
                    // A missing version becomes an empty string, giving a zip name such as
                    // "home_.zip"; a missing packageId or downloadUrl throws.
                    loadPackage(pkg.getString("packageId"), pkg.optString("version"), pkg.getString("downloadUrl"));
                }
            } catch (Exception e) {
                // A parse error or a missing key reports one failure with an empty package id, and
                // the packages after it in the list are not loaded.
                report("", STATUS_FAIL, OfflinePackageTracker.MSG_DOWNLOAD_FAIL);
            }
        });
    }

    private void loadPackage(String packageId, String version, String downloadUrl) {
        File zip = new File(rootDir, packageId + "_" + version + ".zip");
        try {
            download(downloadUrl, zip);
        } catch (Exception e) {
            // A partial download is removed so no stale zip stays in the root folder.
            zip.delete();
            report(packageId, STATUS_FAIL, OfflinePackageTracker.MSG_DOWNLOAD_FAIL);
            return;
        }
        try {
            unzip(zip, new File(rootDir, packageId));
            report(packageId, STATUS_SUCCESS, OfflinePackageTracker.MSG_DOWNLOAD_UNZIP_SUCCESS);
        } catch (Exception e) {
            report(packageId, STATUS_FAIL, OfflinePackageTracker.MSG_DOWNLOAD_UNZIP_FAIL);
        } finally {
            // The zip only carries the download; the unpacked folder is what stays.
            zip.delete();
        }
    }

    private void download(String downloadUrl, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        try {
            // Any status other than 200 counts as a failed download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // Creates the root folder on the first download.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void unzip(File zip, File targetDir) throws IOException {
        // Entries go into a sibling staging folder first, so a read error or an empty zip leaves
        // the current package folder in place.
        File tempDir = new File(targetDir.getPath() + ".tmp");
        // Clears a staging folder left behind by an earlier run.
        delete(tempDir);
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(tempDir, entry.getName());
                entries++;
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
            }
        } catch (IOException e) {
            delete(tempDir);
            throw e;
        }
        // Zero entries is reported as a failure rather than replacing the current package with an
        // empty folder.
        if (entries == 0) {
            throw new IOException("Empty or broken zip");
        }
        // The old folder is deleted just before the rename so the staging folder can take its
        // name.
        delete(targetDir);
        if (!tempDir.renameTo(targetDir)) {
            throw new IOException("Cannot move " + tempDir);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and a missing path does nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private void report(String packageId, String status, String message) {
        // Before init no tracker is set, and results are dropped.
        if (tracker != null) {
            tracker.onEvent(OfflinePackageTracker.TYPE_PKG_RESULT, packageId, status, message);
        }
    }
}
