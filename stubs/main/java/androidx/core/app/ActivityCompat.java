// Stand-in for androidx.core's ActivityCompat, which no registry here serves: only the call that
// MainActivity makes, over the platform's own permission request.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
