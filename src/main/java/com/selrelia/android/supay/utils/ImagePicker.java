/*
 * Holds one shared picker bound to an activity and to a file under the external storage root. The
 * usual order is: createInstance with a file name, then takePhoto to hand that file's URI to the
 * camera. After the activity receives request code 3022, call cropImage2 on getTempFile to shrink
 * the photo in place. Finally, close drops the references. The one-argument createInstance only
 * rebinds the activity of the existing instance.
 */
package com.selrelia.android.supay.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照取图：照片存为外部存储根目录下的指定文件，结果以请求码 3022 返回给调用的 Activity
 */
public class ImagePicker {

    private static final int REQUEST_CODE_TAKE_PHOTO = 3022;

    private static final int MAX_SIZE = 1024;

    private static ImagePicker instance;

    private Activity mActivity;

    private File mTempFile;

    private ImagePicker(Activity activity, String fileName) {
        this.mActivity = activity;
        this.mTempFile = new File(Environment.getExternalStorageDirectory(), fileName);
    }

    public static ImagePicker createInstance(Activity activity, String fileName) {
        instance = new ImagePicker(activity, fileName);
        return instance;
    }

    /**
     * 返回已创建的实例（同一个文件）
     */
    public static ImagePicker createInstance(Activity activity) {
        // Needs a prior two-argument createInstance; before one, or after close, instance is null
        // and this throws NullPointerException.
        instance.mActivity = activity;
        return instance;
    }

    /**
     * 调用相机拍照
     */
    public void takePhoto() {
        try {
            // Creates the file before the camera writes to it. A failure is only logged, and the
            // capture still starts.
            mTempFile.createNewFile();
        } catch (IOException e) {
            LogUtils.print("ImagePicker", "createNewFile: " + e);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera saves the picture to this file instead of returning it in
        // the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
        mActivity.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
    }

    public File getTempFile() {
        return mTempFile;
    }

    /**
     * 压缩图片：长边缩到 MAX_SIZE 以内，按 JPEG 写回原文件
     */
    public void cropImage2(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        // Doubles the sample size until the long edge fits. For a 4000x3000 photo: 4000/1 = 4000,
        // 4000/2 = 2000, 4000/4 = 1000 ≤ 1024. So sampleSize is 4, and the decode comes out about
        // 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // A file that cannot be decoded is left untouched.
        if (bitmap == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            // Overwrites the source file with JPEG at quality 80, whatever its original format
            // was.
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            LogUtils.print("ImagePicker", "cropImage2: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            // Recycled in finally, so the pixel memory is freed on both success and failure.
            bitmap.recycle();
        }
    }

    public void close() {
        mActivity = null;
        instance = null;
    }
}
