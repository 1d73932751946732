/*
 * Holds the image compression settings with defaults of auto method, 1280 by 1280 bounds, 0.8
 * quality and JPEG output. fromMap builds them from a React Native ReadableMap, and a null map
 * gives the defaults unchanged.
 */
package com.almeto;

import com.facebook.react.bridge.ReadableMap;

/**
 * Options that JS passes to image_compress. Missing keys keep their defaults.
 */
public class ImageCompressorOptions {
  public enum CompressionMethod { auto, manual }

  public enum OutputType { jpg, png }

  public CompressionMethod compressionMethod = CompressionMethod.auto;
  public int maxWidth = 1280;
  public int maxHeight = 1280;
  public float quality = 0.8f;
  public OutputType output = OutputType.jpg;

  public static ImageCompressorOptions fromMap(ReadableMap map) {
    ImageCompressorOptions options = new ImageCompressorOptions();
    if (map == null) {
      return options;
    }
    if (map.hasKey("compressionMethod")) {
      // Here and for output below, the string must match an enum name exactly, in lowercase
      // ("auto", "manual", "jpg", "png"); any other value makes valueOf throw
      // IllegalArgumentException instead of keeping the default.
      options.compressionMethod = CompressionMethod.valueOf(map.getString("compressionMethod"));
    }
    if (map.hasKey("maxWidth")) {
      options.maxWidth = map.getInt("maxWidth");
    }
    if (map.hasKey("maxHeight")) {
      options.maxHeight = map.getInt("maxHeight");
    }
    if (map.hasKey("quality")) {
      options.quality = (float) map.getDouble("quality");
    }
    if (map.hasKey("output")) {
      options.output = OutputType.valueOf(map.getString("output"));
    }
    return options;
  }
}
