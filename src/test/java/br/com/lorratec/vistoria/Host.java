/*
 * Runs Cordova's plugin bridge inside a Robolectric test and plays the user and the system screens
 * the plugins wait on. The constructor registers MediaStoreProvider under the media store
 * authority and reads the plugin entries from config.xml. It then builds a PluginManager over a
 * proxy web view that only records results in sent. A test calls exec, answers what the plugin
 * shows in order (notice, permission prompt, picker or camera, delete confirmation), then reads
 * result. Every waiting helper goes through waitFor, which keeps running the main looper so work
 * the plugins post there can proceed.
 */
package br.com.lorratec.vistoria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xmlpull.v1.XmlPullParser;

import standin.MediaStoreProvider;

/**
 * The app's side of the plugins under Robolectric: an activity, Cordova's own CordovaInterfaceImpl
 * and PluginManager over res/xml/config.xml, and a web view that keeps each plugin result. The
 * system screens (permission prompt, camera, picker, delete confirmation) are played by hand.
 */
public class Host {
	/**
	 * One result handed to the web view, with the callback id it was sent for.
	 */
	public record Sent(String callbackId, PluginResult result) {}

	/**
	 * setup() takes the activity through create, start and resume, so it can start screens and
	 * request permissions.
	 */
	public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
	/**
	 * Synchronized because plugins may send results from threads other than the test's. Iterating
	 * still needs a lock on the list, as find does.
	 */
	public final List<Sent> sent = Collections.synchronizedList(new ArrayList<>());
	public final PluginManager plugins;
	/**
	 * The permission request already answered, compared by reference, so answerPermission never
	 * answers the same prompt twice.
	 */
	private ShadowActivity.PermissionsRequest answered;
	/**
	 * Counter that makes each callback id unique within this host.
	 */
	private int calls;

	public Host() throws Exception {
		// Registered before any plugin exists, so content-resolver calls under
		// MediaStore.AUTHORITY reach the in-memory table.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ConfigXmlParser config = new ConfigXmlParser();
		XmlPullParser xml = Xml.newPullParser();
		// The path is relative to the working directory, so the tests must run from the module
		// folder.
		xml.setInput(new FileReader("src/main/res/xml/config.xml"));
		config.parse(xml);
		// Only sendPluginResult is recorded; Cordova passes the result first and the callback id
		// second. Any other call returns false when its method returns boolean, and null
		// otherwise.
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
			if (method.getName().equals("sendPluginResult"))
				sent.add(new Sent((String) args[1], (PluginResult) args[0]));
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
		plugins = new PluginManager(webView, cordova, config.getPluginEntries());
		// Hands the plugin manager to the interface, which routes permission and activity results
		// to the plugins.
		cordova.onCordovaInit(plugins);
	}

	/** What JS's cordova.exec(service, action, [options]) hands to the bridge; returns the callback id. */
	public String exec(String service, String action, String options) {
		// For example, the third call for ImagePicker on this host gives "ImagePicker3". The
		// options object is wrapped in brackets because the bridge takes a JSON array of
		// arguments.
		String callbackId = service + (++calls);
		plugins.exec(service, action, callbackId, "[" + options + "]");
		return callbackId;
	}

