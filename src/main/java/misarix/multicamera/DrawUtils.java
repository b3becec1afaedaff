/*
 * Turns photo files into smaller images: it picks size presets from a quality letter ("A", "M" or
 * anything else), shrinks decoded bitmaps and writes square JPEG thumbnails. makeThumb chains a
 * bounds-only decode, calculateInSampleSize, resizeImage, cropToSquare and one of two rotation
 * helpers, then compresses the result into thumbDir. MultiCamera uses resizeBitmap and orientation
 * separately to cap a full-size copy and turn it by its EXIF tag. No state is shared; each method
 * works only on the bitmap or file it is given.
 */
package misarix.multicamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawUtils {
	private static final String TAG = "MultiCameraPlenoDraw";

	
	/**
	 * Holds a box from (drawLeft, drawTop) to (drawRight, drawBottom), a text anchor point and a
	 * font size.
	 */
	public static class DrawProperties {
		public float drawLeft;
		public float drawTop;
		public float drawRight;
		public float drawBottom;	
		public float textX;	
		public float textY;	
		public float textFontSize;	

		public DrawProperties(float drawLeft, float drawTop, float drawRight, float drawBottom, float textX, float textY, float textFontSize) {
			this.drawLeft = drawLeft;
			this.drawTop = drawTop;
			this.drawRight = drawRight;
			this.drawBottom = drawBottom;
			this.textX = textX;
			this.textY = textY;
			this.textFontSize = textFontSize;
		}
	}
	/**
	 * Left and top are fixed at 10. "A" gives the largest box (228 by 46, font 16), "M" gives a
	 * middle one (171 by 35, font 12), and any other string gets the smallest. A null argument
	 * throws NullPointerException from the string switch.
	 */
	public static DrawProperties getDrawProperties(String qualidadeFoto) {
		float drawLeft = 10f;
		float drawTop = 10f;
		float drawRight, drawBottom;
		float textFontSize, textX, textY;

		switch (qualidadeFoto) {
			case "A":
				drawRight = 228f;
				drawBottom = 46f;
				textFontSize = 16f;
				textX = 30f;
				textY = 32f;
				break;
			case "M":
				drawRight = 171f;
				drawBottom = 35f;
				textFontSize = 12f;
				textX = 25f;
				textY = 27f;
				break;
			default:
				drawRight = 142f;
				drawBottom = 29f;
				textFontSize = 10f;
				textX = 18f;
				textY = 20f;
				break;
		}
		return new DrawProperties(drawLeft, drawTop, drawRight, drawBottom, textX, textY, textFontSize);
	}

	/**
	 * Scales the longer side down to maxSize and keeps the aspect ratio. For example, 4000x3000
	 * with 1500 gives 1500x1125. An image already within maxSize comes back as the same object.
	 * Any exception returns the input unchanged, so a null bitmap comes back as null.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
		try {
			if (bitmap.getHeight() >= bitmap.getWidth()) {
				if (bitmap.getHeight() <= maxSize) {
					return bitmap;
				}
				return Bitmap.createScaledBitmap(bitmap, (int) (maxSize * ((double) bitmap.getWidth() / bitmap.getHeight())), maxSize, false);
			}
			if (bitmap.getWidth() <= maxSize) {
				return bitmap;
			}
			return Bitmap.createScaledBitmap(bitmap, maxSize, (int) (maxSize * ((double) bitmap.getHeight() / bitmap.getWidth())), false);
		} catch (Exception e) {
			return bitmap;
		}
	}

	/**
	 * Pipeline order matters: bounds-only decode, subsampled decode, scale the short side to
	 * maxSize, center crop, then rotate. Cropping assumes the short side already equals maxSize
	 * after resizeImage. The thumb keeps the original file name inside thumbDir, so a second thumb
	 * of the same photo overwrites the first.
	 */
	public static File makeThumb(File originalFile,File thumbDir,String qualidadeFoto,String screenOrientation) throws IOException {
		// Any quality other than "A" or "M" keeps these defaults of a 250 px side at JPEG quality
		// 70.
		int maxSize = 250;
		int quality = 70;
		switch (qualidadeFoto) {
		case "A":
			maxSize = 400;
			quality = 90;
			break;
		case "M":
			maxSize = 300;
			quality = 80;
			break;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled here, and no pixels are allocated;
		// calculateInSampleSize needs these.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(originalFile.getAbsolutePath(), options);
		options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize);
		options.inJustDecodeBounds = false;
		Bitmap thumbBitmap = BitmapFactory.decodeFile(originalFile.getAbsolutePath(), options);
		// Scales so that the short side becomes exactly maxSize, and enlarges the image if the
		// source was smaller than that.
		thumbBitmap = resizeImage(thumbBitmap, maxSize);

		thumbBitmap = cropToSquare(thumbBitmap, maxSize);
		// A non-null screenOrientation takes precedence, and the EXIF tag is then ignored.
		if(screenOrientation != null){
			thumbBitmap = rotateImage(thumbBitmap, screenOrientation);
		} else {
			thumbBitmap = rotateImageBasedOnExif(thumbBitmap,originalFile.getAbsolutePath());
		}
		File thumbFile = new File(thumbDir.getPath(), originalFile.getName());
		FileOutputStream stream = new FileOutputStream(thumbFile);
		thumbBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		stream.flush();
		stream.close();
		return thumbFile;
	}
	public static File makeThumb(File originalFile,File thumbDir,String qualidadeFoto) throws IOException {
		return makeThumb(originalFile,thumbDir,qualidadeFoto,null);
	}
	/**
	 * Returns the largest power of two that keeps both decoded sides at or above the request. For
	 * example, 4000x3000 with 400 halves to 2000x1500, so 1 becomes 2, then 4, and stops at
	 * 500x375. The result is 4, which decodes to about 1000x750.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	/**
	 * Takes a dim-by-dim window from the center. Both sides must be at least dim, or the negative
	 * offset makes createBitmap throw.
	 */
	private static Bitmap cropToSquare(Bitmap srcBitmap, int dim) {
		int width = srcBitmap.getWidth();
		int height = srcBitmap.getHeight();
		int x = (width - dim) / 2;
		int y = (height - dim) / 2;
		return Bitmap.createBitmap(srcBitmap, x, y, dim, dim);
	}
	private static Bitmap resizeImage(Bitmap srcBitmap, int dim) {
		int width = srcBitmap.getWidth();
		int height = srcBitmap.getHeight();
		// For example, 1000x750 with dim 400 gives a scale of about 0.533 and a size of 533x400.
		// Rounding keeps the short side at exactly dim.
		float scale = (float) dim / Math.min(width, height);
		int newWidth = Math.round(width * scale);
		int newHeight = Math.round(height * scale);
		return Bitmap.createScaledBitmap(srcBitmap, newWidth, newHeight, true);
	}
	/**
	 * Reads the tag from the file on disk, not from the bitmap. Flip and transpose tags hit the
	 * default branch and leave the image unturned.
	 */
	private static Bitmap rotateImageBasedOnExif(Bitmap srcBitmap, String imagePath) throws IOException {
		ExifInterface exif = new ExifInterface(imagePath);
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			default:
				return srcBitmap;
		}
		return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
	}
	/**
	 * "portrait" turns 90 degrees and "landscape-secondary" turns 180. Every other value, null
	 * included, returns the same bitmap untouched.
	 */
	public static Bitmap rotateImage(Bitmap srcBitmap, String screenOrientation) {
		int angle = 0;
		if (screenOrientation != null) {
			switch (screenOrientation) {
				case "portrait":
					angle = 90;
					break;		
				case "landscape-secondary":
					angle = 180;
					break;

				case "landscape-primary":
				default:
					angle = 0;
			}
		}		
		if(angle != 0){
			Matrix m = new Matrix();
			m.postRotate(angle);
			return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), m, true);
		}
		return srcBitmap;

	}
	/**
	 * The EXIF tags for 90, 180 and 270 degrees turn the matrix. Other tags yield an identity
	 * matrix, and a read failure returns null.
	 */
	public static Matrix orientation(File originalFile) {
		try {
			ExifInterface exif = new ExifInterface(originalFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix matrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
			return matrix;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
