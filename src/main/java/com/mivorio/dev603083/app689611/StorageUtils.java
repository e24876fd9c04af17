package com.mivorio.dev603083.app689611;

import android.os.Environment;

public final class StorageUtils {
	private StorageUtils() {
	}

	public static boolean isExternalAvailable() {
		// True only when external storage is mounted with read and write access.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
