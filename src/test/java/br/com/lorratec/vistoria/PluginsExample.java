/*
 * Runs both plugins end to end over images named by system properties, printing each result and
 * each stored file with its size. First the read permission is checked, requested and granted.
 * Next the images are copied to the cache, stored and picked with getPictures. Last they are shot
 * with MultiCamera and the deletion of the originals is confirmed. printResults tracks how many
 * sent results it has printed, so each call prints only the new ones.
 */
package br.com.lorratec.vistoria;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: both plugins as the app calls them, with the user and the system screens played here.
 * mvn -q test -Dtest=PluginsExample -Dimages=a.jpg,b.png -Dvistoria=42 -Dqualidade=M
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {
	private Host host;
	private int printed;

	@Test
	public void run() throws Exception {
		host = new Host();
		// The defaults are "1", "A" and no images; empty entries from the split are skipped.
		String vistoria = System.getProperty("vistoria", "1");
		String qualidade = System.getProperty("qualidade", "A");
		List<File> images = new ArrayList<>();
		for (String image : System.getProperty("images", "").split(","))
			if (!image.isEmpty())
				images.add(new File(image).getAbsoluteFile());

		// Results are awaited here but read only through printResults.
		host.result(host.exec("ImagePicker", "hasReadPermission", "{}"));
		String request = host.exec("ImagePicker", "requestReadPermission", "{}");
		host.answerPermission(true);
		host.result(request);
		host.result(host.exec("ImagePicker", "hasReadPermission", "{}"));
		printResults();

		List<Uri> picks = new ArrayList<>();
		for (File image : images) {
			File saved = new File(host.dir("Pictures"), image.getName());
			Files.copy(image.toPath(), saved.toPath());
			// Dated one day back, well before the camera opens later on.
			picks.add(host.store(saved, System.currentTimeMillis() / 1000 - 86400));
		}
		String pictures = host.exec("ImagePicker", "getPictures", "{\"visCodigo\":\"" + vistoria + "\",\"qualidadeFoto\":\"" + qualidade + "\"}");
		// With no images this plays a cancelled picker. No prompt is answered here, because the
		// permission was granted above.
		host.pick(picks.toArray(new Uri[0]));
		host.result(pictures);
		printResults();
		printFiles(vistoria);

		String camera = host.exec("MultiCamera", "takePicture", "{\"rowid\":\"" + vistoria + "\",\"qualidade\":\"" + qualidade + "\"}");
		// Only the notice is confirmed; the permission is already granted.
		host.confirmNotice();
		host.shoot(images.toArray(new File[0]));
		host.result(camera);
		host.confirmDelete();
		printResults();
		printFiles(vistoria);
	}

	private void printResults() {
		// Resumes from the count printed so far, so each result prints once.
		for (; printed < host.sent.size(); printed++) {
			Host.Sent sent = host.sent.get(printed);
			PluginResult result = sent.result();
			System.out.println("result " + sent.callbackId() + " " + result.getStatus() + " " + result.getMessage());
		}
	}

	private void printFiles(String vistoria) throws IOException {
		Path files = host.activity.getFilesDir().toPath();
		// Walks the copies and the thumbs folder under files/<vistoria>/fotos in sorted order.
		try (Stream<Path> walk = Files.walk(files.resolve(vistoria + "/fotos"))) {
			for (Path image : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				// Reads only the image size, without decoding pixels.
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(image.toString(), bounds);
				System.out.println("file " + files.relativize(image) + " " + bounds.outWidth + "x" + bounds.outHeight);
			}
		}
	}
}
