/*
 * Queries the device's largest supported OpenGL ES 1.0 texture size, saves it to the default
 * shared preferences under "maxTexture", then closes itself. onCreate adds a GLSurfaceView that
 * uses the gles10 renderer. Once the GL surface exists, the renderer's onSurfaceCreated reads the
 * limit, writes it through the shared editor and calls finish. The draw and resize callbacks are
 * empty because nothing is ever rendered.
 */
package quameto.android.photoframe;

import android.app.Activity;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//OpenGL ES 1.0 test
public class GLMeasure extends Activity {

	Activity activity;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor editor;
	RelativeLayout rootLayout;
	private GLSurfaceView gles10view;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity=this;
		setContentView(R.layout.blank);

		mPrefs=PreferenceManager.getDefaultSharedPreferences(this);
		editor= mPrefs.edit();

		rootLayout=(RelativeLayout)findViewById(R.id.rootLayout);

		gles10view=new GLSurfaceView(this);
		// Passing true asks GLSurfaceView to pick an EGL configuration that has a depth buffer.
		gles10view.setEGLConfigChooser(true);
		gles10view.setZOrderOnTop(true);
		gles10view.setRenderer(gles10);
		rootLayout.addView(gles10view);
	}

	// Creates a GLSurfaceView.Renderer for OpenGL ES 1.0 that stores the maximum texture size and closes the activity
	final GLSurfaceView.Renderer gles10=new GLSurfaceView.Renderer()
		{
		@Override
		public void onDrawFrame(GL10 gl) 
		{
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			int maxTextureBuf[]=new int[1];
			// The GL call writes its single integer result into element 0 of the one-element
			// array.
			gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureBuf, 0);
			int maxTexture=maxTextureBuf[0];

			editor.putInt("maxTexture", maxTexture);
			// commit writes synchronously, so the value is stored before finish closes the
			// activity.
			editor.commit();

			// This runs on the GL thread, not the UI thread, through the captured activity
			// reference.
			activity.finish();
		}
	};
}
