/*
 * Saves, checks and loads bitmaps as files, named by the caller, in the app's private files
 * directory. A name written by SaveBitmapToFileSystem is the same one the other two methods find.
 */
package net.lordavia.ge_puzzle_eng.util.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image cache in the app's private files.
 */
public class FilesystemHelper {
    public static boolean CheckIfFileExist(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).exists();
    }

    public static Bitmap LoadBitmapFromFileSystem(Context context, String fileName) {
        // decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(new File(context.getFilesDir(), fileName).getPath());
    }

    public static void SaveBitmapToFileSystem(Context context, Bitmap bitmap, String fileName, int quality) throws IOException {
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // PNG is lossless, so the quality value has no effect. The stream is closed even if
            // compress throws, and an IOException reaches the caller.
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
        }
    }
}
