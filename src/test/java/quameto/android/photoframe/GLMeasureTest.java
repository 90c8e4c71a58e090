/*
 * Checks that GLMeasure, once its GL surface is created, stores the context's maximum texture size
 * in the default shared preferences under maxTexture and then finishes itself. A dynamic proxy
 * implements GL10 so that no real GL context is needed.
 */
package quameto.android.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GLMeasureTest extends FrameTest {

	@Test
	public void glMeasureStoresTheTextureLimit() {
		GLMeasure measure = Robolectric.buildActivity(GLMeasure.class).setup().get();
		// the GL side: a context whose texture limit is 4096
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
			// Only glGetIntegerv for GL_MAX_TEXTURE_SIZE is answered: it writes 4096 into the
			// given array at the given offset (args[1] and args[2]). Every other GL call returns
			// null.
			if (method.getName().equals("glGetIntegerv") && (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE)
				((int[]) args[1])[(Integer) args[2]] = 4096;
			return null;
		});
		measure.gles10.onSurfaceCreated(gl, null);
		assertEquals(4096, PreferenceManager.getDefaultSharedPreferences(app).getInt("maxTexture", 0));
		assertTrue(measure.isFinishing());
	}
}
