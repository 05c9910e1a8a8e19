/*
 * Reads the EXIF orientation tag of the file at path and applies the matching flip or rotation to
 * the bitmap through a Matrix, returning a new bitmap.
 */
package com.brilazo.pack;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

// Turns a thumbnail as the EXIF orientation of its photo says.
public class ExifUtil {

	/**
	 * Returns bitmap unchanged when the path has no EXIF orientation, it is normal, or anything fails.
	 */
	public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
		if (bitmap == null || path == null) return bitmap;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix matrix = new Matrix();
			switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				// A vertical flip is built as a half turn followed by a horizontal mirror;
				// transpose and transverse likewise pair a quarter turn with a mirror.
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			default:
				return bitmap;
			}
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// The input is recycled once a new bitmap is made, so callers must use only the
			// returned one.
			if (rotated != bitmap) bitmap.recycle();
			return rotated;
		} catch (Exception e) {
			return bitmap;
		} catch (OutOfMemoryError e) {
			return bitmap;
		}
	}
}