	public void waitFor(BooleanSupplier done) {
		// Polls for up to 30 seconds, idling the main looper between 20 ms naps; running out fails
		// the test. The last idle lets tasks posted alongside the awaited event run before the
		// caller checks.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first result sent for the callback id. */
	public PluginResult result(String callbackId) {
		// A later result for the same id, such as one sent while the callback is kept, is never
		// returned.
		waitFor(() -> find(callbackId) != null);
		return find(callbackId);
	}

	private PluginResult find(String callbackId) {
		// Streaming over a synchronized list is not atomic, so the lock keeps a concurrent add
		// from breaking the walk.
		synchronized (sent) {
			return sent.stream().filter(s -> s.callbackId().equals(callbackId)).map(Sent::result).findFirst().orElse(null);
		}
	}

	/** The user answers the next permission prompt. */
	public void answerPermission(boolean grant) throws JSONException {
		// Waits for a request that differs from the last one answered. A grant is applied to the
		// shadow application first, so later permission checks in the plugin agree with the
		// answer. Every requested permission gets the same result.
		waitFor(() -> shadowOf(activity).getLastRequestedPermission() != answered);
		answered = shadowOf(activity).getLastRequestedPermission();
		if (grant)
			shadowOf(activity.getApplication()).grantPermissions(answered.requestedPermissions);
		int[] results = new int[answered.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		cordova.onRequestPermissionResult(answered.requestCode, answered.requestedPermissions, results);
	}

	/** The user presses OK on the notice that is showing. */
	public void confirmNotice() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Presses the positive button of the most recent dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The screen that a plugin started for a result. */
	public ShadowActivity.IntentForResult screen() {
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		// The get consumes the started intent, so the next call waits for a newer screen.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The document picker returns these URIs; none is a cancel. */
	public void pick(Uri... uris) {
		int requestCode = screen().requestCode;
		// No URIs means the user backed out: RESULT_CANCELED with no data.
		if (uris.length == 0) {
			cordova.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			return;
		}
		// The first URI creates the ClipData and the rest are added to it, so the plugin reads
		// every pick from the clip.
		ClipData clip = ClipData.newRawUri(null, uris[0]);
		for (int i = 1; i < uris.length; i++)
			clip.addItem(new ClipData.Item(uris[i]));
		Intent data = new Intent();
		data.setClipData(clip);
		cordova.onActivityResult(requestCode, Activity.RESULT_OK, data);
	}

	/** The camera saves these photos into DCIM and the media store, dated now. */
	public List<File> shoot(File... photos) throws IOException {
		int requestCode = screen().requestCode;
		List<File> saved = new ArrayList<>();
		for (File photo : photos) {
			// Each copy keeps its source name in the cache's DCIM/Camera folder, and Files.copy
			// fails if that name already exists. DATE_ADDED is in seconds, as the media store
			// keeps it. The result carries no data, so the plugin has to find the new photos in
			// the media store.
			File copy = new File(dir("DCIM/Camera"), photo.getName());
			Files.copy(photo.toPath(), copy.toPath());
			store(copy, System.currentTimeMillis() / 1000);
			saved.add(copy);
		}
		cordova.onActivityResult(requestCode, Activity.RESULT_OK, null);
		return saved;
	}

	/** The user allows the delete request: the media store drops the rows, then the app is told. */
	public void confirmDelete() {
		waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// Sending the PendingIntent the provider answered with starts its confirmation intent. The
		// URIs to delete come from whichever extra holds ClipData. Rows are deleted before the app
		// hears RESULT_OK, so its checks see them gone.
		request.send();
		Intent confirm = shadowOf(activity.getApplication()).getNextStartedActivity();
		ClipData uris = null;
		for (String key : confirm.getExtras().keySet())
			if (confirm.getExtras().get(key) instanceof ClipData clip)
				uris = clip;
		for (int i = 0; i < uris.getItemCount(); i++)
			activity.getContentResolver().delete(uris.getItemAt(i).getUri(), null, null);
		cordova.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
	}

	/**
	 * Adds a row for an existing file and returns its .../media/<id> URI. The provider's query,
	 * delete and openFile all resolve that URI to the row.
	 */
	public Uri store(File image, long dateAdded) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, image.getName());
		values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
		return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public File dir(String path) {
		// Under the activity's cache folder; mkdirs also makes missing parents and does nothing
		// for a folder that already exists.
		File dir = new File(activity.getCacheDir(), path);
		dir.mkdirs();
		return dir;
	}

	public static boolean red(int pixel) {
		// The thresholds are loose so that JPEG colour error and scaling still read as red, while
		// blue reads as not red.
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	/** A photo whose left half is red and right half blue, with the given EXIF orientation. */
	public File photo(String path, int width, int height, int exifOrientation) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(bitmap).drawRect(0, 0, width / 2f, height, red);
		File file = new File(dir(new File(path).getParent()), new File(path).getName());
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG only for a .png path; JPEG at quality 95 otherwise.
			bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		}
		// The tag is written into the saved file, so it must come after compress. An orientation
		// of 0 leaves the file without a tag.
		if (exifOrientation != 0) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
			exif.saveAttributes();
		}
		return file;
	}
}
