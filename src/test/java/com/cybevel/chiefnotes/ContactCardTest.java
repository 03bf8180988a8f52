/*
 * Checks the contact card that opens when a person's icon is tapped in the People tab: the name
 * line, the note, a phone field that dials, and an e-mail field whose popup sends either an empty
 * message or the person's undone tasks. People are added through PeopleTest's helpers, while tasks
 * go straight into the database. The app is then started again so the tab lists the new data. card
 * and field find the dialog and its single contact field for each person.
 */
package com.cybevel.chiefnotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cybevel.chiefnotesfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {

	/** Opens the contact card of the person at row pos by a tap on the row's icon. */
	private static AlertDialog card(MainActivity a, int pos) {
		// The expandable list's child views are its visible rows, so pos counts rows from the top;
		// the card is then found by its dialog fragment's tag.
		ExpandableListView lv = PeopleTest.list(a);
		lv.getChildAt(pos).findViewById(R.id.humanIcon).performClick();
		return (AlertDialog) Screens.<DialogFragment>dialog(a, "show_vcard_dialog").getDialog();
	}

	/** The first field of the contact block of the card (blocks follow the 8 fixed views). */
	private static TextView field(AlertDialog card) {
		LinearLayout ll = (LinearLayout) card.findViewById(R.id.llHumanView);
		// Exactly 9 children means the 8 fixed views plus one contact block, so each person here
		// must have a single contact field. Child 8 is that block, and its child 1 holds the
		// field's value text.
		assertEquals(9, ll.getChildCount());
		return (TextView) ((LinearLayout) ll.getChildAt(8)).getChildAt(1);
	}

	@Test
	public void cardShowsFieldsDialsAndSendsTasks() {
		MainActivity a = Screens.startApp();
		Screens.showTab(a, 3);
		PeopleTest.addPerson(a, "Adams", "Ann", false, R.id.metaMobileTel, "555-1234");
		PeopleTest.addPerson(a, "Brown", "Bob", false, R.id.metaWorkEmail, "bob@example.com");
		ArrayList<Human> p = PeopleTest.db().getAllHumans();
		TasksDBAdapter db = PeopleTest.db();
		// Write report ends 48 hours ahead with no fourth date. Old job gets a negative offset and
		// a date. The mail body check below expects only Write report for Bob.
		Task report = PeopleTest.task(p.get(1).getId(), "Write report", 48 * PeopleTest.HOUR, null);
		db.insertTask(report);
		db.insertTask(PeopleTest.task(p.get(1).getId(), "Old job", -PeopleTest.HOUR, new Date()));
		db.insertTask(PeopleTest.task(p.get(0).getId(), "Ann's job", PeopleTest.HOUR, null));
		// Starting the app again makes the People tab load the people and tasks just written to
		// the database.
		a = Screens.startApp();
		Screens.showTab(a, 3);

		AlertDialog card = card(a, 0);
		assertEquals("Adams Ann L", ((TextView) card.findViewById(R.id.fioView)).getText().toString());
		assertEquals("note Ann", ((TextView) card.findViewById(R.id.noteTextView)).getText().toString());
		TextView phone = field(card);
		assertEquals("555-1234", phone.getText().toString());
		// A tap on a phone field starts a dial intent with a tel: URI, so the user confirms before
		// any call is placed.
		phone.performClick();
		Intent dial = Screens.nextStarted(a);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-1234", dial.getDataString());
		card.dismiss();

		card = card(a, 1);
		assertEquals("Brown Bob L", ((TextView) card.findViewById(R.id.fioView)).getText().toString());
		TextView mail = field(card);
		assertEquals("bob@example.com", mail.getText().toString());
		// Popup items 1 and 2 both send mail through a chooser: item 1 with an empty body, item 2
		// with the person's undone tasks.
		for (int item = 1; item <= 2; item++) {
			mail.performClick();
			PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
			// The popup's click listener is called with the item, as a user's choice would call
			// it.
			shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(item));
			Intent chooser = Screens.nextStarted(a);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertArrayEquals(new String[] { "bob@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
			String body = send.getStringExtra(Intent.EXTRA_TEXT);
			if (item == 1) {
				assertEquals("", body);
			} else {
				// only Bob's undone tasks
				assertTrue(body, body.startsWith("Write report (" + a.getString(R.string.expires) + " "));
				assertFalse(body, body.contains("Old job") || body.contains("Ann's job"));
				// Exactly one line means exactly one task is listed; split drops trailing empty
				// strings, so a final newline does not add a line.
				assertEquals(1, body.split("\n").length);
			}
		}
	}
}
