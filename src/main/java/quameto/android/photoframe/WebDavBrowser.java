/*
 * Activity whose creation only runs the base onCreate, setting no content.
 */
package quameto.android.photoframe;

import android.app.Activity;
import android.os.Bundle;

public class WebDavBrowser extends Activity {
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);    
	}
}
