/*
 * Color picker for the on-screen text: a ring painted with a sweep gradient over mColors, a center
 * circle showing the current pick, and a seek bar that sets alpha. Dragging on the ring turns the
 * touch angle into a color through interpColor, and brightSet combines it with the seek value.
 * Pressing and releasing inside the center saves the center color to "OSDColor" and closes; OK
 * saves brColor; Cancel just closes. The view and the activity share their state through static
 * fields, so only one picker works at a time.
 */
package quameto.android.photoframe;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class ColorPickerActivity extends Activity implements  SeekBar.OnSeekBarChangeListener{
	public OnColorChangedListener	mListener;
	private int 					mInitialColor;
	private SeekBar			        mSeekBar;
	private ColorPickerView			colPick;
	/**
	 * Static fields shared by the view and the activity; the constructor of ColorPickerView sets
	 * mColors and mCenterPaint, which onProgressChanged needs.
	 */
	private static int[]			mColors;
	private static Paint			mCenterPaint;
	private static int				brColor;
	private static int				curColor;
	private static int				seek;
	
	public interface OnColorChangedListener {
	    void colorChanged(int color);
	}
		
	/**
	 * Keeps the red, green and blue of _color and sets _seek as the alpha. Example: _color
	 * 0xFF112233 and _seek 128 give 0x80112233.
	 */
	private static int brightSet(int _color, int _seek){
		int Red, Green, Blue = 0;
		
		   Red   = _color >> 16 & 0xff;
		   Green = _color >>  8 & 0xff;
		   Blue  = _color       & 0xff; 
		
		return Color.argb(_seek, Red, Green, Blue);
	}
	
	/**
	 * Linear blend across the color stops. Example: ten stops and unit 0.5 give p = 4.5, so i = 4
	 * and every channel lies halfway between colors[4] and colors[5]. Because 0 < unit < 1 past
	 * the checks, i is at most length - 2, so colors[i+1] stays in range.
	 */
	private static int interpColor(int colors[], float unit) {
	    if (unit <= 0) {
	        return colors[0];
	    }
	    if (unit >= 1) {
	        return colors[colors.length - 1];
	    }
	
	    float p = unit * (colors.length - 1);
	    int i = (int)p;
	    p -= i;
	
	    // now p is just the fractional part [0...1) and i is the index
	    int c0 = colors[i];
	    int c1 = colors[i+1];
	    int a = ave(Color.alpha(c0), Color.alpha(c1), p);
	    int r = ave(Color.red(c0), Color.red(c1), p);
	    int g = ave(Color.green(c0), Color.green(c1), p);
	    int b = ave(Color.blue(c0), Color.blue(c1), p);
	    return Color.argb(a, r, g, b);
	}
	
	private static int ave(int s, int d, float p) {
	    // Rounds the step, so p = 0.5 from 0 to 255 gives 128.
	    return s + Math.round(p * (d - s));
	}
	
	/**
	 * Square view of side 2*CENTER_X. The static sizes are read from PhotoFrame.SCREEN_DENSITY
	 * when the class first loads, so the density must be set before then.
	 */
	private static class ColorPickerView extends View {
	    private Paint	mPaint;
	    private boolean	mTrackingCenter;
	    private boolean mHighlightCenter;
	    private static final float	PI = 3.1415925F;
	    private static final int 	CENTER_X = (int)(100*PhotoFrame.SCREEN_DENSITY);
	    private static final int 	CENTER_Y = (int)(100*PhotoFrame.SCREEN_DENSITY);
	    private static final int 	CENTER_RADIUS = (int)(32 * PhotoFrame.SCREEN_DENSITY);
	    private OnColorChangedListener mListener;
	    
	    ColorPickerView(Context c, OnColorChangedListener l, int color) {
	        super(c);
	        mListener = l;
	        mColors = new int[] {
	            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
	            0xFFFFFF00, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFF00, 0xFFFF0000
	        };
	        // The gradient is centered at the origin, which onDraw moves to the view's center. Its
	        // angles run clockwise from the positive x axis, just as atan2 does with y growing
	        // downward, so a touch picks the color drawn under it.
	        Shader s = new SweepGradient(0, 0, mColors, null);
	        
	        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        mPaint.setShader(s);
	        mPaint.setStyle(Paint.Style.STROKE);
	        mPaint.setStrokeWidth(32 * PhotoFrame.SCREEN_DENSITY);
	        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        mCenterPaint.setColor(color);
	        mCenterPaint.setStrokeWidth(5);  
	    }
	    
	    @Override 
	    protected void onDraw(Canvas canvas) {
	        // Pulls the ring in by half the stroke so its outer edge meets the view's bound. With
	        // density 1: 100 - 16 = 84, so the stroke spans 68 to 100.
	        float r = CENTER_X - mPaint.getStrokeWidth()*0.5f;
	        
	        canvas.translate(CENTER_X, CENTER_X);	        
	        canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
	        canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
	        
	        // While a press began in the center, a halo is drawn 5 px outside it, full alpha when
	        // the finger is inside and half alpha when not; the stored color is restored
	        // afterwards.
	        if (mTrackingCenter) {
	            int c = mCenterPaint.getColor();
	            mCenterPaint.setStyle(Paint.Style.STROKE);
	            
	            if (mHighlightCenter) {
	                mCenterPaint.setAlpha(0xFF);
	            } else {
	                mCenterPaint.setAlpha(0x80);
	            }
	            canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(), mCenterPaint);
	            mCenterPaint.setStyle(Paint.Style.FILL);
	            mCenterPaint.setColor(c);
	        }
	    }
	    
	    @Override 
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        setMeasuredDimension(CENTER_X*2, CENTER_Y*2);
	    }
	    
	    @Override 
	    public boolean onTouchEvent(MotionEvent event) {
	    	boolean inCenter = false;
	    	float X = event.getX() - CENTER_X;
	    	float Y = event.getY() - CENTER_Y;
	        
	        // Distance from the center within CENTER_RADIUS means the press is on the center
	        // circle.
	        if (Math.sqrt(X * X + Y * Y) <= CENTER_RADIUS) {
	        	inCenter = true;
	        }
	        
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                mTrackingCenter = inCenter;
	                
	                if (inCenter) {
	                    mHighlightCenter = true;
	                    invalidate();
	                    // A down outside the center has no break and runs into ACTION_MOVE, so a
	                    // tap on the ring picks a color at once.
	                    break;
	                }
	                    
	            case MotionEvent.ACTION_MOVE:
	                if (mTrackingCenter) {
	                    if (mHighlightCenter != inCenter) {
	                        mHighlightCenter = inCenter;
	                        invalidate();
	                    }
	                } else {
	                    float angle = (float)Math.atan2(Y, X);
	                    // need to turn angle [-PI ... PI] into unit [0....1]
	                    float unit = angle/(2*PI);
	                    if (unit < 0) {
	                        unit += 1;
	                    }
	                    curColor = interpColor(mColors, unit);
	                    // Keeps the alpha chosen on the seek bar when the hue changes.
	                    brColor = brightSet(curColor, seek);
	                    mCenterPaint.setColor(brColor);
	                    invalidate();
	                }
	                break;
	            case MotionEvent.ACTION_UP:
	                if (mTrackingCenter) {
	                    if (inCenter) {
	                        // Saves only when the press both began and ended inside the center.
	                        mListener.colorChanged(mCenterPaint.getColor());
	                    }
	                    mTrackingCenter = false;    // so we draw w/o halo
	                    invalidate();
	                    
	                }
	                break;
	        }
	        return true;
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used by the center tap: stores the color and closes, without going through OK.
		OnColorChangedListener l= new OnColorChangedListener() {
            public void colorChanged(int color) {
            	SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
        				getApplicationContext()).edit();
            	prefs.putInt("OSDColor", color);
            	prefs.commit();
            	finish();            	
            }
        };
        
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.color);
        RelativeLayout _main = (RelativeLayout) findViewById(R.id.ring);
        setTitle(R.string.piccol);
        setProgressBarIndeterminateVisibility(true);
        
        mSeekBar = (SeekBar)findViewById(R.id.seek);
        mSeekBar.setOnSeekBarChangeListener(this);
        mInitialColor = PreferenceManager.getDefaultSharedPreferences(this).getInt("OSDColor",0xEEFFA500);
        colPick = new ColorPickerView(getBaseContext(), l, mInitialColor);
        _main.addView(colPick);
        // Top byte of the stored color, in 0..255, which becomes the seek bar's start.
        int a = (mInitialColor >> 24) & 0xff;
        curColor = mInitialColor;
        // Must come after colPick is built, as setProgress can call onProgressChanged, which uses
        // mCenterPaint and colPick.
        mSeekBar.setProgress(a);
        ImageView _icon=(ImageView)findViewById(R.id.brticon);
        _icon.setImageResource(R.drawable.transp);

        Button _applyButton = (Button) findViewById(R.id.ok);
        Button _cancelButton = (Button) findViewById(R.id.cancel);
        _applyButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(
	    				getApplicationContext()).edit();
	        	// Saves brColor, the hue with the seek alpha, as in the center circle.
	        	prefs.putInt("OSDColor", brColor);
	        	prefs.commit();
				ColorPickerActivity.this.finish();
			}
		});
        _cancelButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				ColorPickerActivity.this.finish();
			}
		});
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Recomputes from curColor, so hue and alpha can be set in any order.
		seek = progress;
		brColor = brightSet(curColor, seek);
		mCenterPaint.setColor(brColor);
		colPick.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
