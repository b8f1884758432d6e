/*
 * Saves a card photo as a PNG file.
 */
package com.milatro.bluetooth;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class GetImg {

    /**
     * Writes the bitmap to path as PNG, overwriting any file there. PNG is lossless, so the
     * quality of 100 has no effect. An IOException is printed and not rethrown, so the caller
     * cannot tell that the file is missing.
     */
    public static void saveMyBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
