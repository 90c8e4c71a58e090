/*
 * Plays the transition when a new picture replaces the one on screen. animate sets scale types on
 * the incoming and outgoing image views and starts a one-second entrance effect on the new view.
 * In some cases it also starts an exit effect on the back view, then hands the bitmap to the
 * ScrollImageView. The previous bitmap's size is remembered between calls to decide scaling and
 * exit effects. When panning is switched on, the end of the entrance animation schedules a scroll
 * across any dimension of the picture larger than the screen.
 */
package quameto.android.photoframe;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class PictureAnimation {
	public static final int AnimationNone = 0;
	public static final int AnimationFade = 1;
	public static final int AnimationSlideVert = 2;
	public static final int AnimationSlideHorRight = 3;
	public static final int AnimationSlideDiag = 4;
	public static final int AnimationPushHor = 5;
	public static final int AnimationPushVert = 6;
	public static final int AnimationZoomIn = 7;
	public static final int AnimationRotate = 8;
	public static final int AnimationSlideHorLeft = 9;
	/**
	 * Shares the value 2 with AnimationSlideVert, so in setAnimation the earlier SlideVert test is
	 * the one that matches it.
	 */
	public static final int AnimationPanVertUp = 2;
	public static final int AnimationRundom = 100;

	private ScrollImageView mPicture;
	/**
	 * Starting one pixel above the screen size makes the first call treat the previous picture as
	 * larger than the screen.
	 */
	private int oldWidth = PhotoFrame.SCREEN_WIDTH + 1;
	private int oldHeight = PhotoFrame.SCREEN_HEIGHT + 1;
	private int panDuration= 0;
	private Handler mHandler = new Handler();

	public void panaramPictureOn(int duration)
	{
		// Pan time is 80% of duration minus 1000; for example, 10000 gives 7000. A duration of
		// 1250 or less gives 0 or below, which leaves panning off.
		panDuration= duration * 8 / 10 - 1000;
	}

	/**
	 * Uses mPicture, which animate assigns in the same call that starts the entrance animation
	 * whose end posts this runnable.
	 */
	private Runnable startPanaramPicture = new Runnable() {
		public void run() {
			if (mPicture.getImageWidth() > PhotoFrame.SCREEN_WIDTH) {
				mPicture.scrollHor(panDuration);
			}
			if (mPicture.getImageHeight() > PhotoFrame.SCREEN_HEIGHT) {
				mPicture.scrollVert(panDuration);
			}
		}
	};

	public void animate(Bitmap newBitmap, ScrollImageView picture, ImageView image, ImageView backPicture, int effect) {
		boolean smaller;
		int newWidth;
		int newHeight;

		newWidth = newBitmap.getWidth();
		newHeight = newBitmap.getHeight();

		// The back view shows the previous picture, so its scale type follows the previous size:
		// fit-center if it exceeded the screen in either dimension, otherwise centred without
		// scaling.
		if (oldWidth > PhotoFrame.SCREEN_WIDTH || oldHeight > PhotoFrame.SCREEN_HEIGHT) {
			backPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else if (backPicture.getScaleType() != ImageView.ScaleType.CENTER) {
			backPicture.setScaleType(ImageView.ScaleType.CENTER);
		}

		// The new picture gets the same rule from its own size.
		if (newWidth > PhotoFrame.SCREEN_WIDTH || newHeight > PhotoFrame.SCREEN_HEIGHT) {
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else if (image.getScaleType() != ImageView.ScaleType.CENTER) {
			image.setScaleType(ImageView.ScaleType.CENTER);
		}

		setAnimation(image, effect, 1000);

		// The old picture gets an exit effect only in crop mode 1 (FIT), only when the new bitmap
		// is narrower or shorter, and only for an effect other than AnimationNone. In every other
		// case setBackAnimation with 0 starts nothing.
		smaller = (newWidth < oldWidth) || (newHeight < oldHeight);
		smaller = smaller && (PhotoFramePicture._cropMode == 1);

		if (!smaller) {
			setBackAnimation(backPicture, 0);
		} else {
			if (effect != PictureAnimation.AnimationNone)
				setBackAnimation(backPicture, effect);
		}
		// Taken from picture before setImage receives the new bitmap.
		backPicture.setImageBitmap(picture.getScreenImage());
		mPicture = picture;
		mPicture.setImage(newBitmap, image);
		oldWidth = newWidth;
		oldHeight = newHeight;
	}

	/**
	 * Builds the entrance animation for effect, starts it on view and returns the set;
	 * AnimationNone returns null with nothing started. Self-relative translations start the view
	 * one full width or height away, e.g. -1.0 vertical means from directly above. ZoomIn grows
	 * from the centre, and Rotate turns from -90 degrees about the bottom-left corner.
	 */
	public Animation setAnimation(View view, int effect, int duration) {

		AnimationSet set;
		Animation animation = null;
		if (effect == AnimationNone) {
			set = null;
		} else {
			set = new AnimationSet(true);
			if (effect == AnimationFade)
				animation = new AlphaAnimation(0.0f, 1.0f);
			else if (effect == AnimationSlideVert || effect == AnimationPushVert)
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			else if (effect == AnimationPanVertUp)
				animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, -1.3f);
			else if (effect == AnimationSlideHorRight || effect == AnimationPushHor)
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			else if (effect == AnimationSlideHorLeft)
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			else if (effect == AnimationSlideDiag)
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			else if (effect == AnimationZoomIn)
				animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			else if (effect == AnimationRotate)
				animation = new RotateAnimation(-90.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

			set.addAnimation(animation);
			animation.setDuration(duration);

			// With panning on, the scroll starts 1000 ms after the entrance ends, and only if
			// PhotoFrame.playState is true at that moment.
			if (panDuration > 0){
				animation.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {

					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						if (PhotoFrame.playState)
							mHandler.postDelayed(startPanaramPicture, 1000);
					}
				});
			};
			view.startAnimation(set);
		}
		return set;
	}

	/**
	 * Exit animation for the back view: the push effects also move it one own height down or one
	 * own width right. Every effect other than AnimationNone fades it out over 1000 ms, and
	 * AnimationNone returns null without starting anything.
	 */
	public Animation setBackAnimation(View view, int effect) {

		AnimationSet set = new AnimationSet(true);
		if (effect == AnimationNone) {
			set = null;
		} else {
			Animation animation;
			if (effect == AnimationPushVert) {
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
				set.addAnimation(animation);

				animation.setDuration(1000);
			} else if (effect == AnimationPushHor) {
				animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

				set.addAnimation(animation);

				animation.setDuration(1000);
			}
			animation = new AlphaAnimation(1.0f, 0.0f);
			set.addAnimation(animation);

			animation.setDuration(1000);
			view.startAnimation(set);
		}
		return set;
	}
}
