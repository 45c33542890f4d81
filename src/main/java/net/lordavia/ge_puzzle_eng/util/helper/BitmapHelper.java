/*
 * Draws the source through a bitmap shader into a new bitmap of the same size, limited to a
 * rounded rectangle; the source is not changed.
 */
package net.lordavia.ge_puzzle_eng.util.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * A copy of the image with rounded corners of the given radius.
 */
public class BitmapHelper {
    private Bitmap image;

    public BitmapHelper(Bitmap source, int radius) {
        // The new ARGB_8888 bitmap starts transparent, so the corners outside the rectangle stay
        // clear. A 400×300 source with radius 20 gives a 400×300 image with 20-pixel arcs at each
        // corner.
        image = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(image).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
    }

    public Bitmap getImage() {
        return image;
    }
}
