package exiftool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Runs exiftool from the PATH in stay-open mode, reading its arguments from standard input.
 */
public class ExifToolRunner
{
	private final Process process;
	private final Writer arguments;
	private final BufferedReader output;

	public ExifToolRunner(ExifToolMode mode) throws IOException
	{
		// "-@ -" makes exiftool read its arguments from standard input, one per line. Errors are
		// merged into the output, so they are read with it and a full error pipe cannot block the
		// process.
		process = new ProcessBuilder("exiftool", "-stay_open", "True", "-@", "-").redirectErrorStream(true).start();
		arguments = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
	}

	/**
	 * Writes the tags, in the map's order, as name=value arguments: into the file itself when
	 * outputPath is empty, else into a copy at that path, which must not exist yet.
	 * @return ExifTool's output lines, trimmed and joined by single spaces.
	 * @throws IOException when the process has gone.
	 */
	public String writeMetadata(File file, Map<String, String> tags, String outputPath) throws IOException
	{
		if (!process.isAlive()) { throw new IOException("ExifTool is not running"); }
		StringBuilder command = new StringBuilder();
		for (Map.Entry<String, String> tag : tags.entrySet())
		{
			// Each line is one argument, so a key or value must not contain a line break.
			command.append(tag.getKey()).append('=').append(tag.getValue()).append('\n');
		}
		// "-o" and its path go on separate lines, as separate arguments.
		command.append(outputPath.isEmpty() ? "-overwrite_original\n" : "-o\n" + outputPath + "\n");
		command.append(file.getPath()).append("\n-execute\n");
		arguments.write(command.toString());
		arguments.flush();

		StringBuilder result = new StringBuilder();
		// exiftool prints "{ready}" after each -execute. Reading up to it keeps each file's reply
		// apart from the next.
		for (String line = output.readLine(); !"{ready}".equals(line); line = output.readLine())
		{
			// A null line means the output stream ended before "{ready}".
			if (line == null) { throw new IOException("ExifTool stopped"); }
			if (!line.trim().isEmpty()) { result.append(result.length() > 0 ? " " : "").append(line.trim()); }
		}
		return result.toString();
	}

	/** Ends the process. */
	public void close()
	{
		try
		{
			// This tells the stay-open process to exit, and waitFor blocks until it does. If
			// anything fails, the process is destroyed instead.
			arguments.write("-stay_open\nFalse\n");
			arguments.flush();
			process.waitFor();
		}
		catch (Exception e)
		{
			process.destroy();
		}
	}
}
