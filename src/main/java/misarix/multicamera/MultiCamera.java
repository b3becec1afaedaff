/*
 * A Cordova plugin that opens the device's still-image camera, then finds the photos MediaStore
 * recorded since launch and imports them into a per-record folder. execute stores the options in
 * static fields, may show a one-time notice, checks media permissions and calls openCamera, which
 * records startTime and prepares <files>/<rowid>/fotos/thumbs. When the camera returns,
 * onActivityResult waits, queries recent MediaStore rows and filters them, and ajustarFotos writes
 * a thumbnail and a resized, rotated copy of each in a thread pool. finish sends the file names to
 * the JavaScript callback, and clearFiles then removes the gallery originals unless the caller
 * asked to keep them. The steps share instance and static fields, so they rely on this order of
 * calls.
 */
package misarix.multicamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiCamera extends CordovaPlugin {
	private static final String TAG = "MultiCameraPleno";
	private static final String TAKE_PICTURE_ACTION = "takePicture";
	/**
	 * createDir sets this to the files root, then moves it to the record's fotos folder;
	 * ajustarFotos and finish build their output paths from it.
	 */
	private static File appDir = null;
	/**
	 * Results are sent later from other threads and callbacks, so the id is kept and wrapped in a
	 * new CallbackContext each time.
	 */
	private String IDCALLBACK;
	/**
	 * Holds the MediaStore file paths found after a capture; it is rebuilt on each run and trimmed
	 * by removeBlackList.
	 */
	private List<String> capturedImages = new ArrayList<>();
	private static String visCodigo;
	String[] permissions = {};
	/**
	 * The three request codes are 1, 2 and 3. onActivityResult tells permission, camera and delete
	 * results apart by them.
	 */
	private static final Integer CODE_PERMISSION = 0x01;
	private static final Integer CODE_PHOTOS = CODE_PERMISSION + 1;
	private static final Integer CODE_DELETE = CODE_PERMISSION + 2;
	private static SharedPreferences preferences;
    private static SharedPreferences.Editor myEdit;
	private static final String[] PROJECTION = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA};
	/**
	 * Stays at Long.MAX_VALUE until openCamera stamps the launch time in milliseconds.
	 */
	private static long startTime = Long.MAX_VALUE;
	private static ProgressDialog PROGRESS = null;
	private static Boolean salvarNaGaleria = false;
	private static String qualidadeFoto = "A";
	/**
	 * Is 0 until isAfterStart first detects the units. Being static, it keeps its value across
	 * every later capture.
	 */
	private static int dateUnitState = 0;

	public static boolean isNightMode(Context context) {
		int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return nightMode == Configuration.UI_MODE_NIGHT_YES;		
	}
	private static Uri whichContentStore(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
	}
	/**
	 * MediaStore DATE_ADDED is in seconds while startTime is in milliseconds. The unit relation is
	 * guessed once from digit counts and kept in dateUnitState for every later call. Example:
	 * start 1700000000000 (13 digits) against end 1700000005 (10 digits) sets it to 3, so start
	 * becomes 1700000000. Equal timestamps count as after.
	 */
	private static boolean isAfterStart(long startDate, long endDate) {
		// Na primeira chamada, detecta se as datas estão em segundos ou milissegundos
		if(dateUnitState == 0){
			// If the digit counts match neither pair, the state stays 0, so no conversion is
			// applied and detection runs again on the next call.
			int startDateDigits = String.valueOf(startDate).length();
			int endDateDigits = String.valueOf(endDate).length();
			if (startDateDigits == endDateDigits) {
				dateUnitState = 1;
			} else if(startDateDigits == 10 && endDateDigits == 13) {
				dateUnitState = 2;
			} else if(startDateDigits == 13 && endDateDigits == 10) {
				dateUnitState = 3;
			}
		}
		if(dateUnitState == 2){	
			startDate *= 1000L;
		} else if(dateUnitState == 3){ 
			startDate /= 1000L;
		}
		long resultado = endDate - startDate;
		if(resultado < 0) {
			return false;
		}
		return true;
	}	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Preferences live in a private file named after the app package.
		preferences = cordova.getActivity().getApplicationContext().getSharedPreferences(cordova.getContext().getPackageName(), Context.MODE_PRIVATE);
        myEdit = preferences.edit();
	}
	private void initVariables() {
		capturedImages = new ArrayList<>();
		// Android 13 and later need only READ_MEDIA_IMAGES; older versions ask for the legacy read
		// and write storage pair.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			permissions = new String[] { Manifest.permission.READ_MEDIA_IMAGES };
		} else {
			permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		IDCALLBACK = callbackContext.getCallbackId();
		// The first argument must be a JSON object. Each key is optional, and an absent key leaves
		// the static value from the previous call in place.
		JSONObject dados = args.optJSONObject(0);
		if(dados.has("rowid")) 
			visCodigo = dados.getString("rowid");
		if(dados.has("salvar_fotos_galeria")) 
			salvarNaGaleria = dados.getBoolean("salvar_fotos_galeria");
		if(dados.has("qualidade")) 
			qualidadeFoto = dados.getString("qualidade");

		initVariables();
		if (action.equals(TAKE_PICTURE_ACTION)) {
			// The notice appears only while the flag is still true; alertInitial clears it before
			// it shows the dialog.
			if(preferences.getBoolean("show_alert_exclusion", true)) {
				alertInitial();
			} else {
				if(hasPermission(true))
					openCamera();
			}
		}
		return true;
	}
	private void alertInitial() {
		// Salvando no arquivo que não mostra o alerta.
		myEdit.putBoolean("show_alert_exclusion", false);
      	// commit writes synchronously, so the flag is saved before the dialog appears.
      	myEdit.commit();				
		int theme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
		if (isNightMode(cordova.getContext()))
			theme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
		AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity(),theme); //Irá reconhecer se está no tema DARK, para ajustar o Alert conforme.
		builder.setTitle("Atenção!");
		String mensagem_alerta= "Para otimização do APP, caso solicitar exclusão das fotos:<br><br><b>Permitir:</b> As fotos serão salvas na vistoria e excluídas da galeria do seu dispositivo móvel.<br><br><b>Negar:</b> As fotos serão salvas na vistoria, e também na galeria do seu dispositivo móvel.";
		builder.setMessage(Html.fromHtml(mensagem_alerta));
		// The dialog cannot be cancelled, so the camera opens only through OK, and only once
		// permissions are held.
		builder.setPositiveButton("OK", (dialog, which) -> {
			if(hasPermission(true))
				openCamera();
		});
		builder.setCancelable(false);
		builder.create().show();		
	}
	private void createDir() {
		appDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? cordova.getActivity().getExternalFilesDir(null) : cordova.getActivity().getFilesDir();
		File dir = new File(appDir.getAbsolutePath() + "/" + visCodigo + "/fotos/thumbs");
		// The canonical-path check keeps a rowid containing ".." from reaching outside the files
		// root. On failure an error result is sent and appDir stays at the root.
		if (!isInside(appDir, dir) || (!dir.exists() && !dir.mkdirs())) {
			CallbackContext callbackContext = new CallbackContext(IDCALLBACK, webView);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Can't access or make Movies directory"));
			return;
		}
		appDir = new File(appDir.getAbsolutePath() + "/" + visCodigo + "/fotos/");
	}
	/**
	 * The separator suffix keeps "/a/b" from matching a sibling such as "/a/bc".
	 */
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	private void openCamera() {
		// The time is stamped before launch, so every photo MediaStore adds while the camera is
		// open counts as new.
		startTime = System.currentTimeMillis();
		Intent intentPhoto = new Intent();
		intentPhoto.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
		intentPhoto.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);		
		createDir();
		try {
			// The result comes back through onActivityResult with CODE_PHOTOS.
			cordova.startActivityForResult(this, intentPhoto, CODE_PHOTOS);
		} catch (Exception e){
			Toast.makeText(cordova.getActivity(),"Falha ao abrir a câmera. " + e.getMessage(),Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Finds the MediaStore row whose DATA column equals the absolute path and deletes only the
	 * first match. clearFiles uses this path below Android R, and any exception is ignored.
	 */
	private void deleteImage(File file) {
		try {
			String[] projection = {MediaStore.Images.Media._ID};
			String where = MediaStore.Images.Media.DATA + " = ?";
			String[] selectionArgs = {file.getAbsolutePath()};
			Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			ContentResolver contentResolver = this.cordova.getActivity().getContentResolver();
			Cursor c = contentResolver.query(queryUri,projection,where,selectionArgs,null);
			if (c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
				Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,id);
				contentResolver.delete(deleteUri,null,null);
			}
			c.close();
		} catch (Exception e) {

		}
	}
	/**
	 * Checks every permission in the list, and when autoRequest is set, asks for all of them at
	 * once under CODE_PERMISSION.
	 */
	public boolean hasPermission(Boolean autoRequest) {
		boolean hasAllPermissions = true;
		for (String permission : permissions) {
			if (!PermissionHelper.hasPermission(this, permission)) {
				hasAllPermissions = false;
			}
		}
		if(autoRequest && !hasAllPermissions)
			cordova.requestPermissions(this, CODE_PERMISSION, permissions);
		return hasAllPermissions;
	}
	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		// Any denial ends the flow with no result sent. An empty grantResults array skips the loop
		// and opens the camera.
		for (int r : grantResults) {
			if (r == PackageManager.PERMISSION_DENIED) {
				return;
			}
		}
		openCamera();
	}
	/**
	 * Runs on a Cordova worker thread and blocks it for up to 60 seconds while the pool works.
	 */
	private void ajustarFotos() {
		if(capturedImages == null || capturedImages.size() == 0)
			return;
    	// Uses half the cores and at least one thread; for example, 8 cores give 4 threads.
    	int numThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
		ExecutorService executor = Executors.newFixedThreadPool(numThreads);
		Object lock = new Object();
		for (int i = 0; i < capturedImages.size(); i++) {
			final int index = i;
			executor.submit(() -> {
				File originalFile = new File(capturedImages.get(index));
				// The imported copy keeps the source file name inside the record's fotos folder.
				File imageFile = new File(appDir.getPath(), originalFile.getName());
				try {
					File dir = new File(appDir.getAbsolutePath() + "/thumbs");
					if (!dir.exists() && !dir.mkdirs()) {
						CallbackContext callbackContext = new CallbackContext(IDCALLBACK, webView);
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Can't access or make Movies directory"));
						return;
					}
					// The thumbnail goes to fotos/thumbs, sized by the current quality letter.
					DrawUtils.makeThumb(originalFile,dir,qualidadeFoto);	
					BitmapFactory.Options options = new BitmapFactory.Options();	
					Bitmap bitmap = BitmapFactory.decodeFile(originalFile.getAbsolutePath(), options);
					// The full copy is capped at 1500 px on its longer side, then turned by its
					// EXIF orientation before it is saved as JPEG 90.
					bitmap = DrawUtils.resizeBitmap(bitmap, 1500);
					Matrix matrix = DrawUtils.orientation(originalFile);
					Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					FileOutputStream out = new FileOutputStream(imageFile);
					rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();
				} catch (Exception e) {
					capturedImages.remove(index);
				}
				// Progress is posted to the UI thread as index + 1. Tasks finish in any order, so
				// the bar shows the index of the task that finished last.
				synchronized (lock) {
					cordova.getActivity().runOnUiThread(() -> {						
						PROGRESS.setProgress(index + 1);
					});
				}
			});
		}
		// shutdown stops new submissions, and awaitTermination then waits for the queued tasks to
		// finish.
		executor.shutdown();
		try {
			// Aguarda a finalização de todas as threads ou um tempo máximo
			if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		// The result is sent before clearFiles starts on its own thread, so deleting the originals
		// never delays the callback.
		finish();
		new Thread(this::clearFiles).start();
	}

	/**
	 * Only bare file names are sent, as a JSON string such as ["IMG_1.jpg"]. A null or empty list
	 * sends "[]".
	 */
	private void finish() {
		if(capturedImages != null && capturedImages.size() != 0) {
			List<String> arrayFotos = new ArrayList<>();
			for (int i = 0; i < capturedImages.size(); i++) {
				try {
					File originalFile = new File(capturedImages.get(i));
					File receivedFile = new File(appDir.getPath()+"/" + originalFile.getName());
					arrayFotos.add(receivedFile.getName());
				} catch (Exception error) {
				}
			}
			JSONArray jsonArrayTemp = new JSONArray();
			for (String foto : arrayFotos) {
				jsonArrayTemp.put(foto);
			}
			CallbackContext callbackContext = new CallbackContext(IDCALLBACK, webView);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonArrayTemp.toString()));
		} else {
			CallbackContext callbackContext = new CallbackContext(IDCALLBACK, webView);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "[]"));
		}
		if(PROGRESS != null)
			PROGRESS.dismiss();
	}
	/**
	 * When salvarNaGaleria is true, nothing is removed. Below Android R each file is deleted
	 * through the resolver; on R and later the URIs are gathered and passed to the system delete
	 * dialog.
	 */
	private void clearFiles() {
		List<Uri> urisList = new ArrayList<>();
		if(!salvarNaGaleria) {
			if(capturedImages != null && capturedImages.size() != 0) {
				for (int i = 0; i < capturedImages.size(); i++) {
					File file = new File(capturedImages.get(i));
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
						deleteImage(file);
					} else {
						Uri uri = getContentUriId(file);
						urisList.add(uri);
					}
				}
			}
			if (urisList.size() > 0) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
					PendingIntent pi = MediaStore.createDeleteRequest(cordova.getActivity().getContentResolver(), urisList);						
					try {
						// Routes the CODE_DELETE result back to this plugin's onActivityResult.
						cordova.setActivityResultCallback(this);
						cordova.getActivity().startIntentSenderForResult(pi.getIntentSender(), CODE_DELETE, null, 0, 0, 0);
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				}
			}
		}		
	}
	/**
	 * Looks up the row id by path; if no row matches, it returns a URI ending in id 0.
	 */
	private Uri getContentUriId(File file) {
		String[] projection = { MediaStore.Images.Media._ID };
		Cursor cursor = cordova.getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=?", new String[] { file.getPath() }, null);
		long id = 0;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				id = cursor.getLong(idIndex);
			}
			cursor.close();
		}
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_PERMISSION && hasPermission(false)) {
			openCamera();
		} else if (requestCode == CODE_PHOTOS) {
			int theme = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
			if (isNightMode(cordova.getContext()))
				theme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
			// A spinner covers the wait while photos are identified.
			PROGRESS = new ProgressDialog(cordova.getContext(),theme);				
			PROGRESS.setProgressStyle(ProgressDialog.STYLE_SPINNER);				
			PROGRESS.setTitle("Identificando fotos capturadas ...");				
			PROGRESS.setCancelable(false);
			PROGRESS.show();
			Runnable processCaptures = () -> {
				// The 3-second pause lets MediaStore index the last shots before the query runs.
				sleep(3000);
				capturedImages = getTakePhoto(); // Identifica a(s) foto(s) capturada(s) desde a abertura da câmera
				// The query returns the newest rows first, so reversing the list puts the photos
				// in capture order.
				Collections.reverse(capturedImages);
				removeBlackList();
				if (capturedImages != null && capturedImages.size() > 0) {
					// The dialog swap is posted to the UI thread, while ajustarFotos starts at
					// once on this worker.
					cordova.getActivity().runOnUiThread(() -> {						
						PROGRESS.dismiss();
						int themeImport = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
						if (isNightMode(cordova.getContext()))
							themeImport = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
						PROGRESS = new ProgressDialog(cordova.getContext(),themeImport);
						PROGRESS.setTitle("Importando fotos ...");
						PROGRESS.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						PROGRESS.setProgress(0);
						PROGRESS.setMax(capturedImages.size());
						PROGRESS.setCancelable(false);
						PROGRESS.show();
					});					
					ajustarFotos();
				} else {
					finish();
				}
				cordova.getActivity().finishActivity(1); // Sai da activity da camera
			};
			cordova.getThreadPool().execute(processCaptures);
		} else if (requestCode == CODE_DELETE && resultCode == Activity.RESULT_OK) {
			for (int i = 0; i < capturedImages.size(); i++) {
				File f = new File(capturedImages.get(i));
				f.delete();
			}
		}
	}
	/**
	 * Matches case-insensitively anywhere in the full path. Stepping f back after a removal keeps
	 * the shifted next entry from being skipped.
	 */
	void removeBlackList() {
		String[] blackList = { "whatsapp"};
		for (int f = 0; f < capturedImages.size(); f++) {
			for (int b = 0; b < blackList.length; b++) {
				if (capturedImages.get(f).toLowerCase().contains(blackList[b].toLowerCase())) {
					capturedImages.remove(f);
					f--;
					break;
				}
			}
		}
	}
	private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns paths of images added since startTime, or null if the query fails. Only the 150
	 * newest rows are checked.
	 */
	public List<String> getTakePhoto() {
		Uri contentStore = whichContentStore();
		List<String> imgList;
		try (Cursor cur = queryImgDB(contentStore)) {
			if (cur == null) {
				return null;
			}
			imgList=new ArrayList<>(cur.getCount());
			cur.moveToFirst();		
			while (!cur.isAfterLast()) {
				// DATE_ADDED is read as a raw number; isAfterStart handles the unit mismatch with
				// startTime.
				final long dateAdded = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
				if (isAfterStart(startTime, dateAdded)) {
					imgList.add(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA)));
				}
				cur.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return imgList;
	}
	/**
	 * Both branches return the 150 newest rows by DATE_ADDED. Android R and later use Bundle query
	 * arguments, and older versions append LIMIT to the sort string.
	 */
	private Cursor queryImgDB(Uri contentStore) {
	        String orderBy = MediaStore.Images.Media.DATE_ADDED;
	        String[] orderBys = new String[]{orderBy};
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
	            Bundle builderBundle = new Bundle();
	            builderBundle.putInt(ContentResolver.QUERY_ARG_LIMIT, 150);
	            builderBundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, orderBys);
	            builderBundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            	return this.cordova.getActivity().getContentResolver().query(contentStore, PROJECTION, builderBundle, null);
	        } else {
		  	return this.cordova.getActivity().getContentResolver().query(contentStore, PROJECTION, null, null, orderBy + " DESC LIMIT 0,150");
	        }
	}
}
