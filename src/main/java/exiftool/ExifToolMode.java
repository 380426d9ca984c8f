package exiftool;

/**
 * How ExifTool is run: STAY_OPEN keeps one process for every file.
 */
public enum ExifToolMode
{
	/**
	 * The runner takes this value but always starts stay-open.
	 */
	STAY_OPEN
}
