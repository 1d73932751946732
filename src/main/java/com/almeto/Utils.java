package com.almeto;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class Utils {

  /**
   * A file URI or plain path gives its path; a content URI is copied into the cache, and the
   * copy is kept in MediaCache until its compression completes.
   */
  public static String getRealPath(String uri, Context context) throws IOException {
    Uri parsed = Uri.parse(uri);
    if (!ContentResolver.SCHEME_CONTENT.equals(parsed.getScheme())) {
      return ContentResolver.SCHEME_FILE.equals(parsed.getScheme()) ? parsed.getPath() : uri;
    }
    File copy = new File(context.getCacheDir(), UUID.randomUUID() + ".img");
    try (InputStream in = context.getContentResolver().openInputStream(parsed);
         OutputStream out = new FileOutputStream(copy)) {
      if (in == null) {
        throw new IOException("Cannot open " + uri);
      }
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    }
    MediaCache.addImagePath(copy.getAbsolutePath());
    return copy.getAbsolutePath();
  }
}
