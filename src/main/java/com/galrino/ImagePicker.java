/*
 * Serves three actions from the web layer: opening the system document picker for images,
 * reporting whether media read permission is held, and requesting it. Picking first checks the
 * permissions chosen for the SDK level; if any is missing, a prompt is raised and
 * onRequestPermissionResult either reopens the picker or answers an empty list. The picker result
 * copies each chosen document into appDir under a random name. A background thread then makes a
 * thumbnail of each copy, shrinks it, turns it upright by its EXIF tag and overwrites it, showing
 * progress in a spinner dialog, and finally sends the list of paths. The callbackContext and
 * appDir fields are set on every execute call and read by these later callbacks, so a new execute
 * before they run changes where and to whom they answer.
 */
package com.galrino;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import misarix.multicamera.DrawUtils;

/**
 * Cordova plugin that lets the user pick images and stores optimized copies in the app directory.
 */
public class ImagePicker extends CordovaPlugin {
    /**
     * Matched against the action string given to execute. Any other action gets no callback,
     * although execute still returns true.
     */
    private static final String ACTION_GET_PICTURES = "getPictures";
    private static final String ACTION_HAS_PERMISSION = "hasReadPermission";
    private static final String ACTION_REQUEST_PERMISSION = "requestReadPermission";

    /**
     * onActivityResult only processes results carrying this code. The two permission codes tell
     * onRequestPermissionResult whether to reopen the picker (199) or just report the grant (200).
     */
    private static final int PICK_IMAGE = 100;
    private static final Integer CODE_PERMISSION = 199;
    private static final Integer CODE_PERMISSION_EXTERNAL = 200;
    /**
     * Static, so a value passed once in options stays in effect for later calls that omit it, even
     * on other instances. It is handed unchanged to DrawUtils.makeThumb.
     */
    private static String qualidadeFoto = "A";
    /**
     * Quality for every re-encoded image. Android ignores the quality hint for PNG, which is
     * lossless.
     */
    private final int quality = 100;
    private final String TAG = "ImagePicker";
    /**
     * Reset on every execute to the app's files directory, then optionally narrowed by visCodigo.
     * The picker result reads it later to place copies and thumbnails.
     */
    private File appDir;
    private CallbackContext callbackContext;

    private String[] permissions = {};

    /**
     * Returns a new upright bitmap only for the 90, 180 and 270 degree tags; for any other tag it
     * returns the same object untouched. Once a rotated copy is returned, the input has been
     * recycled and must not be drawn.
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, File file) throws IOException {

        ExifInterface ei = new ExifInterface(file.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Log.e("TAG", "rotateImageIfRequired: " + orientation);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * The rotation turns around the origin, and createBitmap shifts the result so it fits, so
     * width and height swap for 90 and 270; e.g. 4000x3000 becomes 3000x4000. Filtering is on to
     * smooth the resampled pixels.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    @Override
    public boolean execute(String action, JSONArray inputs, CallbackContext callbackContext) throws JSONException {


        // From Android 13 (TIRAMISU), image reads are granted by READ_MEDIA_IMAGES alone; older
        // levels need both storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissions = new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES
            };
        else
            permissions = new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        // Kept so the permission and picker callbacks, which arrive later, answer this same call.
        this.callbackContext = callbackContext;

        // Uses the app-specific external directory when storage is mounted, otherwise internal
        // storage.
        appDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? cordova.getActivity().getExternalFilesDir(null) : cordova.getActivity().getFilesDir();

        // optJSONObject yields null when the first input is missing or is not an object, so every
        // option is optional.
        JSONObject options = inputs.optJSONObject(0);
        if (options != null) {
            if (options.has("qualidadeFoto")) {
                qualidadeFoto = options.getString("qualidadeFoto");
            }
            if (options.has("visCodigo")) {
                String visCodigo = options.getString("visCodigo");
                // Images for each visCodigo go under <base>/<visCodigo>/fotos/. The picker's
                // result creates the folder and its thumbs/ before the copies.
                appDir = new File(appDir.getAbsolutePath() + "/" + visCodigo + "/fotos/");
            }
        }

        Log.d(TAG, "execute: " + action);
        // Putting the constant first means a null action matches nothing instead of throwing.
        if (ACTION_GET_PICTURES.equals(action)) {
            openActivity();
        } else if (ACTION_HAS_PERMISSION.equals(action)) {
            hasPermissionCordova();
        } else if (ACTION_REQUEST_PERMISSION.equals(action)) {
            // Runs on the thread pool. When a prompt is shown, the answer is sent from
            // onRequestPermissionResult. If permission is already granted, no request is made and
            // true is sent here.
            Runnable runnable = () -> {
                // When this returns false, hasPermission has already raised the prompt, and the
                // answer comes from onRequestPermissionResult.
                if (hasPermission(true, CODE_PERMISSION_EXTERNAL))
                    this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            };
            cordova.getThreadPool().execute(runnable);
        }

        return true;
    }

    /**
     * Without permission it returns right after the prompt is raised. The picker is then opened
     * again from onRequestPermissionResult under CODE_PERMISSION.
     */
    private void openActivity() {
        if (!hasPermission(true, CODE_PERMISSION))
            return;
        // Multiple selection is allowed, so results come back either as ClipData or as a single
        // data URI.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        cordova.startActivityForResult(this, intent, PICK_IMAGE);
    }

