package com.calvotro.clover_common;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens the system share sheet for a text, or for a text with an image. It may be called from any
 * thread: the image is written at once, and the sheet is started on the main thread.
 */
public class CSShareHelper {

    /**
     * Folder under the cache dir, which the app's FileProvider paths must cover.
     */
    private static final String SHARE_DIR = "share";

    /**
     * The bitmap is written to a PNG in the cache and shared through the FileProvider of the given
     * authority. It may be recycled once this returns, as callers' decoders do. If the file can't
     * be written, the text is shared alone.
     */
    public static void shareTextImage(Context context, String title, String text, String url,
                                      Bitmap image, String fileProviderAuthority) {
        if (context == null) {
            return;
        }
        Uri imageUri = null;
        if (image != null && !image.isRecycled()) {
            try {
                File file = writeImage(context, image);
                imageUri = FileProvider.getUriForFile(context, fileProviderAuthority, file);
            } catch (IOException | IllegalArgumentException e) {
                imageUri = null;
            }
        }
        if (imageUri == null) {
            shareText(context, title, text, url);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.setClipData(ClipData.newRawUri(title, imageUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        putTexts(intent, title, text, url);
        startChooser(context, intent, title);
    }

    public static void shareText(Context context, String title, String text, String url) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        putTexts(intent, title, text, url);
        startChooser(context, intent, title);
    }

    /**
     * The title is the subject. The text is followed by the URL on its own line, unless the text
     * already holds it.
     */
    private static void putTexts(Intent intent, String title, String text, String url) {
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        StringBuilder body = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            body.append(text);
        }
        if (!TextUtils.isEmpty(url) && (text == null || !text.contains(url))) {
            if (body.length() > 0) {
                body.append("\n");
            }
            body.append(url);
        }
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
    }

    private static File writeImage(Context context, Bitmap image) throws IOException {
        File dir = new File(context.getCacheDir(), SHARE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, "share_image.png");
        OutputStream out = new FileOutputStream(file);
        try {
            if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("cannot encode the image");
            }
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * A context that is not an activity needs NEW_TASK to start the sheet.
     */
    private static void startChooser(final Context context, Intent intent, String title) {
        final Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Runnable start = new Runnable() {
            @Override
            public void run() {
                context.startActivity(chooser);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
    }
}
