/*
 * Tests DatabaseDAO on the Robolectric application's database, opened before each test and closed
 * after. Saves are checked to be keyed by type and profile, where a second add with the same pair
 * keeps the first save, so replacing one takes a delete and then an add. Profiles are added,
 * updated and deleted by name. Named integer values and the auto sign-in flag are read with their
 * defaults before and after updates.
 */
package com.mimetec.lite.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mimetec.lite.Profile;
import com.mimetec.lite.core.Save;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseDAOTest {
	private DatabaseDAO db;

	@Before
	public void open() {
		db = new DatabaseDAO(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void oneSavePerTypeAndProfileReplacedByDeleteThenAdd() {
		db.addSave("solo", "default", 8, 1, 2, 3, "a");
		db.addSave("multi", "default", 6, 3, 4, 0, "b");
		db.addSave("solo", "bob", 10, 5, 6, 1, "c");
		// A second save for solo/default leaves the first in place.
		db.addSave("solo", "default", 8, 1, 2, 3, "taken");
		assertEquals("a", db.getSave("solo", "default").getMap());

		db.deleteSave("solo", "default");
		db.addSave("solo", "default", 6, 2, 1, 2, "d");
		Save s = db.getSave("solo", "default");
		// The fields come back in the order addSave takes them.
		assertEquals("solo default 6 2 1 2 d", s.getType() + " " + s.getProfile() + " " + s.getMapSize() + " "
				+ s.getColor() + " " + s.getIaColor() + " " + s.getIaLevel() + " " + s.getMap());
		assertEquals("b", db.getSave("multi", "default").getMap());
		assertEquals("c", db.getSave("solo", "bob").getMap());
		// A type with no save gives null.
		assertNull(db.getSave("bt", "default"));
	}

	@Test
	public void profilesSettingValuesAndAutoSignIn() {
		assertNull(db.getProfile("ann"));
		db.addProfile("ann");
		db.addProfile("bob");
		Profile p = db.getProfile("ann");
		// A new profile starts with all four counts at 0; the online score is not part of
		// toString.
		assertEquals("ann - 0 - 0 - 0 - 0", p.toString());
		p.setExp(120);
		p.setGamePlayedNumber(3);
		p.setGameWinNumber(2);
		p.setGameLostNumber(1);
		p.increaseOnlineScore(5);
		db.updateProfile(p);
		assertEquals("ann - 120 - 3 - 2 - 1", db.getProfile("ann").toString());
		assertEquals(5, db.getProfile("ann").getOnlineScore());
		assertEquals(2, db.getProfilesList().size());
		db.deleteProfile("bob");
		assertNull(db.getProfile("bob"));

		// A value never added reads as -1.
		assertEquals(-1, db.getValue("capture"));
		db.addValue("capture", 0);
		db.updateValue("capture", 2);
		assertEquals(2, db.getValue("capture"));

		// Auto sign-in starts on, and 0 turns it off.
		assertTrue(db.isAutoSignIn());
		db.updateAutoSignIn(0);
		assertFalse(db.isAutoSignIn());
	}
}
