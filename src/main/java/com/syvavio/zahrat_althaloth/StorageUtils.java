package com.syvavio.zahrat_althaloth;

import android.os.Environment;

final class StorageUtils
{
    private StorageUtils() {
    }

    /** true when external storage is mounted and writable */
    static boolean isStorageAvailable() {
        // Read-only media (MEDIA_MOUNTED_READ_ONLY) do not match, so they count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
