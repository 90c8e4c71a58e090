/*
 * Pans a bitmap shown in an ImageView that sits inside a vertical ScrollView and a
 * HorizontalScrollView, both found by id from the view's root. setImage must run first: it stores
 * the bitmap and the containers, picks a hardware or software layer, and resets both scroll
 * offsets. scrollHor or scrollVert then starts a loop in which the redraw runnable scrolls one
 * step and starts a one-period animation whose end posts redraw again. The loop stops when the
 * edge is near, auto mode is off, the frame is inactive, or breakPan clears panBusy.
 * getScreenImage copies the currently visible screen-sized window.
 */
package quameto.android.photoframe;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

public class ScrollImageView {
    private ImageView mImageView;
    private Bitmap mImage;
    private ScrollView mPictureContainer;
    private HorizontalScrollView mHorPictureContainer;
    /**
     * Total distance of the current pan in pixels: the image size minus the screen size on the
     * panned axis.
     */
    private int pixToScroll;
    private int duration;
    private int mAniDeltaX= 0 , mAniDeltaY= 0;
    private Animation animation; 
    private AnimationSet set;
    /**
     * redrawPeriod is the length of one step in milliseconds and is used as each animation's
     * duration; iterations is the step count derived from the requested duration.
     */
    private int iterations=0, redrawPeriod=1000;
    private int imageWidth= 0;
    private int imageHeight= 0;
    public boolean _automode= false;
    public boolean panBusy= false;
    private Handler mHandler = new Handler();
    /**
     * Holds the layer mode last applied, so setImage changes layers only when the wanted mode
     * differs from it.
     */
    private boolean acseleration= true;

    public int getImageWidth() {
		return imageWidth;
	}
    
	public int getImageHeight() {
		return imageHeight;
	}
    
    public void setAutoScrollMode( boolean autoMode) {
		// The views are updated only once setImage has found both containers; the flag below is
		// stored regardless.
		if ( mPictureContainer != null && mHorPictureContainer != null ) {
			// disable the scroll bars on the image view when in auto mode
			mPictureContainer.setVerticalScrollBarEnabled( !autoMode );
			mPictureContainer.setSmoothScrollingEnabled( !autoMode);
			// Outside auto mode the fading edges scale with the screen, e.g. a height of 800 gives
			// 800/40 = 20 pixels.
			mPictureContainer.setFadingEdgeLength( autoMode ? 0 : PhotoFrame.SCREEN_HEIGHT/40);
			mHorPictureContainer.setHorizontalScrollBarEnabled( !autoMode );
			mHorPictureContainer.setSmoothScrollingEnabled( !autoMode); 
			mHorPictureContainer.setFadingEdgeLength( autoMode ? 0 : PhotoFrame.SCREEN_WIDTH/70);
		}

		_automode = autoMode;
	}
    
    public Bitmap getScreenImage() {
		if ( mImageView == null ) {
			return null;
		} 
		
		if ( imageWidth <= PhotoFrame.SCREEN_WIDTH && imageHeight <= PhotoFrame.SCREEN_HEIGHT ) {
			// if bitmap smaller of screen resolution return bitmap wholly 
			return mImage;
		} 
		else {
			// Otherwise the window at the current scroll offsets is drawn into a new screen-sized
			// bitmap; on an out-of-memory error the method returns whatever bmp holds, which is
			// null when creation itself failed.
			Bitmap  bmp = null;
			try
			{
				bmp = Bitmap.createBitmap(PhotoFrame.SCREEN_WIDTH, PhotoFrame.SCREEN_HEIGHT, Bitmap.Config.RGB_565);
				Canvas mcanvas = new Canvas(bmp);

				int x = mHorPictureContainer.getScrollX();
				int	y = mPictureContainer.getScrollY();
				// Example: scroll offsets 300 and 120 copy the source rectangle from (300,120) to
				// (300+SCREEN_WIDTH, 120+SCREEN_HEIGHT) onto a destination of the same size, so no
				// scaling occurs.
				Rect _srcRect = new Rect(x, y, PhotoFrame.SCREEN_WIDTH + x, PhotoFrame.SCREEN_HEIGHT + y);
				Rect _dstRect = new Rect(0, 0, PhotoFrame.SCREEN_WIDTH, PhotoFrame.SCREEN_HEIGHT);
				Paint _paint  = new Paint();
				mcanvas.drawBitmap(mImage, _srcRect, _dstRect, _paint);
				return bmp;
			} catch (OutOfMemoryError e){
				System.gc();
				e.printStackTrace();
			}
			return bmp;
		}
	}
    
