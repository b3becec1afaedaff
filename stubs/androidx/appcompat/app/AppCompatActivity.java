// Stand-in for androidx.appcompat's AppCompatActivity, the activity type that Cordova 14 hands to
// its plugins. The real AAR needs Android's resource merging (Theme.AppCompat), which this Maven
// build lacks; the plugins only use what android.app.Activity already has.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike AppCompat's class, this adds nothing to Activity.
 */
public class AppCompatActivity extends Activity {
}
