/*
 * Drives the ImagePicker plugin through Host the way the app does: exec an action, answer the
 * permission prompt, play the picker, then read the result message. The getPictures tests check
 * where picks are copied, their size and turn, and their thumbs. The permission tests check the
 * "true" and "false" answers and whether a prompt is shown. getPath is called directly on the
 * plugin instance taken from the plugin manager.
 */
package br.com.lorratec.vistoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.galrino.ImagePicker;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
	private final Host host;

	public ImagePickerTest() throws Exception {
		host = new Host();
	}

	@Test
	public void getPicturesCopiesEachPickUprightWithItsThumbIntoANewInspection() throws Exception {
		// The photos go through the media store, so the picker returns content URIs as a device
		// would.
		Uri turned = host.store(host.photo("Pictures/turned.jpg", 2000, 1000, 6), 1);
		Uri plain = host.store(host.photo("Pictures/plain.png", 300, 200, 0), 1);
		String id = host.exec("ImagePicker", "getPictures", "{\"visCodigo\":\"9\",\"qualidadeFoto\":\"M\"}");
		host.answerPermission(true);
		host.pick(turned, plain);
		// The message is a JSON array of absolute paths, in pick order.
		JSONArray paths = new JSONArray(host.result(id).getMessage());
		assertEquals(2, paths.length());
		File fotos = new File(host.activity.getFilesDir(), "9/fotos");
		File copy = new File(paths.getString(0));
		assertEquals(fotos, copy.getParentFile());
		// A UUID-shaped name: 36 characters of hex digits and dashes.
		assertTrue(copy.getName().matches("[0-9a-f-]{36}\\.jpg"));
		Bitmap upright = BitmapFactory.decodeFile(copy.getPath());
		// The 2000x1000 photo with EXIF 6 stands upright as 1000x2000. It is then bounded to a
		// longer side of 1500, giving 750x1500 with the red half on top.
		assertEquals(750, upright.getWidth());
		assertEquals(1500, upright.getHeight());
		assertTrue(Host.red(upright.getPixel(375, 10)));
		assertFalse(Host.red(upright.getPixel(375, 1490)));
		// The 300x200 PNG keeps its extension and its width.
		assertTrue(paths.getString(1).endsWith(".png"));
		assertEquals(300, BitmapFactory.decodeFile(paths.getString(1)).getWidth());
		// Each copy gets a thumb of the same name under thumbs; a width of 300 matches quality
		// "M".
		for (int i = 0; i < 2; i++)
			assertEquals(300, BitmapFactory.decodeFile(new File(fotos, "thumbs/" + new File(paths.getString(i)).getName()).getPath()).getWidth());
	}

	@Test
	public void aDeniedPromptOrACancelledPickerAnswersAnEmptyList() throws Exception {
		// A denied prompt and a cancelled picker each answer "[]" on their own callback id.
		String denied = host.exec("ImagePicker", "getPictures", "{\"visCodigo\":\"9\"}");
		host.answerPermission(false);
		assertEquals("[]", host.result(denied).getMessage());
		String id = host.exec("ImagePicker", "getPictures", "{\"visCodigo\":\"9\"}");
		host.answerPermission(true);
		host.pick();
		assertEquals("[]", host.result(id).getMessage());
	}

	@Test
	public void hasReadPermissionAnswersWhetherItIsGranted() {
		assertEquals("false", host.result(host.exec("ImagePicker", "hasReadPermission", "{}")).getMessage());
		// Granting in the shadow application is enough; no prompt is involved.
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		assertEquals("true", host.result(host.exec("ImagePicker", "hasReadPermission", "{}")).getMessage());
	}

	@Test
	public void requestReadPermissionAnswersThePromptOrTrueWhenAlreadyGranted() throws Exception {
		String id = host.exec("ImagePicker", "requestReadPermission", "{}");
		host.answerPermission(true);
		assertEquals("true", host.result(id).getMessage());
		// Kept to show that the second call raises no new prompt: the last requested permission
		// stays the same object.
		ShadowActivity.PermissionsRequest prompt = shadowOf(host.activity).getLastRequestedPermission();
		assertEquals("true", host.result(host.exec("ImagePicker", "requestReadPermission", "{}")).getMessage());
		assertSame(prompt, shadowOf(host.activity).getLastRequestedPermission());
	}

	@Test
	public void aDeniedPromptAnswersFalse() throws Exception {
		String id = host.exec("ImagePicker", "requestReadPermission", "{}");
		host.answerPermission(false);
		assertEquals("false", host.result(id).getMessage());
	}

	@Test
	public void getPathGivesTheStoredFileOrATempJpegCopy() throws Exception {
		ImagePicker picker = (ImagePicker) host.plugins.getPlugin("ImagePicker");
		File png = host.photo("Pictures/shot.png", 400, 200, 0);
		// A media-store URI resolves to the file path stored in its row. A file URI instead gives
		// a temporary copy with a .jpg name, whose pixels keep the PNG's red-left layout.
		assertEquals(png.getAbsolutePath(), picker.getPath(host.activity, host.store(png, 1)));
		File temp = new File(picker.getPath(host.activity, Uri.fromFile(png)));
		assertTrue(temp.getName().endsWith(".jpg"));
		Bitmap copy = BitmapFactory.decodeFile(temp.getPath());
		assertEquals(400, copy.getWidth());
		assertTrue(Host.red(copy.getPixel(10, 100)));
		assertFalse(Host.red(copy.getPixel(390, 100)));
	}
}
