/*
 * Provides the React Native module "AndroidFileManager", which picks, opens and checks files on
 * the device. openFileManager stores the JavaScript callback in fileCallBack and starts a system
 * file picker. The activity listener registered in the constructor later answers that callback
 * with the chosen path and size. The other methods work alone: each one builds a view intent or
 * runs a java.io.File check and reports the result right away through its own callback.
 */
package com.selnolia.workflow.file;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.ph.phlog.PhLogModule;
import com.selnolia.workflow.utils.ContextUtil;
import com.selnolia.workflow.utils.FileUtils;
import com.selnolia.workflow.utils.RequestCodeConstants;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class FileModule extends ReactContextBaseJavaModule {

    /**
     * Holds only the most recent picker callback; a second openFileManager call replaces it, so
     * the first caller is never answered.
     */
    private Callback fileCallBack;

    public FileModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        // The listener must be registered here so that picker results reach onActivityResult.
        reactApplicationContext.addActivityEventListener(mActivityEventListener);
        ContextUtil.getInstance().initReactApplicationContext(reactApplicationContext);
    }

    @Override
    public String getName() {
        return "AndroidFileManager";
    }


    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // A cancelled pick (any result other than RESULT_OK) invokes no callback at all.
            if (requestCode == RequestCodeConstants.FILE_OPEN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                if (fileCallBack != null) {
                    if (intent.getData() != null) {
                        Uri assetContentUri = intent.getData();
                        String filePath = FileUtils.getPathFromUri(activity,assetContentUri);
                        // The size stays 0 if opening the stream fails; otherwise it is whatever
                        // available() reports for the content stream.
                        int fileSize=0;
                        try {
                            InputStream is = activity.getContentResolver().openInputStream(assetContentUri);
                            fileSize = is.available();
                            PhLogModule.nativeWrite("FileModule filePath:[" + filePath + "] size:[" + fileSize + "]");
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The size is sent as a string, for example 1024 becomes "1024", which
                        // matches the "0" sent when there is no URI.
                        fileCallBack.invoke(filePath, fileSize+"");
                    }else{
                        PhLogModule.nativeWrite("FileModule intent.getData()=null");
                        fileCallBack.invoke("","0");
                    }
                }
            }
        }

    };

    /**
     * 打开文件管理器
     *
     * @param type
     */
    @ReactMethod
    public void openFileManager(ReadableArray type, Callback callback) {
        // Invoked later by the activity listener, not by this method.
        fileCallBack = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ArrayList<String> mimeTypes = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < type.size(); i++) {
            sb.append(type.getString(i));
            mimeTypes.add(type.getString(i));
            if (i != type.size() - 1) {
                sb.append("|");
            }
            intent.setType(type.getString(i));
        }
        PhLogModule.nativeWrite("FileModule openFileManager:" + sb.toString());
        intent.setType(sb.toString());
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[mimeTypes.size()]));
        Activity curActivity = getCurrentActivity();
        // Without a current activity no picker opens and the stored callback is never invoked.
        if (curActivity != null) {
            curActivity.startActivityForResult(intent, RequestCodeConstants.FILE_OPEN_REQUEST_CODE);
        }

    }

    /**
     * 打开文件
     *
     * @param mfilePath
     */
    @ReactMethod
    public void openFile(String mfilePath, String fileType, Callback callback) {

        // An empty or null path returns without invoking the callback.
        if (!TextUtils.isEmpty(mfilePath)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(getCurrentActivity(), getCurrentActivity().getPackageName() + ".provider", new File(mfilePath));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(new File(mfilePath));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                intent.setDataAndType(uri, fileType);

                getCurrentActivity().startActivity(intent);
                // An empty string signals success; a failure returns the text "打开文件失败" instead.
                callback.invoke("");
            } catch (Exception e) {
                e.printStackTrace();
                callback.invoke("打开文件失败");
            }
        }
    }


    /**
     * 打开文件
     *
     * @param mfilePath
     */
    @ReactMethod
    public void openFileAny(String mfilePath,  Callback callback) {

        if (!TextUtils.isEmpty(mfilePath)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(getCurrentActivity(), getCurrentActivity().getPackageName() + ".provider", new File(mfilePath));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(new File(mfilePath));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // Passing a null type leaves the receiving app to be matched by the URI alone.
                intent.setDataAndType(uri, null);
                getCurrentActivity().startActivity(intent);
                callback.invoke("");
            } catch (Exception e) {
                e.printStackTrace();
                callback.invoke("打开文件失败");
            }
        }
    }

    @ReactMethod
    public void getShareFilePath(Callback callback) {
        callback.invoke(FileUtils.getShareFilePath());
    }

    @ReactMethod
    public void clearShareFilePath() {
        // Clearing stores an empty string instead of removing the saved value.
        FileUtils.saveShareFilePath("");
    }

    @ReactMethod
    public void isDirExist(String path, Callback callback) {

        try {
            File file = new File(path);
            PhLogModule.nativeWrite("FileModule isDirExist:[" + path + "]" + file.exists());
            if (file.exists()) {
                // listFiles returns null for a plain file or an unreadable directory, so true is
                // reported only for an existing directory that can be listed.
                if (file.listFiles() == null) {
                    callback.invoke(false);
                } else {
                    callback.invoke(true);
                }
            } else {
                callback.invoke(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(false);
        }

    }

    @ReactMethod
    public void isFileExist(String path, Callback callback) {

        try {
            File file = new File(path);
            PhLogModule.nativeWrite("FileModule isFileExist:[" + path + "]" + file.exists());
            if (file.exists()) {
                callback.invoke(true);
            } else {
                callback.invoke(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(false);
        }

    }

    @ReactMethod
    public void createDir(String path, Callback callback) {

        try {
            File file = new File(path);
            PhLogModule.nativeWrite("FileModule createDir:[" + path + "]" + file.exists());
            boolean created = true;
            // mkdir creates only the last path segment and fails if the parent is missing; a path
            // that already exists, even as a plain file, reports true.
            if (file.exists() == false) {
                created = file.mkdir();
            }
            callback.invoke(created);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(false);
        }

    }

    @ReactMethod
    public void openVideo(String path) {
        if(!TextUtils.isEmpty(path)){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(path),"video/*");
                getCurrentActivity().startActivity(intent);
            }catch (Exception e){
                PhLogModule.nativeWrite("FileModule openVideo error:"+e.getMessage());
                Toast.makeText(getCurrentActivity(),"文件打开失败："+e.getMessage(),Toast.LENGTH_SHORT).show();
            }

        }else{
            // An empty path gives no callback and only a short on-screen message.
            Toast.makeText(getCurrentActivity(),"openVideo path null",Toast.LENGTH_SHORT).show();
        }
    }
}
