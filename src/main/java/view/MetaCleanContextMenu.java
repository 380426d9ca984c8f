/*
 * Checks activation, then cleans each command-line path in turn through cleanFile. cleanFile picks
 * a writer by lower-cased extension, hands it a sibling "~mcc_" path and a new MetadataInfo, and
 * deletes that path afterwards. checkActivation fills Config and logDirectory, so it must run
 * before the log folder is made, and bundle must be set before text is called. The static exifTool
 * is closed by cleanUp, which main calls only on automatic close.
 */
package view;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;

import app.metadata.AviMetadataWriter;
import app.metadata.DocumentMetadataWriter;
import app.metadata.OdfMetadataWriter;
import app.metadata.OleMetadataWriter;
import app.metadata.OoxmlMetadataWriter;
import app.metadata.PdfMetadataWriter;
import app.metadata.RtfMetadataWriter;
import app.model.MetadataInfo;
import app.util.ActivationChecker;
import app.util.FileMetaUtils;
import exiftool.ExifToolRunner;

/**
 * The start: cleans the metadata of every file given as an argument, in place, while the warning
 * window is shown, and logs what went wrong to log/MetaCleanCM.log in the program folder.
 */
public class MetaCleanContextMenu
{
	public static ResourceBundle bundle;
	public static String logDirectory = "";
	/**
	 * cleanUp closes it and sets it back to null; null means there is nothing to close.
	 */
	public static ExifToolRunner exifTool = null;

	public static class Config
	{
		public static String appDir = "";
		private static boolean trialVersion = true;
		private static boolean officeEnabled = true;

		public static boolean isTrialVersion()
		{
			return trialVersion;
		}

		public static boolean isOfficeEnabled()
		{
			return officeEnabled;
		}

		public static void setOfficeEnabled(boolean value)
		{
			officeEnabled = value;
		}
	}

	public static void main(String[] args) throws Exception
	{
		bundle = ResourceBundle.getBundle("MetaCleanCM");
		ActivationChecker checker = new ActivationChecker();
		// A non-null result is a bundle key; its text is shown and the program exits with status 1
		// before any file is touched.
		String refusal = checkActivation(checker);
		if (refusal != null)
		{
			JOptionPane.showMessageDialog(null, text(refusal), ActivationChecker.appTitle, JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		// With no paths, main ends after the check without showing the window.
		if (args.length == 0)
		{
			return;
		}

		WarningFrame frame = new WarningFrame();
		WarningFrame.errorLabel.setVisible(false);
		frame.setTooltip(bundle.getString("Cerrar"));
		frame.setVisible(true);

		int cleaned = 0;
		boolean errors = false;
		// The PrintWriter truncates the log, so each run replaces the previous one.
		new File(logDirectory).mkdirs();
		try (PrintWriter log = new PrintWriter(new File(logDirectory, "MetaCleanCM.log"), StandardCharsets.UTF_8))
		{
			for (String file : args)
			{
				String estado = cleanFile(file);
				// Only the exact "correcto" skips the log: files giving correcto,
				// correctoPDFSigned and ficheroVacio count 2 cleaned and write two log lines.
				if (estado.startsWith("correcto")) { cleaned++; }
				if (!estado.contentEquals("correcto"))
				{
					log.println(file + ": " + text(estado));
					errors = true;
				}
			}
		}
		if (Config.isTrialVersion())
		{
			// Adds this run's cleaned count to the trial counter; the returned status is ignored.
			FileMetaUtils.getStatus(cleaned, true);
		}
		WarningFrame.errorLabel.setVisible(errors);

		if (checker.getCloseWindowAutomatically())
		{
			// Waits only when errors occurred, so the error label stays visible for a while;
			// delaySeconds 5 gives 5000 ms.
			Thread.sleep(errors ? checker.delaySeconds * 1000L : 0);
			frame.dispose();
			cleanUp();
			System.exit(0);
		}
	}

	/**
	 * Takes the checker's findings into the program's settings.
	 * @return the key of the message to refuse with, or null when the program may run.
	 */
	static String checkActivation(ActivationChecker checker)
	{
		// These are set before any refusal returns, so logDirectory is filled even for a refused
		// run.
		Config.appDir = checker.filePath;
		Config.trialVersion = checker.getOverrideActive();
		logDirectory = Config.appDir + File.separator + "log";
		// The first failing check, in the order of these lines, decides the key.
		if (!checker.getErrorKey().isEmpty()) { return checker.getErrorKey(); }
		if (checker.getLimitExceeded()) { return "excedido"; }
		if (!checker.getAutoRetry()) { return "errorRutaTemporal"; }
		if (!checker.getSecondRoundExceeded() || checker.getTempPathError()) { return "errorCreacionFicherosTemporales"; }
		return null;
	}

	/** Cleans one file in place through the writer for its extension; returns its status key. */
	static String cleanFile(String file)
	{
		String extension = FilenameUtils.getExtension(file).toLowerCase();
		// For /docs/a.pdf this gives /docs/~mcc_a.pdf, in the same folder as the original.
		String temp = FilenameUtils.getFullPath(file) + "~mcc_" + FilenameUtils.getName(file);
		MetadataInfo info = new MetadataInfo();
		String estado;
		// A path with no extension yields an empty string and falls to the default.
		switch (extension)
		{
			case "pdf":
				estado = PdfMetadataWriter.write(file, temp, info, true);
				break;
			case "docx": case "docm": case "dotx": case "dotm": case "xlsx": case "xlsm": case "xltx": case "xltm":
			case "pptx": case "pptm": case "potx": case "potm": case "ppsx": case "ppsm":
				estado = OoxmlMetadataWriter.writeOoxmlMetadata(file, temp, info, true);
				break;
			case "doc": case "dot": case "xls": case "xlt": case "ppt": case "pot": case "pps":
				estado = OleMetadataWriter.writeOleMetadata(file, temp, info, true);
				break;
			case "odt": case "ods": case "odp": case "odg": case "ott": case "ots": case "otp": case "otg":
				estado = OdfMetadataWriter.writeOdfMetadata(file, temp, info, true);
				break;
			case "rtf":
				estado = RtfMetadataWriter.write(file, temp, info, true);
				break;
			case "mp3":
				estado = DocumentMetadataWriter.write(file, temp, info, true);
				break;
			case "avi":
				estado = AviMetadataWriter.write(file, temp, info, true);
				break;
			default:
				estado = "formatoFicheroIncorrecto";
		}
		// Runs whatever the writer returned; delete just returns false when no such file is there.
		new File(temp).delete();
		return estado;
	}

	/** The bundle's text for a status key, else the raw text. */
	static String text(String estado)
	{
		// Keys missing from the bundle, such as a raw exception message, are shown as they are.
		return bundle.containsKey(estado) ? bundle.getString(estado) : estado;
	}

	public static void cleanUp()
	{
		if (exifTool != null)
		{
			exifTool.close();
			exifTool = null;
		}
	}
}
