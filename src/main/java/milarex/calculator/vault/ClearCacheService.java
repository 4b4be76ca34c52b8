/*
 * Deletes the .noMedia folder under the app's data directory on external storage in one pass, then
 * stops itself.
 */
package milarex.calculator.vault;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Deletes the copies that sharing left in the app's .noMedia folder.
 */
public class ClearCacheService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// deleteQuietly removes the folder with its contents and returns false instead of throwing
		// when it is missing or cannot be removed.
		FileUtils.deleteQuietly(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/.noMedia"));
		stopSelf();
		// Not restarted if killed, since the work is done at once.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
