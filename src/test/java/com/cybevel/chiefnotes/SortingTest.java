package com.cybevel.chiefnotes;

import static java.util.Arrays.asList;
import static com.cybevel.chiefnotes.MyTasksTest.pressOk;
import static com.cybevel.chiefnotes.MyTasksTest.rows;
import static com.cybevel.chiefnotes.MyTasksTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.cybevel.chiefnotesfree.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SortingTest {

	// Robolectric's own spinner shadow calls the listener on every setSelection, even for the
	// position already selected, so the dialog's listener would call itself without end; a device
	// (and this mode) tells the listener only of a changed selection, at layout.
	@BeforeClass
	public static void realSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void shadowSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private static void task(TasksDBAdapter db, String content, long owner, int days, int difficulty) {
		Date due = new Date(System.currentTimeMillis() + days * 86400000L);
		db.insertTask(new Task(-1, owner, new Date(), due, null, content, "", difficulty, -1, 0, false));
	}

	private static ListView lv(TabFragment tab) {
		return (ListView) tab.getView().findViewById(R.id.myListView);
	}

	/** Opens the tab's sort dialog and selects the given mode on each spinner. */
	private static DialogFragment sortDialog(MainActivity a, TabFragment tab, int... modes) {
		Screens.click(tab.getView(), R.id.sortButton);
		DialogFragment d = Screens.dialog(a, "select_sort_sequence_dialog");
		int[] ids = { R.id.sortSpinner1, R.id.sortSpinner2 };
		for (int i = 0; i < modes.length; i++) {
			select(d, ids[i], modes[i]);
		}
		return d;
	}

	private static void select(DialogFragment d, int spinnerId, int mode) {
		((Spinner) view(d).findViewById(spinnerId)).setSelection(mode);
		Screens.idle();
	}

	@Test
	public void chosenOrderIsKeptPerTabAndTheListsFollowIt() {
		TasksDBAdapter db = MyTasksTest.db();
		long zorin = db.insertHuman(new Human(-1, "Z", "Zorin", ""));
		long avdeev = db.insertHuman(new Human(-1, "A", "Avdeev", ""));
		task(db, "soon easy", -1, 1, 1);
		task(db, "late hard", -1, 3, 3);
		task(db, "middle", -1, 2, 2);
		task(db, "for zorin", zorin, 1, 3);
		task(db, "for avdeev", avdeev, 2, 1);
		db.insertTask(new Task(-1, -1, new Date(), null, null, "no date", "", 0, -1, 0, false));
		db.close();

		MainActivity a = Screens.startApp();
		TabFragment mine = Screens.showTab(a, 1);
		// The default order puts the harder of equally urgent tasks first.
		assertEquals(asList("no date", "late hard", "middle", "soon easy"), rows(lv(mine)));

		// A task with no expiry date counts as due at time 0.
		DialogFragment d = sortDialog(a, mine, TaskComparator.MODE_EXPIRES_ASC);
		pressOk(d);
		assertEquals(asList("no date", "soon easy", "middle", "late hard"), rows(lv(mine)));

		TabFragment people = Screens.showTab(a, 2);
		assertEquals(asList("for zorin", "for avdeev"), rows(lv(people)));
		// Choosing "none" on the first level clears the following levels and disables them.
		d = sortDialog(a, people, TaskComparator.MODE_OWNER_DESC, TaskComparator.MODE_EXPIRES_ASC);
		assertTrue(view(d).findViewById(R.id.sortSpinner3).isEnabled());
		select(d, R.id.sortSpinner1, TaskComparator.MODE_NONE);
		assertArrayEquals(new int[6], ((SelectSortModesDialogFragment) d).getModes());
		assertFalse(view(d).findViewById(R.id.sortSpinner2).isEnabled());
		select(d, R.id.sortSpinner1, TaskComparator.MODE_OWNER_ASC);
		pressOk(d);
		assertEquals(asList("for avdeev", "for zorin"), rows(lv(people)));

		// A new start keeps both orders.
		a = Screens.startApp();
		assertEquals(asList("no date", "soon easy", "middle", "late hard"), rows(lv(Screens.showTab(a, 1))));
		assertEquals(asList("for avdeev", "for zorin"), rows(lv(Screens.showTab(a, 2))));
		View sortAgain = Screens.showTab(a, 1).getView();
		Screens.click(sortAgain, R.id.sortButton);
		assertEquals(TaskComparator.MODE_EXPIRES_ASC, ((Spinner) view(Screens.dialog(a, "select_sort_sequence_dialog"))
				.findViewById(R.id.sortSpinner1)).getSelectedItemPosition());
	}
}
