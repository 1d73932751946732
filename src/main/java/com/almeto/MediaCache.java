package com.almeto;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The temporary copies that Utils.getRealPath makes of content URIs.
 */
public class MediaCache {
  private static final Set<String> IMAGE_PATHS = new HashSet<>();

  static synchronized void addImagePath(String path) {
    IMAGE_PATHS.add(path);
  }

  /**
   * Deletes the copy behind path once it is compressed; a caller's own file is never one.
   */
  public static synchronized void removeCompletedImagePath(String path) {
    if (IMAGE_PATHS.remove(path)) {
      new File(path).delete();
    }
  }
}
