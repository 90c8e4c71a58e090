/*
 * Tests WebDAV account handling. WebDavServers lists the accounts above a fixed add-server row and
 * opens WebDavAccount to add or edit one, and its context menu edits or removes an account.
 * receiveResult makes the list reload after an account is saved.
 */
package quameto.android.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WebDavTest extends FrameTest {

	/**
	 * Opens the account editor, optionally renames the account, saves, and checks that the editor
	 * finishes.
	 */
	private void save(Intent edit, String name) {
		WebDavAccount account = Robolectric.buildActivity(WebDavAccount.class, edit).setup().get();
		if (name != null)
			((EditText) account.findViewById(R.id.name_inp)).setText(name);
		account.findViewById(R.id.btn_save).performClick();
		assertTrue(account.isFinishing());
	}

	/**
	 * Builds the context menu that a long press on this row would show.
	 */
	private ContextMenu contextMenu(WebDavServers servers, ListView list, int position) {
		ContextMenu menu = new ContextMenuBuilder(servers);
		servers.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, position, position));
		return menu;
	}

	@Test
	public void accountsAreAddedEditedAndRemoved() {
		ActivityController<WebDavServers> c = Robolectric.buildActivity(WebDavServers.class).setup();
		WebDavServers servers = c.get();
		ListView list = servers.findViewById(R.id.list);
		// With no accounts, only the add-server row is shown.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(app.getString(R.string.addServer), text(list, 0));

		shadowOf(list).performItemClick(0);
		Intent add = shadowOf(servers).getNextStartedActivity();
		assertEquals("add", add.getStringExtra("WebDavAccount.command"));
		// Choosing spinner entry 1 fills the URL with D.WebDavURLs[1]. idle() runs the selection
		// callback.
		WebDavAccount account = Robolectric.buildActivity(WebDavAccount.class, add).setup().get();
		((Spinner) account.findViewById(R.id.spinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(D.WebDavURLs[1], ((EditText) account.findViewById(R.id.url_inp)).getText().toString());
		account.findViewById(R.id.btn_save).performClick();
		// After the result arrives, the new account, named D.WebDavNames[1], sits above the
		// add-server row. The add-server row gets no context menu.
		shadowOf(servers).receiveResult(add, 0, null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(D.WebDavNames[1], text(list, 0));
		assertEquals(app.getString(R.string.addServer), text(list, 1));
		assertEquals(0, contextMenu(servers, list, 1).size());

		// a title equal to the menu's string, not the same instance
		servers.onContextItemSelected(contextMenu(servers, list, 0).getItem(0).setTitle(new String(app.getString(R.string.edit))));
		// The edit item must be matched by its title text rather than by identity, since a new
		// String of the same text still opens the editor.
		Intent edit = shadowOf(servers).getNextStartedActivity();
		assertEquals("edit", edit.getStringExtra("WebDavAccount.command"));
		save(edit, "Photos");
		shadowOf(servers).receiveResult(edit, 0, null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Photos", text(list, 0));

		// The second menu item removes the account, leaving only the add-server row.
		servers.onContextItemSelected(contextMenu(servers, list, 0).getItem(1));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(app.getString(R.string.addServer), text(list, 0));
	}
}
