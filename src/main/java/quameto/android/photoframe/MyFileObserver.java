package quameto.android.photoframe;

import android.content.Intent;
import android.os.FileObserver;

/**
 * Watches one folder. When a picture is created, moved in, deleted or moved out, the event is
 * noted in FileAccessLogStatic and FS2DBBridge syncs the folder with the DB.
 */
public class MyFileObserver extends FileObserver {
	private String folder;

	public MyFileObserver(String path) {
		// Only these four events are watched; a picture changed in place raises none of them.
		super(path, FileObserver.CREATE | FileObserver.MOVED_TO | FileObserver.DELETE | FileObserver.MOVED_FROM);
		folder = path;
	}

	@Override
	public void onEvent(int event, String path) {
		// An event can come without a file name; it is ignored.
		if (path == null)
			return;
		String name = path.toLowerCase();
		// The match ignores case, so "IMG.JPG" passes.
		if (!(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp")))
			return;
		FileAccessLogStatic.accessLogMsg += event + " " + folder + "/" + path + "\n";

		Intent intent = new Intent(PhotoFrame.ctx, FS2DBBridge.class);
		// Needed because ctx is the application context, not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("PhotoFrame.command", "syncFolder");
		// The whole folder is synced, not just the one file.
		intent.putExtra("PhotoFrame.path", folder);
		PhotoFrame.ctx.startActivity(intent);
	}
}
