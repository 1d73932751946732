/*
 * Scales a decoded image down to fit a size box and writes it as JPEG or PNG into a new randomly
 * named file in the app cache, returning that file's URI string. The two public entry points
 * differ only in the box they hand to compress: a fixed 1280 by 1280, or the options' maxWidth and
 * maxHeight. Format and quality come from the options in both cases.
 */
package com.almeto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class ImageCompressor {
  private static final int AUTO_MAX_SIZE = 1280;

  /**
   * Keeps the longer side within 1280 px, whatever the size limits, at the asked quality.
   */
  public static String autoCompressImage(String path, ImageCompressorOptions options, Context context) throws IOException {
    return compress(path, AUTO_MAX_SIZE, AUTO_MAX_SIZE, options, context);
  }

  /**
   * Fits the image within maxWidth x maxHeight at the asked quality.
   */
  public static String manualCompressImage(String path, ImageCompressorOptions options, Context context) throws IOException {
    return compress(path, options.maxWidth, options.maxHeight, options, context);
  }

  private static String compress(String path, int maxWidth, int maxHeight, ImageCompressorOptions options, Context context) throws IOException {
    Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    if (bitmap == null) {
      throw new IOException("Cannot decode image " + path);
    }
    // The ratio is capped at 1, so images are shrunk but never enlarged; e.g. 4000x3000 into
    // 1280x1280 gives min(0.32, 0.4267) = 0.32, scaled to 1280x960.
    float ratio = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
    if (ratio < 1f) {
      Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
          Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
      // The source bitmap is released once the scaled copy exists, and the finally below releases
      // whichever bitmap is current.
      bitmap.recycle();
      bitmap = scaled;
    }
    boolean png = options.output == ImageCompressorOptions.OutputType.png;
    File out = new File(context.getCacheDir(), UUID.randomUUID() + (png ? ".png" : ".jpg"));
    try (OutputStream stream = new FileOutputStream(out)) {
      bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, Math.round(options.quality * 100), stream);
    } finally {
      bitmap.recycle();
    }
    return Uri.fromFile(out).toString();
  }
}