    /**
     * Checks without prompting and answers at once.
     */
    private void hasPermissionCordova() {
        boolean result = hasPermission(false, CODE_PERMISSION_EXTERNAL);
        this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }

    /**
     * The result is true only if every listed permission is held, and true for an empty list. The
     * prompt asks for the whole array, not just the missing ones.
     */
    private boolean hasPermission(Boolean request, Integer code) {
        boolean hasPermission = true;
        for (String permission : permissions) {
            if (!PermissionHelper.hasPermission(this, permission))
                hasPermission = false;
        }
        if (request && !hasPermission) {
            cordova.requestPermissions(this, code, permissions);
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // Any denial makes the whole answer false. An empty grantResults array counts as granted.
        boolean hasPermission = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                hasPermission = false;
                break;
            }
        }
        Log.d(TAG, "onRequestPermissionResult: " + requestCode + " -- result: " + hasPermission);
        // The picker flow reopens itself once permission is granted. On denial it answers an
        // empty list, as a cancelled picker does.
        if (requestCode == CODE_PERMISSION) {
            if (hasPermission)
                openActivity();
            else
                this.callbackContext.success(new JSONArray());
        } else if (requestCode == CODE_PERMISSION_EXTERNAL) {
            this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, hasPermission));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked. A call with another request code or no data answers an
        // empty list.
        if (requestCode == PICK_IMAGE && data != null) {
            ArrayList<String> picturesReference = new ArrayList<String>();
            // mkdirs also creates appDir itself, including any visCodigo/fotos/ path, before the
            // copies are written into it.
            new File(appDir, "thumbs").mkdirs();
            // ClipData carries a multiple selection; a single pick arrives through getData
            // instead.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();

                    // A failed copy adds null. In the worker, new File(null) then throws, and the
                    // catch drops that entry.
                    picturesReference.add(copyContentUriToFile(uri, appDir));
                }
            } else {
                picturesReference.add(copyContentUriToFile(data.getData(), appDir));
            }
            if (!picturesReference.isEmpty()) {
                // The dialog theme follows the system night mode.
                int style = isNightMode() ? ProgressDialog.THEME_DEVICE_DEFAULT_DARK : ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT;
                ProgressDialog progressDialog = new ProgressDialog(cordova.getActivity(), style);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setTitle("Otimizando fotos ...");
                progressDialog.setMessage("Esse processo pode demorar ...");
                progressDialog.show();


                // Decoding and re-encoding run off the UI thread; dialog updates are posted back
                // through runOnUiThread. A failure on one image is logged and skipped, so the
                // result holds only the rewritten paths, in selection order.
                new Thread(() -> {
                    ArrayList<String> arquivosOtimizados = new ArrayList<>();
                    for (int i = 0; i < picturesReference.size(); i++) {
                        try {
                            String image = picturesReference.get(i);

                            Log.d(TAG, "onActivityResult: " + "picture" + image);
                            File fileImg = new File(image);
                            // The thumbnail is made from the unmodified copy before the copy is
                            // overwritten.
                            DrawUtils.makeThumb(fileImg, new File(appDir.getAbsolutePath() + "/thumbs/"), qualidadeFoto);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            Bitmap bitmap = BitmapFactory.decodeFile(fileImg.getAbsolutePath(), options);

                            bitmap = DrawUtils.resizeBitmap(bitmap, 1500);

                            // orientation returns null when EXIF cannot be read, and createBitmap
                            // with a null matrix keeps the pixels unrotated.
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), orientation(fileImg), true);

                            // The copy is overwritten in place. The format is chosen by a
                            // case-sensitive ".png" suffix; any other name is written as JPEG.
                            try (FileOutputStream fileOutputStream = new FileOutputStream(fileImg)) {
                                if (fileImg.getName().endsWith(".png"))
                                    bitmap.compress(Bitmap.CompressFormat.PNG, quality, fileOutputStream);
                                else
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
                                fileOutputStream.flush();
                            }
                            // The lambda needs an effectively final copy of the loop index.
                            int finalI = i;
                            cordova.getActivity().runOnUiThread(() -> {
                                progressDialog.setMessage("Esse processo pode demorar ... \n(" + (finalI + 1) + "/" + picturesReference.size() + ")");
                            });
                            arquivosOtimizados.add(fileImg.getPath());

                        } catch (Exception e) {
                            Log.e(TAG, "onActivityResult: " + e);
                        }
                    }
                    // The dismissal is posted to the UI thread before the success result is sent.
                    cordova.getActivity().runOnUiThread(progressDialog::dismiss);
                    JSONArray results = new JSONArray(arquivosOtimizados);
                    callbackContext.success(results);
                }).start();

            } else {
                JSONArray results = new JSONArray();
                callbackContext.success(results);
            }
        } else {
            JSONArray results = new JSONArray();
            callbackContext.success(results);
        }
    }

    /**
     * Returns the absolute path of the copy, or null when the name is null, the stream cannot be
     * opened, or the copy fails. getExtension gives an empty string for a name without a dot, so
     * such a copy ends with a trailing dot.
     */
    public String copyContentUriToFile(Uri contentUri, File destinationDirectory) {
        ContentResolver contentResolver = cordova.getActivity().getContentResolver();
        String fileName = getFileName(contentUri);
        String fileExtension = FilenameUtils.getExtension(fileName);
        if (fileExtension == null) {
            return null;
        }
        // A random name keeps picks with the same display name apart; e.g. "photo.jpg" becomes
        // "<uuid>.jpg".
        String newFileName = UUID.randomUUID().toString() + "." + fileExtension;
        File destinationFile = new File(destinationDirectory, newFileName);

        try (InputStream inputStream = contentResolver.openInputStream(contentUri)) {
            if (inputStream == null) {
                return null;
            }
            try (OutputStream outputStream = new FileOutputStream(destinationFile)) {
                byte[] buffer = new byte[4096];
                int length;
                // The stream is copied in 4096-byte chunks so large images are never held in
                // memory at once. Both streams are closed even if read or write throws.
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }
            return destinationFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs. It falls back to the last path segment
     * for other schemes or when no row is returned.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = cordova.getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    /**
     * Returns null when the EXIF data cannot be read.
     */
    public Matrix orientation(File image) {
        try {
            ExifInterface exif = new ExifInterface(image.getAbsolutePath());
            // Only the EXIF tags for 90, 180 and 270 degrees turn the matrix. Mirrored
            // orientations fall through to an identity matrix.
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
        }
        return null;
    }

    private boolean isNightMode() {
        // Masks uiMode down to its night bits before comparing.
        int nightModeFlags = cordova.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Cordova calls this when the activity was recreated while the picker was open. Restoring the
     * callback lets the pick result still reach the caller.
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * Resolves a URI to a file path. It tries MediaStore's DATA column first; otherwise it decodes
     * the content into a temp JPEG, decodes that again, rotates it by EXIF, overwrites it and
     * returns the temp path. It returns null if both routes fail.
     */
    public String getPath(Context context, Uri uri) {
        final String[] projection = {MediaStore.Images.Media.DATA};
        ContentResolver cr = context.getContentResolver();
        Cursor metaCursor = cr.query(uri, projection, null, null, null);
        String path = null;
        if (metaCursor != null) {
            if (metaCursor.moveToFirst()) {
                path = metaCursor.getString(metaCursor.getColumnIndexOrThrow(projection[0]));
            }
            metaCursor.close();
        }
        if (path == null) {
            // uri to file
            try {
                // createTempFile places the file in the platform temp directory.
                File temp = File.createTempFile("tmp_" + UUID.randomUUID().toString(), ".jpg");
                Bitmap b;
                try (InputStream is = context.getContentResolver().openInputStream(uri);
                     OutputStream os = new FileOutputStream(temp)) {
                    b = BitmapFactory.decodeStream(is);
                    b.compress(Bitmap.CompressFormat.JPEG, quality, os);
                    os.flush();
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                b = BitmapFactory.decodeFile(temp.getAbsolutePath(), options);
                // After a rotation the earlier bitmap is recycled, so only the returned one is
                // compressed below.
                b = rotateImageIfRequired(b, temp);

                try (OutputStream os = new FileOutputStream(temp)) {
                    b.compress(Bitmap.CompressFormat.JPEG, quality, os);
                    os.flush();
                }
                path = temp.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }
}
