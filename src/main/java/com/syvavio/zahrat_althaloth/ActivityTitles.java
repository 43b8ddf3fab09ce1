package com.syvavio.zahrat_althaloth;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The titles of the app's activities, by their index in activity_000_classes. */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The activity's label, or the app's for an index that names none. */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Any index outside the array, negative ones included, skips the lookup and takes the
        // app's label.
        if (index >= 0 && index < classNames.length) {
            try {
                // The array holds class names relative to the package, so the package name is put
                // in front.
                ComponentName activity = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(activity, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
