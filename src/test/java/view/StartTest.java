/*
 * Tests the licence and trial gate of MetaCleanContextMenu.checkActivation and a full run of main.
 * Each test points java.io.tmpdir at its own temporary folder, so the trial counter kept there
 * starts from nothing. The tests then check that the gate returns the expected message key for a
 * good key, a missing key, a bad key, and a counter it cannot keep. The last test runs main on
 * three files and inspects the cleaned file, the log, the counter and the window.
 */
package view;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.util.ActivationChecker;
import app.util.FileMetaUtils;

/** The licence and trial gate, and a run of main with its window (needs a display: Xvfb). */
class StartTest
{
	@TempDir
	Path dir;

	@BeforeEach
	void freshTrialCounter() throws Exception
	{
		System.setProperty("java.io.tmpdir", Files.createDirectories(dir.resolve("tmp")).toString());
		// The static bundle is shared state, so it is set again before every test.
		MetaCleanContextMenu.bundle = ResourceBundle.getBundle("MetaCleanCM");
	}

	static Path keyFile() throws Exception
	{
		return Path.of(new ActivationChecker().filePath, "activation", "activation.key");
	}

	@Test
	void shippedKeyRunsInTrialUntilTheAllowanceIsReached()
	{
		assertNull(MetaCleanContextMenu.checkActivation(new ActivationChecker()));
		assertTrue(MetaCleanContextMenu.Config.isTrialVersion());

		FileMetaUtils.getStatus(24, true);
		assertNull(MetaCleanContextMenu.checkActivation(new ActivationChecker()));
		FileMetaUtils.getStatus(1, true);
		assertEquals("excedido", MetaCleanContextMenu.checkActivation(new ActivationChecker()));
	}

	@Test
	void refusesWithoutKeyFileOrWithACodeThatDoesNotDecrypt() throws Exception
	{
		Path key = keyFile();
		// The tests share the real key file, so its bytes are saved here and written back in
		// finally.
		byte[] shipped = Files.readAllBytes(key);
		try
		{
			Files.delete(key);
			assertEquals("ScheduledTaskMsg18", MetaCleanContextMenu.checkActivation(new ActivationChecker()));
			// The file still exists but holds a code that does not decrypt, which gives a
			// different key.
			Files.writeString(key, "activationCode=abcdefgh\n");
			assertEquals("ScheduledTaskMsg17", MetaCleanContextMenu.checkActivation(new ActivationChecker()));
		}
		finally
		{
			Files.write(key, shipped);
		}
	}

	@Test
	void refusesWhenTheTrialCounterCannotBeKept() throws Exception
	{
		System.setProperty("java.io.tmpdir", dir.resolve("none").toString());
		assertEquals("errorRutaTemporal", MetaCleanContextMenu.checkActivation(new ActivationChecker()));
		System.setProperty("java.io.tmpdir", dir.toString());
		// A folder with the counter file's name blocks creating that file.
		Files.createDirectory(dir.resolve("MetaCleanCM.count"));
		assertEquals("errorCreacionFicherosTemporales", MetaCleanContextMenu.checkActivation(new ActivationChecker()));
	}

	@Test
	void mainCleansLogsCountsAndShowsTheWindow() throws Exception
	{
		Path rtf = dir.resolve("letter.rtf");
		// The author entry "Bob" must be gone after main runs.
		Files.writeString(rtf, "{\\rtf1{\\info{\\author Bob}{\\vern 1}}Hello}");
		String missing = dir.resolve("missing.odt").toString();
		String unknown = dir.resolve("notes.txt").toString();

		MetaCleanContextMenu.main(new String[] { rtf.toString(), missing, unknown });

		assertFalse(Files.readString(rtf).contains("Bob"));
		List<String> log = Files.readAllLines(Path.of(MetaCleanContextMenu.logDirectory, "MetaCleanCM.log"));
		// Only the two failing paths are logged, in argument order, and the cleaned file is not.
		assertEquals(List.of(missing + ": The file does not exist", unknown + ": File format not supported"), log);
		// After main, 23 more uses still report "correcto", and one more reports "excedido".
		assertEquals("correcto", FileMetaUtils.getStatus(23, true));
		assertEquals("excedido", FileMetaUtils.getStatus(1, true));

		WarningFrame frame = (WarningFrame) Frame.getFrames()[Frame.getFrames().length - 1];
		assertTrue(frame.isVisible());
		assertTrue(WarningFrame.errorLabel.isVisible());
		// The close button is the panel's third component.
		JButton close = (JButton) WarningFrame.panel.getComponent(2);
		assertEquals("Close", close.getToolTipText());
		// A synthetic mouse-enter event should swap in the hover icon.
		close.dispatchEvent(new MouseEvent(close, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
		assertTrue(((ImageIcon) close.getIcon()).getDescription().endsWith("closeOver.png"));
		frame.dispose();
	}
}
