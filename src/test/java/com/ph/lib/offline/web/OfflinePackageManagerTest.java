package com.ph.lib.offline.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OfflinePackageManagerTest {

    @Test
    public void downloadsUnzipsAndReportsEachPackage() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("web/index.html"));
            out.write("<html>ok</html>".getBytes("UTF-8"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serve(server, "/good.zip", zip.toByteArray());
        serve(server, "/broken.zip", "not a zip".getBytes("UTF-8"));
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        OfflinePackageManager.getInstance().init(RuntimeEnvironment.getApplication(),
                (type, pkgId, status, message) -> events.add(type + " " + pkgId + " " + status + " " + message));
        try {
            OfflinePackageManager.getInstance().update("[{\"packageId\":\"good\",\"version\":\"1\",\"downloadUrl\":\"" + base + "/good.zip\"},"
                    + "{\"packageId\":\"missing\",\"version\":\"1\",\"downloadUrl\":\"" + base + "/missing.zip\"},"
                    + "{\"packageId\":\"broken\",\"version\":\"1\",\"downloadUrl\":\"" + base + "/broken.zip\"}]");
            List<String> got = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                got.add(events.poll(10, TimeUnit.SECONDS));
            }
            assertEquals(List.of(
                    "pkg_result good success " + OfflinePackageTracker.MSG_DOWNLOAD_UNZIP_SUCCESS,
                    "pkg_result missing fail " + OfflinePackageTracker.MSG_DOWNLOAD_FAIL,
                    "pkg_result broken fail " + OfflinePackageTracker.MSG_DOWNLOAD_UNZIP_FAIL), got);
            assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "offlineWeb/good/web/index.html").isFile());
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
