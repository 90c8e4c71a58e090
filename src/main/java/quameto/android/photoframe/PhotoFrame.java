/*
 * Runs the full-screen slideshow: on each resume it reads the settings and screen size into the
 * static fields, rebuilds the DB cursor and asks PhotoNavigator for the current picture. The
 * navigator hands each bitmap to showPicture through its ready listener. showPicture animates it
 * and posts next, and next asks the navigator to go forward, which closes the loop. mHandler holds
 * at most one pending advance, since every post comes after a removeCallbacks. On first creation
 * it also starts the folder sync chosen in the settings; every creation sets or cancels the
 * schedule alarms, and a stop broadcast closes the frame.
 */
package quameto.android.photoframe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Random;

/**
 * The slideshow: shows the ticked pictures one after another, full screen. The static fields are
 * the shared state that the other classes read.
 */
public class PhotoFrame extends Activity {
	/**
	 * True between onResume and onPause.
	 */
	public static boolean _isActive;
	public static boolean busy;
	/**
	 * Static, so the play or pause choice carries over to the next PhotoFrame; it starts as
	 * playing.
	 */
	public static boolean playState = true;
	/**
	 * Application context, set in onCreate; MyFileObserver uses it to start FS2DBBridge from
	 * outside any activity.
	 */
	public static Context ctx;
	public static DataBase.DBAdapter db;
	public static int dbSize;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static float SCREEN_DENSITY;
	public static boolean screenOrHor;
	public static boolean checkOrient;
	/**
	 * The sort setting plus 4 when descending, as computed in start: "2" with descending gives 6.
	 */
	public static int sortMode = 1;
	/**
	 * In milliseconds; start fills it from the "interval" setting, which is in seconds, so "10"
	 * gives 10000.
	 */
	public static int pictureChangeInterval = 10000;
	public static boolean noDither;
	public static boolean altResolution;

	private PhotoNavigator navigator;
	private PictureAnimation animation;
	private ScrollImageView scrollImageView = new ScrollImageView();
	private ImageView image;
	private ImageView background;
	private TextView clock;
	private int effect;
	private Random random = new Random();
	private Handler mHandler = new Handler();

	/**
	 * One step of the slideshow; the new picture comes back through the navigator's ready
	 * listener, not from this call.
	 */
	private Runnable next = new Runnable() {
		public void run() {
			navigator.GoForward();
		}
	};

