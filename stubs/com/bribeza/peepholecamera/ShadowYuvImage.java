/*
 * Decodes every frame as NV21 and steps rows by the image width, unlike Android's YuvImage, which
 * also encodes YUY2 and reads rows by the image's strides.
 */
package com.bribeza.peepholecamera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the phone's JPEG encoder, which Robolectric lacks (its YuvImage.compressToJpeg
 * writes nothing): turns the NV21 frame into ARGB pixels and writes them with Bitmap.compress.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
	byte[] data = realImage.getYuvData();
	int width = realImage.getWidth();
	int[] pixels = new int[rectangle.width() * rectangle.height()];
	int p = 0;
	for (int y = rectangle.top; y < rectangle.bottom; y++) {
	    for (int x = rectangle.left; x < rectangle.right; x++) {
		// NV21: the Y plane, then V and U interleaved for each 2 x 2 block (JFIF full range)
		int uv = width * realImage.getHeight() + (y / 2) * width + (x / 2) * 2;
		float Y = data[y * width + x] & 255, V = (data[uv] & 255) - 128, U = (data[uv + 1] & 255) - 128;
		pixels[p++] = 0xff000000 | clamp(Y + 1.402f * V) << 16 | clamp(Y - 0.344f * U - 0.714f * V) << 8 | clamp(Y + 1.772f * U);
	    }
	}
	Bitmap bitmap = Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
	return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
	return Math.max(0, Math.min(255, Math.round(value)));
    }
}
