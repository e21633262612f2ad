/*
 * Checks that user settings are saved to and loaded from marvin.properties in the dot directory,
 * which is redirected into a temporary home for each test. A fresh instance reads what another
 * instance wrote, and transient keys are dropped on save. checkBeforeSave reports when the file
 * was changed by another writer, and getDescription turns keys into readable labels.
 */
package beldetia.marvin.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldetia.util.DotfileUtil;

/** UserSettings saved to and loaded from marvin.properties in the dot directory. */
class UserSettingsTest {

	/**
	 * JUnit creates a new temporary directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path home;
	private String oldHome;

	@BeforeEach
	void setHome() {
		// user.home is global to the JVM, so the old value is saved here and restored after each
		// test. Otherwise later tests would look for the dot directory inside a deleted folder.
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", oldHome);
	}

	@Test
	void saveThenLoadKeepsSettingsButDropsTransientOnes() throws Exception {
		UserSettings us = new UserSettings();
		us.setViewLayout(2);
		us.setTransformationEnabled(false);
		us.setAutoCheckStructure(true);
		us.put("menuconfig", "x.xml");   // transient: never written
		us.save("test");

		File f = new File(DotfileUtil.getDotDir(), "marvin.properties");
		assertTrue(f.isFile());
		String text = Files.readString(f.toPath());
		assertFalse(text.contains("menuconfig"));

		UserSettings loaded = new UserSettings();
		// tryToLoad returns true here because the file was just written; in the next test it
		// returns false because no file exists yet.
		assertTrue(loaded.tryToLoad());
		assertEquals(2, loaded.getViewLayout());
		assertFalse(loaded.isTransformationEnabled());
		assertTrue(loaded.isAutoCheckStructure());
		// The transient key was never written, so the loaded settings lack it.
		assertNull(loaded.get("menuconfig"));
	}

	@Test
	void missingFileIsNotLoadedAndChangedFileNeedsSaving() throws Exception {
		UserSettings us = new UserSettings();
		assertFalse(us.tryToLoad());

		us.setViewLayout(1);
		// Two instances save in turn, so the file now holds layout 2 while us still holds layout
		// 1.
		us.save("first");
		UserSettings other = new UserSettings();
		other.setViewLayout(2);
		other.save("second");
		// us must return true after another instance has saved over its file.
		assertTrue(us.checkBeforeSave(new Properties(), new Vector<String>()));

		// Known keys map to labels. For viewImplicitH the value is appended after a colon, and an
		// unknown key comes back unchanged.
		assertEquals("Layout of the viewer", UserSettings.getDescription("viewLayout", "2"));
		assertEquals("Implicit hydrogens in the viewer: off", UserSettings.getDescription("viewImplicitH", "off"));
		assertEquals("noSuchKey", UserSettings.getDescription("noSuchKey", null));
	}

	@Test
	void atomMappingMethodIsSaved() throws Exception {
		UserSettings us = new UserSettings();
		us.setAtomMappingMethod(3);
		us.save("test");
		UserSettings loaded = new UserSettings();
		assertTrue(loaded.tryToLoad());
		assertEquals(3, loaded.getAtomMappingMethod());
	}

	@Test
	void outsideWriteIsReportedAfterReadingTheRecentFiles() throws Exception {
		UserSettings us = new UserSettings();
		us.setViewLayout(1);
		us.save("first");
		File f = new File(DotfileUtil.getDotDir(), "marvin.properties");
		UserSettings other = new UserSettings();
		other.setViewLayout(2);
		other.save("second");
		// Moving the file time 5 seconds ahead makes the change visible even when both saves fall
		// within one timestamp tick.
		assertTrue(f.setLastModified(f.lastModified() + 5000));
		// The outside write must still be reported after this read of the file.
		us.getViewRecentFileList();
		Vector<String> keys = new Vector<String>();
		// checkBeforeSave fills keys with the settings that differ; viewLayout is 1 here and 2 on
		// disk.
		assertTrue(us.checkBeforeSave(new Properties(), keys));
		assertTrue(keys.contains("viewLayout"), keys.toString());
	}
}
