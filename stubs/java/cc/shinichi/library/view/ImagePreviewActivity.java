/*
 * Stand-in for the shinichi image preview library, which no registry serves: a plain viewer of
 * ImagePreview's current image. A local file or content URI is shown, an http(s) one is read off
 * the main thread; the error placeholder is shown when the image cannot be had.
 */
package cc.shinichi.library.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import cc.shinichi.library.ImagePreview;

import java.io.InputStream;
import java.net.URL;

public class ImagePreviewActivity extends Activity {
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);
        ImagePreview preview = ImagePreview.getInstance();
        int index = preview.getIndex();
        final String url = index >= 0 && index < preview.getImageInfoList().size()
                ? preview.getImageInfoList().get(index).getOriginUrl() : "";
        final Uri uri = Uri.parse(url);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            new Thread(() -> {
                final Bitmap bitmap = load(uri);
                runOnUiThread(() -> show(bitmap));
            }).start();
        } else {
            show(load(uri));
        }
    }

    private Bitmap load(Uri uri) {
        try (InputStream in = uri.getScheme() == null ? new java.io.FileInputStream(uri.getPath())
                : uri.getScheme().startsWith("http") ? new URL(uri.toString()).openStream()
                : getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    private void show(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(ImagePreview.getInstance().getErrorPlaceHolder());
        }
    }
}
