/*
 * React Native module exposing image compression to JavaScript under the name ImageCompressor.
 * image_compress parses the options, resolves the URI to a real path, compresses it automatically
 * or manually depending on the chosen method, clears that path's cache entry and resolves the
 * promise with the output URI. Any exception rejects the promise.
 */
package com.almeto;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class ImageCompressorModule extends ReactContextBaseJavaModule {

  public static final String NAME = "ImageCompressor";

  public ImageCompressorModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void image_compress(String uri, ReadableMap options, Promise promise) {
    try {
      final ImageCompressorOptions imageCompressorOptions = ImageCompressorOptions.fromMap(options);

      uri = Utils.getRealPath(uri, getReactApplicationContext());

      String imgUri;
      if (imageCompressorOptions.compressionMethod == ImageCompressorOptions.CompressionMethod.auto) {
        imgUri = ImageCompressor.autoCompressImage(uri, imageCompressorOptions, getReactApplicationContext());
      } else {
        imgUri = ImageCompressor.manualCompressImage(uri, imageCompressorOptions, getReactApplicationContext());
      }

      // Runs only after compression succeeds, and is keyed by the resolved path, not the caller's
      // original URI.
      MediaCache.removeCompletedImagePath(uri);
      promise.resolve(imgUri);
    } catch (Exception e) {
      promise.reject(e);
    }
   }
}
