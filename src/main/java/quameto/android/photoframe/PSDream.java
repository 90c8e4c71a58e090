/*
 * Runs as a daydream that, when its window attaches, becomes fullscreen and non-interactive, holds
 * a wake lock and launches the PhotoFrame activity with a "daydream" extra. The lock taken in
 * onAttachedToWindow is released in onDetachedFromWindow, so the two callbacks must stay paired.
 */
package quameto.android.photoframe;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.service.dreams.DreamService;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class PSDream extends DreamService {
	private PowerManager.WakeLock wl;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Exit dream upon user touch
		setInteractive(false);
		// Hide system UI
		setFullscreen(true);
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // These flags keep the screen fully on, turn it on when the lock is acquired, and keep it
        // lit briefly after release.
        wl = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK |
            PowerManager.ACQUIRE_CAUSES_WAKEUP |
            PowerManager.ON_AFTER_RELEASE, "YOUR TAG");
           wl.acquire();

		startPhotoFrame(getApplicationContext());
	}

	@Override
	public void onDetachedFromWindow() {
		wl.release();
		super.onDetachedFromWindow();
	}

	private void startPhotoFrame(Context context) {
		try {
			// finish only ends the dream; the launch below runs either way.
			if (PhotoFrame._isActive)
				finish();

		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent PFIntent = new Intent(context, PhotoFrame.class);
		// NEW_TASK is required because an application context, not an activity, starts the
		// activity.
		PFIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PFIntent.putExtra("daydream", true);
		context.startActivity(PFIntent);
	};
}
