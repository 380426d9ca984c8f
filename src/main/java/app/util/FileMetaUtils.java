package app.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Calendar;
import java.util.Date;

/**
 * File helpers shared by the metadata writers and the licence checker. Dates are handled as the
 * program's text form, dd/MM/yyyy HH:mm:ss.
 */
public final class FileMetaUtils
{
	/**
	 * The program's date text, read leniently by SimpleDateFormat: a day 32 rolls into the next
	 * month instead of failing.
	 */
	private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

	// Files a trial may clean, counted across runs.
	private static final int TRIAL_FILES = 25;

	/**
	 * Name of the trial counter file inside java.io.tmpdir.
	 */
	private static final String TRIAL_COUNTER = "MetaCleanCM.count";

	/**
	 * Moves the written copy over the original.
	 * @return "correcto", "ficheroNoExiste" or "ficheroVacio" for a missing or empty copy,
	 * "PermisosEscritura" when the original can't be replaced, else the exception's message.
	 */
	public static String replaceFile(String writtenFile, String originalFile)
	{
		File written = new File(writtenFile);
		// A missing or empty copy is never moved, so a failed write cannot wipe the original.
		if (!written.exists()) { return "ficheroNoExiste"; }
		if (written.length() == 0) { return "ficheroVacio"; }
		try
		{
			// The original still exists, so without REPLACE_EXISTING the move would fail.
			Files.move(written.toPath(), new File(originalFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return "correcto";
		}
		catch (AccessDeniedException e)
		{
			return "PermisosEscritura";
		}
		catch (Exception e)
		{
			// Some exceptions carry no message; "error" keeps the result non-null.
			return (e.getMessage() != null) ? e.getMessage() : "error";
		}
	}

	/** Sets the file's creation and last-modified times; a null date leaves that time alone. */
	public static void applyFileDates(Date created, Date modified, String path) throws IOException
	{
		// setTimes takes last-modified, last-access, creation in that order, and null leaves that
		// time unchanged. Access time is never touched here.
		Files.getFileAttributeView(new File(path).toPath(), BasicFileAttributeView.class).setTimes(
			modified == null ? null : FileTime.fromMillis(modified.getTime()), null,
			created == null ? null : FileTime.fromMillis(created.getTime()));
	}

	/** The date text as a Date; null for null or blank text. */
	public static Date toDate(String text) throws ParseException
	{
		// Whitespace-only text counts as blank, the same as null.
		return (text == null || text.trim().isEmpty()) ? null : parseDate(text).getTime();
	}

	/**
	 * Throws ParseException for text not in DATE_FORMAT. The Calendar uses the default time zone.
	 */
	public static Calendar parseDate(String text) throws ParseException
	{
		Calendar calendar = Calendar.getInstance();
		// A new formatter on each call, because SimpleDateFormat is not safe to share between
		// threads.
		calendar.setTime(new SimpleDateFormat(DATE_FORMAT).parse(text.trim()));
		return calendar;
	}

	/** The date text as ExifTool writes it, yyyy:MM:dd HH:mm:ss. */
	public static String toExifDate(String text) throws ParseException
	{
		// Only the layout changes: the day and year swap ends and the slashes become colons.
		return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(parseDate(text).getTime());
	}

	/** True for a symbolic link: the copy moved over it would replace the link by a plain file. */
	public static boolean isUnsafe(String path)
	{
		// Only the last path element is tested; a link in a parent folder is followed.
		return Files.isSymbolicLink(new File(path).toPath());
	}

	public static byte[] readResource(String path) throws IOException
	{
		// A file-system path, not a classpath resource.
		return Files.readAllBytes(new File(path).toPath());
	}

	/** Whether Microsoft Office is installed, by its folder under the Windows program folders. */
	public static boolean isOfficeInstalled()
	{
		// Both folders are checked because 32-bit Office on 64-bit Windows sits under
		// ProgramFiles(x86). Where these variables are unset, the answer is false.
		for (String variable : new String[] { "ProgramFiles", "ProgramFiles(x86)" })
		{
			String programFiles = System.getenv(variable);
			if (programFiles != null && new File(programFiles, "Microsoft Office").isDirectory())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The pre-check run while Office is there: "ficheroNoExiste", "PermisosEscritura",
	 * "ficheroAbierto" when Office holds the file, else "correcto"; "Error: " and the message when
	 * the check itself fails.
	 */
	public static String checkFileStatus(String path)
	{
		try
		{
			File file = new File(path);
			if (!file.exists()) { return "ficheroNoExiste"; }
			if (!file.canWrite()) { return "PermisosEscritura"; }
			// Office keeps a "~$" owner file beside an open document, so that file alone counts as
			// open even without a lock.
			if (new File(file.getAbsoluteFile().getParentFile(), "~$" + file.getName()).exists()) { return "ficheroAbierto"; }
			// tryLock gives null when another process holds the lock. Resources close in reverse,
			// so the lock is released before the file closes. Nothing is written.
			try (RandomAccessFile raf = new RandomAccessFile(file, "rw"); FileLock lock = raf.getChannel().tryLock())
			{
				return (lock == null) ? "ficheroAbierto" : "correcto";
			}
		}
		catch (Exception e)
		{
			return "Error: " + e.getMessage();
		}
	}

	public static boolean isNumeric(String text)
	{
		// Only ASCII digits, at least one: no sign, no point and no length limit, so the number
		// may not fit an int.
		return text != null && text.matches("\\d+");
	}

	public static boolean hasComputerName()
	{
		return getComputerName() != null && !getComputerName().isEmpty();
	}

	public static String getComputerName()
	{
		return System.getenv("COMPUTERNAME");
	}

	/** True while today is not past the expiry date, dd/MM/yyyy; false when it does not parse. */
	public static boolean isValidExpiry(String expiry)
	{
		try
		{
			// STRICT with uuuu rejects impossible days instead of adjusting them; yyyy under
			// STRICT would need an era and reject every date. The expiry day itself still counts
			// as valid, and null ends up false.
			return !LocalDate.now().isAfter(LocalDate.parse(expiry, DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The trial counter, kept in the temporary folder. With save, cleanedFiles is added to the
	 * count first. Returns "excedido" once the count reaches the trial allowance,
	 * "errorRutaTemporal" or "errorCreacionFicherosTemporales" when the counter can't be kept,
	 * else "correcto".
	 */
	public static String getStatus(int cleanedFiles, boolean save)
	{
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		if (!tempDir.isDirectory() || !tempDir.canWrite()) { return "errorRutaTemporal"; }
		File counter = new File(tempDir, TRIAL_COUNTER);
		try
		{
			// Counter text that is not a number throws and ends as
			// "errorCreacionFicherosTemporales".
			int count = counter.exists() ? Integer.parseInt(Files.readString(counter.toPath()).trim()) : 0;
			count += save ? cleanedFiles : 0;
			// The file is written even without save, so the first call creates it at 0.
			Files.writeString(counter.toPath(), String.valueOf(count));
			// With an allowance of 25, a count of 24 is "correcto" and 25 is "excedido". For
			// example, 20 stored plus 7 cleaned saves 27 and gives "excedido".
			return (count >= TRIAL_FILES) ? "excedido" : "correcto";
		}
		catch (Exception e)
		{
			return "errorCreacionFicherosTemporales";
		}
	}
}
