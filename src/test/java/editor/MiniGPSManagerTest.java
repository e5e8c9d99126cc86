/*
 * Drives the CID editor MIDlet end to end in a windowless MicroEmulator: each test writes the ini
 * and log files into a fresh temporary folder, launches the MIDlet, fires commands through
 * commandAction and polls the display until the expected screen, title or entry count appears. The
 * helpers chain together: start waits for the CID list, openImportList and importLog go through
 * the import list and back, openEditForm and rename go through the edit form, and save compares
 * the written file byte for byte. Because launch points user.home at the temporary folder, every
 * file must be written before start or launch is called.
 */
package editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator with no window; the phone's c: drive lies in a temporary user.home.
 */
public class MiniGPSManagerTest {

	/**
	 * The third CID line repeats the first CID with another name, so start must show two entries,
	 * keeping the first name; the blank line after [LogFolder] must survive a save.
	 */
	private static final String INI = "; Kommentar\r\n[LogFolder]\r\n\r\n"
			+ "[0001:1234]: Home\r\n[0001:5678]: Office\r\n[0001:1234]: Again\r\n";

	/**
	 * Gives each test its own empty folder, so files written by one test never reach another.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private MiniGPSManager midlet;

	private File file(String path) {
		// The emulator's file system maps the phone's c: drive to this folder under user.home.
		return new File(home.getRoot(), ".microemulator/filesystem/c:/other/" + path);
	}

	private void write(String path, String content) throws Exception {
		file(path).getParentFile().mkdirs();
		// ISO-8859-1 maps each char to one byte, the same charset save uses when it reads the file
		// back.
		Files.write(file(path).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Before
	public void writeIni() throws Exception {
		// Runs before each test; tests that need other ini content overwrite this file before
		// launching.
		write("ini/minigps.ini", INI);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 10 s; the condition is checked before the deadline, so one
		// that turns true just in time still passes.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private void launch() {
		// Both properties must be set before Headless.main, which reads user.home to find the
		// .microemulator folder.
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", home.getRoot().getPath());
		Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem",
				"--appclassloader", "system", "editor.MiniGPSManager"});
		// awaitDestroyed compares against this captured instance.
		midlet = (MiniGPSManager) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the MIDlet and waits until its CID list shows the given number of entries. */
	private List start(final int cids) throws Exception {
		launch();
		// Checking the size as well as the type makes start return only once the entries are
		// filled in, not as soon as an empty List is current.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return midlet.getDisplay().getCurrent() instanceof List
						&& ((List) midlet.getDisplay().getCurrent()).size() == cids;
			}
		});
		return (List) midlet.getDisplay().getCurrent();
	}

	private static java.util.List<String> entries(List list) {
		// The lcdui List clashes with java.util.List, hence the qualified return type.
		String[] result = new String[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.getString(i);
		}
		return Arrays.asList(result);
	}

	private void awaitCurrent(final Object screen) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return midlet.getDisplay().getCurrent() == screen;
			}
		});
	}

	private void awaitDestroyed() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}

	/** Opens the import list and waits until it shows the given number of logs. */
	private List openImportList(List cidList, final int logs) throws Exception {
		midlet.commandAction(midlet.getCmdImport(), cidList);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The CID list is a List too, so the title is what tells the import list apart.
				return midlet.getDisplay().getCurrent() instanceof List
						&& "Importieren".equals(midlet.getDisplay().getCurrent().getTitle())
						&& ((List) midlet.getDisplay().getCurrent()).size() == logs;
			}
		});
		return (List) midlet.getDisplay().getCurrent();
	}

	private void importLog(List cidList, String log, int logs, final int cidsAfter) throws Exception {
		List importList = openImportList(cidList, logs);
		// Picks the log by name, since the test does not rely on the order in which logs are
		// listed.
		importList.setSelectedIndex(entries(importList).indexOf(log), true);
		midlet.commandAction(List.SELECT_COMMAND, importList);
		awaitCurrent(cidList);
		// Seeing the CID list again does not prove the import finished, so the model size is
		// awaited too.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return MiniGPSManager.getCids(midlet).size() == cidsAfter;
			}
		});
	}

	private Form openEditForm(List cidList, int index) throws Exception {
		cidList.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, cidList);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return midlet.getDisplay().getCurrent() instanceof Form;
			}
		});
		return (Form) midlet.getDisplay().getCurrent();
	}

	private void rename(List cidList, Form form, String name) throws Exception {
		((TextField) form.get(1)).setString(name);
		// Item 0 of the form is the CID StringItem and item 1 the name TextField, as
		// editPutsTheNewNameAtTheEnd checks.
		midlet.commandAction(midlet.getCmdOk(), form);
		awaitCurrent(cidList);
	}

	private void delete(List cidList, int index) {
		cidList.setSelectedIndex(index, true);
		midlet.commandAction(midlet.getCmdDelete(), cidList);
	}

	@Test
	public void startShowsEachCidOnceAndTheLogs() throws Exception {
		write("MiniGPS/a.log", "");
		write("MiniGPS/b.log", "");
		List cidList = start(2);
		assertEquals("CIDs bearb.", cidList.getTitle());
		assertEquals(Arrays.asList("[0001:1234]: Home", "[0001:5678]: Office"), entries(cidList));
		java.util.List<String> logs = entries(openImportList(cidList, 2));
		assertTrue(logs.contains("a.log") && logs.contains("b.log"));
	}

	@Test
	public void missingLogFolderShowsErrorAndExits() throws Exception {
		// No MiniGPS log is written here, unlike every other test.
		launch();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return midlet.getDisplay().getCurrent() instanceof Alert;
			}
		});
		// Taken once the alert is seen; the MIDlet must stay alive at least 2.5 s after this.
		long shown = System.currentTimeMillis();
		assertEquals("Fehler", midlet.getDisplay().getCurrent().getTitle());
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		awaitDestroyed();
		assertTrue(System.currentTimeMillis() - shown >= 2500);
	}

	@Test
	public void importAppendsNewCidsAndBackReturns() throws Exception {
		// day.log holds one new CID and one already known, so the count goes from 2 to 3.
		write("MiniGPS/day.log", "08:15:00[0002:2222] Work\r\n08:40:00[0001:1234] Other\r\n");
		// open.log has no final line end, yet both lines are imported: 3 to 5, in file order.
		write("MiniGPS/open.log", "12:00:00[0004:4444] Park\r\n12:00:00[0003:1111] Station");
		List cidList = start(2);
		// Back must return to the very same CID list object.
		midlet.commandAction(midlet.getCmdBackToCIDChooser(), openImportList(cidList, 2));
		awaitCurrent(cidList);
		importLog(cidList, "day.log", 2, 3);
		importLog(cidList, "open.log", 2, 5);
		assertEquals(Arrays.asList("[0001:1234]: Home", "[0001:5678]: Office", "[0002:2222]: Work",
				"[0004:4444]: Park", "[0003:1111]: Station"), entries(cidList));
	}

	@Test
	public void editPutsTheNewNameAtTheEnd() throws Exception {
		write("MiniGPS/a.log", "");
		List cidList = start(2);
		Form form = openEditForm(cidList, 0);
		assertEquals("Editieren", form.getTitle());
		assertEquals("[0001:1234]", ((StringItem) form.get(0)).getText());
		assertEquals("Home", ((TextField) form.get(1)).getString());
		rename(cidList, form, "Haus");
		// The renamed entry moves from the front to the end of the list.
		assertEquals(Arrays.asList("[0001:5678]: Office", "[0001:1234]: Haus"), entries(cidList));
	}

	@Test
	public void deleteRemovesTheSelectedCid() throws Exception {
		write("MiniGPS/a.log", "");
		List cidList = start(2);
		delete(cidList, 0);
		assertEquals(Arrays.asList("[0001:5678]: Office"), entries(cidList));
		assertEquals(1, MiniGPSManager.getCids(midlet).size());
	}

	@Test
	public void saveWritesTheIniThatTheNextStartReads() throws Exception {
		write("MiniGPS/day.log", "08:15:00[0002:2222] Work\r\n");
		List cidList = start(2);
		// Trace: rename gives [Office, Haus], deleting index 0 leaves [Haus], and importing
		// day.log adds Work, so two CIDs.
		rename(cidList, openEditForm(cidList, 0), "Haus");
		delete(cidList, 0);
		importLog(cidList, "day.log", 1, 2);
		// The comment, [LogFolder] and blank line are kept, the repeated CID line is dropped, and
		// the CIDs follow in list order.
		save(cidList, "; Kommentar\r\n[LogFolder]\r\n\r\n[0001:1234]: Haus\r\n[0002:2222]: Work\r\n");
		// A second launch reads the file just saved.
		assertEquals(Arrays.asList("[0001:1234]: Haus", "[0002:2222]: Work"), entries(start(2)));
	}

	@Test
	public void saveKeepsEveryLineOfAnIniWithoutFinalLineEnd() throws Exception {
		write("MiniGPS/a.log", "");
		write("ini/minigps.ini", "; Kommentar\r\n[0001:1234]: Home\r\nx\r\n[0001:5678]: Office");
		// The non-CID line x ends up before the CID lines, and every line, the last included, gets
		// a CRLF.
		save(start(2), "; Kommentar\r\nx\r\n[0001:1234]: Home\r\n[0001:5678]: Office\r\n");
		write("ini/minigps.ini", "[0001:1234]: Home");
		// A single CID line with no line end is still written back with one.
		save(start(1), "[0001:1234]: Home\r\n");
	}

	/** Saves and waits until the ini holds exactly the given content. */
	private void save(List cidList, final String saved) throws Exception {
		// Polls until the file equals the expected text, failing after the await timeout.
		midlet.commandAction(midlet.getCmdSave(), cidList);
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new String(Files.readAllBytes(file("ini/minigps.ini").toPath()),
						StandardCharsets.ISO_8859_1).equals(saved);
			}
		});
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		write("MiniGPS/a.log", "");
		List cidList = start(2);
		midlet.commandAction(midlet.getCmdExit(), cidList);
		awaitDestroyed();
	}

	@Test
	public void pauseAndResumeKeepTheScreens() throws Exception {
		write("MiniGPS/a.log", "");
		List cidList = start(2);
		midlet.pauseApp();
		midlet.startApp();
		// A fixed wait, as no visible change follows a pause and resume; afterwards the same List
		// must still be current with both entries.
		Thread.sleep(500);
		assertSame(cidList, midlet.getDisplay().getCurrent());
		assertEquals(2, cidList.size());
	}
}