	/**
	 * Closes the frame when the stop broadcast arrives; it is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ctx = getApplicationContext();
		db = DataBase.DBAdapter.getInstance(this);
		if (!db.baseOpened)
			db.open();
		setContentView(R.layout.main);
		image = (ImageView) findViewById(R.id.image);
		background = (ImageView) findViewById(R.id.background);
		clock = (TextView) findViewById(R.id.time);

		navigator = new PhotoNavigator();
		navigator.setOnReadyListener(new PhotoNavigator.OnReadyListener() {
			public void onReady(Bitmap nextImage) {
				showPicture(nextImage);
			}
		});

		findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navigator.GoBack();
			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navigator.GoForward();
			}
		});
		final ToggleButton play = (ToggleButton) findViewById(R.id.play);
		play.setChecked(playState);
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playState = play.isChecked();
				scrollImageView.setAutoScrollMode(playState);
				// A pending advance is cleared first so that toggling never leaves two queued;
				// pressing play starts a fresh full interval.
				mHandler.removeCallbacks(next);
				if (playState)
					mHandler.postDelayed(next, pictureChangeInterval);
			}
		});
		findViewById(R.id.files_op).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PhotoFrame.this, SourceSelector.class));
			}
		});
		findViewById(R.id.optoins_op).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PhotoFrame.this, Preferences.class));
			}
		});

		registerReceiver(stopReceiver, new IntentFilter("com.quameto.photoframe.stopalarm"));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only on first creation, so a recreated activity does not sync again.
		if (icicle == null) {
			// the sync mode as Preferences shows it: fixed to 1 in the lite build
			int syncMode = D.LITE ? 1 : Integer.decode(prefs.getString("autosyncmethod", "1")).intValue();
			// Without a saved folder the default is DCIM on external storage; mode 1 syncs it only
			// when it exists.
			String path = prefs.getString("userFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM");
			if (syncMode == 1 && new File(path).exists()) {
				Intent intent = new Intent(this, FS2DBBridge.class);
				intent.putExtra("PhotoFrame.command", "syncFolder");
				intent.putExtra("PhotoFrame.path", path);
				startActivity(intent);
			} else if (syncMode == 2) {
				startService(new Intent(this, FileModificationService.class));
			}
		}
		// Runs on every creation, so turning the schedule off in the settings cancels both alarms
		// the next time the frame opens.
		if (prefs.getBoolean("shedEn", false)) {
			Alarm.getInstance().SetStartAlarm(this);
			Alarm.getInstance().SetStopAlarm(this);
		} else {
			Alarm.getInstance().CancelStartAlarm(this);
			Alarm.getInstance().CancelStopAlarm(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		_isActive = true;
		// start runs on every resume, so settings changed in Preferences take effect on return.
		start();
	}

	@Override
	protected void onPause() {
		_isActive = false;
		// No advance is left pending while the frame is not visible.
		mHandler.removeCallbacks(next);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(stopReceiver);
		// gives back the lock screen that Alarm put aside to start the frame
		if (isFinishing() && Alarm.keyguardLock != null)
			Alarm.keyguardLock.reenableKeyguard();
		super.onDestroy();
	}

	/**
	 * Reads the settings and the screen, rebuilds the DB cursor and shows the current picture.
	 */
	private void start() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		SCREEN_WIDTH = dm.widthPixels;
		SCREEN_HEIGHT = dm.heightPixels;
		SCREEN_DENSITY = dm.density;
		screenOrHor = SCREEN_WIDTH > SCREEN_HEIGHT;
		checkOrient = prefs.getBoolean("orientation", false);
		sortMode = Integer.parseInt(prefs.getString("sortMode", "1")) + (prefs.getBoolean("descending", false) ? 4 : 0);
		pictureChangeInterval = Integer.parseInt(prefs.getString("interval", "10")) * 1000;
		noDither = prefs.getBoolean("noDither", false);
		altResolution = prefs.getBoolean("altResolution", false);
		PhotoNavigator.DLNAEnabled = prefs.getBoolean("dlnaEnable", true);
		int cropMode = Integer.parseInt(prefs.getString("cropMode", "1"));
		PhotoFramePicture picture = new PhotoFramePicture();
		picture.setCropMode(cropMode);
		picture.setUpscaleDisable(!prefs.getBoolean("upscale", false));
		effect = Integer.parseInt(prefs.getString("animation", "1"));

		animation = new PictureAnimation();
		// In PANA crop mode the animation is also given the interval for panning.
		if (cropMode == PhotoFramePicture.PANA)
			animation.panaramPictureOn(pictureChangeInterval);
		clock.setVisibility(prefs.getBoolean("clockEn", true) ? View.VISIBLE : View.GONE);
		clock.setTextColor(prefs.getInt("OSDColor", 0xEEFFA500));

		// The cursor depends on the orientation, sort and DLNA settings, so it is rebuilt with
		// them before a picture is requested.
		db.updateGlobalCursor(checkOrient, screenOrHor, sortMode, PhotoNavigator.DLNAEnabled);
		dbSize = db.size();
		// When no current picture can be loaded, showPicture(null) acts on
		// PhotoNavigator.errorStatus.
		if (!navigator.tryCurrent())
			showPicture(null);
	}

	private void showPicture(Bitmap b) {
		mHandler.removeCallbacks(next);
		if (b != null) {
			// Random mode picks from 0 up to AnimationSlideHorLeft inclusive, hence the + 1.
			int e = (effect == PictureAnimation.AnimationRundom) ? random.nextInt(PictureAnimation.AnimationSlideHorLeft + 1) : effect;
			animation.animate(b, scrollImageView, image, background, e);
			scrollImageView.setAutoScrollMode(playState);
		} else if (PhotoNavigator.errorStatus == PhotoNavigator.fileBroken) {
			mHandler.post(next);
		} else if (PhotoNavigator.errorStatus == PhotoNavigator.filesMissing || PhotoNavigator.errorStatus == PhotoNavigator.outOfVector) {
			Toast.makeText(this, R.string.noPictures, Toast.LENGTH_LONG).show();
		}
		// The next change is timed only after a picture is shown and only while playing.
		if (playState && b != null)
			mHandler.postDelayed(next, pictureChangeInterval);
	}
}
