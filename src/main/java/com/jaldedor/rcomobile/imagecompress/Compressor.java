package com.jaldedor.rcomobile.imagecompress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Makes a smaller JPEG copy of a photo in the app's cache folder (cache/images/, same file name).
 * The picture is scaled down, keeping its aspect ratio, until its long side is at most
 * MAX_LONG_SIDE and its short side at most MAX_SHORT_SIDE. It is also turned upright according to
 * its EXIF orientation, since the copy carries no EXIF data.
 */
public class Compressor {

    private static final int MAX_SHORT_SIDE = 612;
    private static final int MAX_LONG_SIDE = 816;
    private static final int QUALITY = 80;
    private static Compressor INSTANCE;

    private Context context;


    private Compressor(Context context) {
        this.context = context;
    }


    public static synchronized Compressor getDefault(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new Compressor(context.getApplicationContext());
        }
        return INSTANCE;
    }


    /**
     * Nothing happens until subscription; the copy is then written on the subscribing thread and
     * emitted once. A file that cannot be read or decoded ends in onError.
     */
    public Observable<File> compressToFileAsObservable(final File file) {
        return Observable.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                return compressToFile(file);
            }
        });
    }


    private File compressToFile(File file) throws IOException {
        String path = file.getAbsolutePath();

        // Read the size only, then decode at the largest power-of-two reduction that still
        // covers the target size, so a full camera picture is never held in memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longSide / (options.inSampleSize * 2) >= MAX_LONG_SIDE
                && shortSide / (options.inSampleSize * 2) >= MAX_SHORT_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + path);
        }

        Matrix matrix = new Matrix();
        float scale = Math.min(1f, Math.min((float) MAX_LONG_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()),
                (float) MAX_SHORT_SIDE / Math.min(bitmap.getWidth(), bitmap.getHeight())));
        matrix.postScale(scale, scale);
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        File dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        File out = new File(dir, file.getName());
        FileOutputStream fos = new FileOutputStream(out);
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);
        } finally {
            fos.close();
        }
        return out;
    }
}