    public void setImage(Bitmap image,  ImageView imageView) {
		if ( image != null ) {
			mImage = image;
			imageWidth =mImage.getWidth();
			imageHeight= mImage.getHeight();
			mImageView = imageView;

			// Both containers are looked up from the root of the given view, so that layout must
			// hold views with these ids.
			mPictureContainer = (ScrollView) mImageView.getRootView().findViewById(R.id.Container);
			mHorPictureContainer = (HorizontalScrollView) mImageView.getRootView().findViewById(R.id.HorContainer);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PhotoFrame.ctx);

			// Images up to 2047 pixels on each side get hardware layers unless the
			// disableHWAcseleration preference is set; larger ones get software layers. Layers
			// change only on SDK versions above 10, and only when the mode changes.
			if(imageWidth <= 2047 && imageHeight <= 2047 && !prefs.getBoolean("disableHWAcseleration", false)) {
				if(Integer.parseInt(Build.VERSION.SDK) > 10 && !acseleration) {
					new disableHWAcseleration(false);
					acseleration= true;
				}
			}
			else {
				if(Integer.parseInt(Build.VERSION.SDK) > 10 && acseleration) {
					new disableHWAcseleration(true);
					acseleration= false;
				}
			}

			mImageView.setImageBitmap(mImage);
			// Each new image starts at the top-left corner, and any pending pan step is removed so
			// the previous pan does not move the new image.
			mPictureContainer.scrollTo(0,0);
			mHorPictureContainer.scrollTo(0,0);
			mHandler.removeCallbacks(redraw);
		}
	}
    
    /**
	* Stops the Pan effect.
	*/
	public void breakPan() {
		// Clearing panBusy also stops steps posted later by an animation that is still running,
		// because redraw then finds panBusy false and takes no step.
		panBusy= false;
		mHandler.removeCallbacks(redraw);
	}
	
    
    public boolean canScrollLeft() {
		// Compares the scroll offset with the largest possible one; e.g. an image 1500 wide on a
		// screen 1280 wide allows offsets below 220.
		return mHorPictureContainer.getScrollX() < mImage.getWidth() - PhotoFrame.SCREEN_WIDTH;
	}

	public boolean canScrollUp() {
		return mPictureContainer.getScrollY() < mImage.getHeight() - PhotoFrame.SCREEN_HEIGHT;
	}

	public boolean canScrollRight() {
		return mHorPictureContainer.getScrollX() > 0;
	}

	public boolean canScrollDown() {
		return mPictureContainer.getScrollY()  > 0;
	}
	
	private void setAnimation() {
		// Absolute offsets: the image starts displaced by one step's delta and glides back to zero
		// over one period. This hides the jump made by the scrollBy that accompanies each start.
		animation = new TranslateAnimation(0, mAniDeltaX, 0, 0, 0, mAniDeltaY, 0, 0);
		set= new AnimationSet(true);
		set.setInterpolator(new LinearInterpolator());
		set.addAnimation(animation);

		animation.setDuration(redrawPeriod);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posting redraw when the animation ends chains the steps, one per period.
				mHandler.post(redraw);
			}
		});
	}
	
	public void scrollHor( int _duration ) {
		pixToScroll = mImage.getWidth()-PhotoFrame.SCREEN_WIDTH;
		duration= _duration;
		iterations= duration/redrawPeriod;
		// The +1 is added after the division; e.g. 950 pixels over 10000 ms gives 10 iterations
		// and a step of (int)(95.0 + 1) = 96.
		mAniDeltaX= (int)(pixToScroll/(float)iterations+1);
		mAniDeltaY= 0;
		setAnimation();
		// panBusy has to be true before redraw runs, or the first step would not be taken.
		panBusy= true;
		mHandler.post(redraw);
	}
	
	public void scrollVert( int _duration ) {
		pixToScroll= mImage.getHeight()-PhotoFrame.SCREEN_HEIGHT;
		duration= _duration;
		iterations= duration/redrawPeriod;
		mAniDeltaY= (int)(pixToScroll/(float)iterations+1);
		mAniDeltaX= 0;
		setAnimation();
		panBusy= true;
		mHandler.post(redraw);
	}
	
	 private Runnable redraw = new Runnable()
     {
         public void run()
         {
        	boolean scrollEnds = false;

        	int mx= mHorPictureContainer.getScrollX();

     		int my= mPictureContainer.getScrollY();

        	// The pan stops one step early: once the scroll offset of the panned axis is within one
        	// delta of pixToScroll, no further step is taken. With no step posted, panning ends here.
        	if (mAniDeltaX != 0 ? mx >= pixToScroll-mAniDeltaX : my >= pixToScroll-mAniDeltaY) 	scrollEnds = true;
 			
 			if( scrollEnds || !_automode) panBusy= false;
 			
        	// scrollHor and scrollVert each set only one delta to a computed value, so at most one
        	// of the two branches scrolls its container.
        	if( PhotoFrame._isActive && panBusy ) {
        		if(mAniDeltaY != 0) {
        	    	mImageView.startAnimation(set);
            		mPictureContainer.scrollBy(mAniDeltaX, mAniDeltaY);
        		}
        		if(mAniDeltaX != 0) {
        			mImageView.startAnimation(set);
        			mHorPictureContainer.scrollBy(mAniDeltaX, mAniDeltaY);
        		}
    		}
		}
    };
    
    @SuppressLint("NewApi")
	class disableHWAcseleration {
		
		public disableHWAcseleration(boolean disable ) {
			if(disable) 
			{
				mImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				mPictureContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				mHorPictureContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			else {
				mImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				mPictureContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				mHorPictureContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
	}
}
