/*
 * Checks DrawUtils' image helpers one at a time, using generated bitmaps and photos that Host
 * writes with a red left half, a blue right half and a chosen EXIF orientation. Where a picture
 * turns, a test samples a pixel near each edge with Host.red, so a turn is read as where the red
 * half ended up. Each test builds its own Host, whose activity supplies the cache folder for
 * inputs and thumbs.
 */
package br.com.lorratec.vistoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import misarix.multicamera.DrawUtils;

@RunWith(RobolectricTestRunner.class)
public class DrawUtilsTest {
	private final Host host;

	public DrawUtilsTest() throws Exception {
		host = new Host();
	}

	/**
	 * Writes the thumb into the cache's thumbs folder, then decodes the file at the path makeThumb
	 * returns.
	 */
	private Bitmap thumb(File photo, String quality, String screenOrientation) throws Exception {
		return BitmapFactory.decodeFile(DrawUtils.makeThumb(photo, host.dir("thumbs"), quality, screenOrientation).getPath());
	}

	@Test
	public void makeThumbTurnsByTheScreenOrientationOverTheExifTag() throws Exception {
		// EXIF 6 alone would put the red half at the top. The screen orientation is expected to
		// decide instead: top for portrait, and the right side for landscape-secondary, a half
		// turn from the stored image. With "M" the thumb side is 300, so 10 and 290 sit near
		// opposite edges.
		File photo = host.photo("in/turned.jpg", 600, 400, 6);
		Bitmap portrait = thumb(photo, "M", "portrait");
		assertTrue(Host.red(portrait.getPixel(150, 10)));
		assertFalse(Host.red(portrait.getPixel(150, 290)));
		Bitmap secondary = thumb(photo, "M", "landscape-secondary");
		assertTrue(Host.red(secondary.getPixel(290, 150)));
		assertFalse(Host.red(secondary.getPixel(10, 150)));
	}

	@Test
	public void thumbsAreSquaresSizedByQualityAndTurnedByExif() throws Exception {
		File photo = host.photo("in/turned.jpg", 1200, 800, 6);
		// Each pair is a quality and its expected square side in pixels. A null screen orientation
		// leaves the EXIF 6 turn to act, so red lands at the top.
		String[][] sizes = { { "A", "400" }, { "M", "300" }, { "B", "250" } };
		for (String[] size : sizes) {
			Bitmap thumb = thumb(photo, size[0], null);
			int side = Integer.parseInt(size[1]);
			assertEquals(side, thumb.getWidth());
			assertEquals(side, thumb.getHeight());
			assertTrue(Host.red(thumb.getPixel(side / 2, 5)));
			assertFalse(Host.red(thumb.getPixel(side / 2, side - 5)));
		}
	}

	@Test
	public void rotateImageLeavesOtherOrientationsAsTheyAre() {
		Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		// Each call must return the same instance, not a copy.
		assertSame(bitmap, DrawUtils.rotateImage(bitmap, "landscape-primary"));
		assertSame(bitmap, DrawUtils.rotateImage(bitmap, null));
	}

	@Test
	public void resizeBitmapBoundsTheLongerSide() {
		// A 4000x3000 bitmap bounded to 1500 scales by 1500/4000 = 0.375, which gives 3000 x 0.375
		// = 1125. For 1000x3000 the height is the longer side, so the width becomes 1000 x 0.5 =
		// 500. A 1500x800 bitmap already fits the bound and comes back as the same instance.
		Bitmap wide = DrawUtils.resizeBitmap(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888), 1500);
		assertEquals(1500, wide.getWidth());
		assertEquals(1125, wide.getHeight());
		Bitmap tall = DrawUtils.resizeBitmap(Bitmap.createBitmap(1000, 3000, Bitmap.Config.ARGB_8888), 1500);
		assertEquals(500, tall.getWidth());
		assertEquals(1500, tall.getHeight());
		Bitmap small = Bitmap.createBitmap(1500, 800, Bitmap.Config.ARGB_8888);
		assertSame(small, DrawUtils.resizeBitmap(small, 1500));
	}

	@Test
	public void orientationTurnsOnlyThePureRotations() throws Exception {
		// Pairs of an EXIF orientation and its expected rotation. Orientation 2 is a mirror, not a
		// rotation, and expects an identity matrix, since postRotate(0) changes nothing. Matrix
		// equality compares the matrix values.
		int[][] turns = { { 6, 90 }, { 3, 180 }, { 8, 270 }, { 2, 0 } };
		for (int[] turn : turns) {
			Matrix expected = new Matrix();
			expected.postRotate(turn[1]);
			assertEquals(expected, DrawUtils.orientation(host.photo("in/exif" + turn[0] + ".jpg", 20, 10, turn[0])));
		}
		// A file that does not exist gives null rather than a matrix.
		assertNull(DrawUtils.orientation(new File(host.dir("in"), "missing.jpg")));
	}

	@Test
	public void calculateInSampleSizeKeepsBothSidesAtLeastTheRequest() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 4000;
		options.outHeight = 3000;
		// For 4000x3000 and a 400x400 request, a sample size of 4 decodes 1000x750, with both
		// sides at least 400; a size of 8 would give 500x375. An image already smaller than the
		// request keeps size 1.
		assertEquals(4, DrawUtils.calculateInSampleSize(options, 400, 400));
		options.outWidth = 300;
		options.outHeight = 200;
		assertEquals(1, DrawUtils.calculateInSampleSize(options, 400, 400));
	}

	@Test
	public void getDrawPropertiesSizesTheLabelByQuality() {
		DrawUtils.DrawProperties a = DrawUtils.getDrawProperties("A");
		assertEquals(228f, a.drawRight, 0);
		assertEquals(16f, a.textFontSize, 0);
		DrawUtils.DrawProperties m = DrawUtils.getDrawProperties("M");
		assertEquals(171f, m.drawRight, 0);
		assertEquals(27f, m.textY, 0);
		// "X" is not one of the listed qualities, so it gets the fallback values.
		DrawUtils.DrawProperties other = DrawUtils.getDrawProperties("X");
		assertEquals(142f, other.drawRight, 0);
		assertEquals(10f, other.textFontSize, 0);
		assertEquals(10f, other.drawLeft, 0);
	}
}
