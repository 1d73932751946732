/*
 * Shows a full-screen image preview requested from JS. show turns each JS map into an ImageInfo,
 * keeping every string field non-null, and gives the list and a start index to the ImagePreview
 * singleton. The preview opens on top of the current Activity. The module is registered in JS
 * under the name returned by getName.
 */
package com.selnolia.workflow.iamgeView;

import android.app.Activity;

import cc.shinichi.library.ImagePreview;
import cc.shinichi.library.bean.ImageInfo;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.selnolia.workflow.R;

import java.util.ArrayList;
import java.util.List;

public class RNImageBrowserModule extends ReactContextBaseJavaModule {
        public RNImageBrowserModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        /**
         * Each entry may carry originUrl, url, tag and errorMessage, and null entries are skipped.
         * currentIndex goes to setIndex exactly as JS sent it.
         */
        @ReactMethod
        public void show(ReadableArray list, int currentIndex) {
            List<ImageInfo> imageInfoList = new ArrayList<>();
            // A missing key reads as null. Any exception while reading entries ends the call
            // silently. Nothing is shown and nothing is reported back to JS.
            try {
                for (int i = 0; i < list.size(); i++) {
                    ReadableMap item = list.getMap(i);
                    if (item != null) {
                        ImageInfo imageInfo = new ImageInfo();

                        String originUrl = item.hasKey("originUrl") ? item.getString("originUrl") : null;
                        String url = item.hasKey("url") ? item.getString("url") : null;
                        String tag = item.hasKey("tag") ? item.getString("tag") : null;
                        String errorMessage = item.hasKey("errorMessage") ? item.getString("errorMessage") : null;

                        // When originUrl is absent or empty, url is used as the origin. For
                        // example, {url:"a.jpg"} gives origin "a.jpg" and thumbnail "a.jpg", and
                        // {} gives "" for both.
                        if (originUrl == null || originUrl.length() == 0) {
                            originUrl = url;
                        }
                        if (originUrl == null) {
                            originUrl = "";
                        }
                        imageInfo.setOriginUrl(originUrl);

                        if (tag == null) {
                            tag = "";
                        }
                        // The JS "tag" key is stored as the preview's file name.
                        imageInfo.setFileName(tag);

                        if (errorMessage == null) {
                            errorMessage = "";
                        }
                        imageInfo.setErrorMsg(errorMessage);

                        if (url == null) {
                            url = "";
                        }
                        imageInfo.setThumbnailUrl(url);

                        imageInfoList.add(imageInfo);
                    }
                }
            } catch (Exception e) {
                return;
            }

            Activity currentActivity = getCurrentActivity();
            // If no Activity is attached, or the list has no usable entries, the call returns
            // without showing anything or telling JS.
            if (currentActivity == null || imageInfoList.size() == 0) {
                return;
            }

            // All settings are chained onto the shared instance, and start() is called last, after
            // they are applied.
            ImagePreview imagePreview = ImagePreview.getInstance();
            //设置上下文
            imagePreview.setContext(currentActivity)
                    //设置从第几张开始看（索引从0开始）
                    .setIndex(currentIndex)

                    //设置加载失败时的占位图与需要显示的图片数据
                    .setErrorPlaceHolder(R.drawable.fail_img)
                    .setImageInfoList(imageInfoList)

                    //开启预览图拖拽退出
                    .setEnableDragClose(true)

                    //设置加载大图的策略：总是加载原图
                    .setLoadStrategy(ImagePreview.LoadStrategy.AlwaysOrigin)

                    .start();
        }

        @Override
        public String getName() {
            // JS reaches this module under this name.
            return "RNImageBrowser";
        }
}
