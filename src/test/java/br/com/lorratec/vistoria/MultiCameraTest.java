/*
 * Drives the MultiCamera plugin's takePicture through Host. A notice is confirmed and the
 * permission granted, then the camera puts files into DCIM/Camera and the media store, and the
 * result lists the imported file names. The tests check the copies and thumbs under
 * files/<rowid>/fotos, which photos count as new, and whether a delete request follows. storedRows
 * reads the media store's row count.
 */
package br.com.lorratec.vistoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiCameraTest {
	private final Host host;

	public MultiCameraTest() throws Exception {
		host = new Host();
	}

	/** Runs takePicture up to the open camera: the notice's OK, then the granted prompt. */
	private String openCamera(String options) throws Exception {
		String id = host.exec("MultiCamera", "takePicture", options);
		host.confirmNotice();
		host.answerPermission(true);
		return id;
	}

	private int storedRows() {
		// No selection is given, so every row in the provider is counted.
		try (Cursor c = host.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void takePictureImportsTheNewPhotosThenDeletesTheOriginals() throws Exception {
		String id = openCamera("{\"rowid\":\"7\",\"salvar_fotos_galeria\":false,\"qualidade\":\"A\"}");
		// Two originals: 2000x1000 with EXIF 6, and 600x500 with no tag.
		List<File> originals = host.shoot(host.photo("in/turned.jpg", 2000, 1000, 6), host.photo("in/small.jpg", 600, 500, 0));
		PluginResult result = host.result(id);
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		JSONArray names = new JSONArray(result.getStrMessage());
		assertEquals(2, names.length());
		assertTrue(names.toString().contains("\"turned.jpg\"") && names.toString().contains("\"small.jpg\""));
		File fotos = new File(host.activity.getFilesDir(), "7/fotos");
		Bitmap turned = BitmapFactory.decodeFile(new File(fotos, "turned.jpg").getPath());
		// The 2000x1000 photo turned by EXIF 6 is 1000x2000; bounded to 1500 on the longer side it
		// becomes 750x1500, red on top. The 600-wide photo is below the bound and keeps its width.
		// Quality "A" gives 400x400 thumbs.
		assertEquals(750, turned.getWidth());
		assertEquals(1500, turned.getHeight());
		assertTrue(Host.red(turned.getPixel(375, 10)));
		assertFalse(Host.red(turned.getPixel(375, 1490)));
		assertEquals(600, BitmapFactory.decodeFile(new File(fotos, "small.jpg").getPath()).getWidth());
		for (String name : new String[] { "turned.jpg", "small.jpg" }) {
			Bitmap thumb = BitmapFactory.decodeFile(new File(fotos, "thumbs/" + name).getPath());
			assertEquals(400, thumb.getWidth());
			assertEquals(400, thumb.getHeight());
		}
		// The delete request comes after the result. Once it is confirmed, the test expects both
		// the rows and the original files to be gone.
		host.confirmDelete();
		assertEquals(0, storedRows());
		for (File original : originals)
			assertFalse(original.exists());
	}

	@Test
	public void onlyCameraPhotosAddedSinceItOpenedCountAndSavingToTheGalleryKeepsThem() throws Exception {
		String id = openCamera("{\"rowid\":\"8\",\"salvar_fotos_galeria\":true,\"qualidade\":\"M\"}");
		// Two photos are added after the camera opened: one outside DCIM/Camera dated now, and one
		// in DCIM/Camera dated an hour back. Neither appears in the result.
		long now = System.currentTimeMillis() / 1000;
		host.store(host.photo("WhatsApp/Media/received.jpg", 300, 300, 0), now);
		host.store(host.photo("DCIM/Camera/old.jpg", 300, 300, 0), now - 3600);
		File original = host.shoot(host.photo("in/new.jpg", 300, 300, 0)).get(0);
		assertEquals("[\"new.jpg\"]", host.result(id).getStrMessage());
		// Gives a delete request time to appear. With salvar_fotos_galeria true none is expected,
		// and all three rows stay.
		Thread.sleep(500);
		assertNull(shadowOf(host.activity).getLastIntentSenderRequest());
		assertTrue(original.exists());
		assertEquals(3, storedRows());
	}

	@Test
	public void aRowidThatLeavesTheFilesFolderAnswersAnError() throws Exception {
		// A rowid with parent-folder steps must answer ERROR and create nothing outside the files
		// folder.
		String id = openCamera("{\"rowid\":\"../../x\",\"salvar_fotos_galeria\":true,\"qualidade\":\"A\"}");
		PluginResult result = host.result(id);
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertFalse(new File(host.activity.getFilesDir(), "../../x").exists());
	}
}
