package app.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata the writers put into a file. A new instance holds what a one-click clean leaves
 * behind: every text and date blank (which the writers treat as "clear it"), revision "1", no edit
 * time and no custom properties. Dates are text in the form dd/MM/yyyy HH:mm:ss.
 */
public class MetadataInfo
{
	/**
	 * A new instance carries no trace of the file it is written into: every text starts blank,
	 * which the writers treat as "clear it".
	 */
	private String title = "";
	private String subject = "";
	private String author = "";
	private String keywords = "";
	private String description = "";
	private String lastModifiedBy = "";
	private String creator = "";
	private String producer = "";
	private String albumArtist = "";
	private String genre = "";
	private String application = "";
	private String template = "";
	private String category = "";
	private String company = "";
	private String manager = "";
	private String contentType = "";
	private String contentStatus = "";
	private String printedBy = "";
	/**
	 * Revision is the one text that does not start blank, so a cleaned file still carries revision
	 * "1".
	 */
	private String revision = "1";
	/**
	 * Zero minutes, the unit getEditTime reports.
	 */
	private long editTime = 0;
	/**
	 * Blank dates become null through FileMetaUtils.toDate, and applyFileDates leaves a time
	 * unchanged for null.
	 */
	private String createdDate = "";
	private String modifiedDate = "";
	private String lastPrintedDate = "";
	private Map<String, String> customProperties = new HashMap<String, String>();

	public final String getTitle() { return title; }
	public final String getSubject() { return subject; }
	public final String getAuthor() { return author; }
	public final String getKeywords() { return keywords; }
	public final String getDescription() { return description; }
	public final String getLastModifiedBy() { return lastModifiedBy; }
	public final String getCreator() { return creator; }
	public final String getProducer() { return producer; }
	public final String getAlbumArtist() { return albumArtist; }
	public final String getGenre() { return genre; }
	public final String getApplication() { return application; }
	public final String getTemplate() { return template; }
	public final String getCategory() { return category; }
	public final String getCompany() { return company; }
	public final String getManager() { return manager; }
	public final String getContentType() { return contentType; }
	public final String getContentStatus() { return contentStatus; }
	public final String getPrintedBy() { return printedBy; }
	public final String getRevision() { return revision; }

	/** Edit time in minutes. */
	public final long getEditTime() { return editTime; }

	public final String getCreatedDate() { return createdDate; }
	public final String getModifiedDate() { return modifiedDate; }
	public final String getLastPrintedDate() { return lastPrintedDate; }
	/**
	 * Returns the instance's own map, so a change made through it changes this instance.
	 */
	public final Map<String, String> getCustomProperties() { return customProperties; }

	/** The creation date under the name the PDF-side writers use. */
	public final String getCreationDate() { return createdDate; }

	/** The modification date under the name the PDF-side writers use. */
	public final String getModificationDate() { return modifiedDate; }
}
