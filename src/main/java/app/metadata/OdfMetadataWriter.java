/*
 * Copies an OpenDocument file to a new path with its metadata replaced by the values in a
 * MetadataInfo, then reports the outcome as a status string. The method loads the source with
 * ODFDOM and edits its meta section through a Meta wrapper. It then saves to the target path and,
 * if asked, swaps the target in for the source and stamps file dates. Errors never propagate: each
 * failure is mapped to a status key or to the exception's message.
 */
package app.metadata;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import org.odftoolkit.odfdom.doc.OdfDocument;
import org.odftoolkit.odfdom.dom.OdfMetaDom;
import org.odftoolkit.odfdom.type.Duration;
import org.odftoolkit.simple.meta.Meta;

import app.model.MetadataInfo;
import app.util.FileMetaUtils;
import view.MetaCleanContextMenu;

public class OdfMetadataWriter {

	/**
	 * Write Metadata into ODF files.
	 * @param sourceFilePath Source file path
	 * @param targetFilePath Target file path
	 * @param info MetadataInfo
	 * @param checkFile True if check target written file after writing.
	 * @return String. "correcto" -> default value if succeed, otherwise error.
	 */
	public final static String writeOdfMetadata(String sourceFilePath,
			String targetFilePath, MetadataInfo info, boolean checkFile) {
		// Stays "correcto" unless a later step replaces it; replaceFile's result also flows
		// through here.
		String estado = "correcto";
		OdfDocument odf = null;

		//Comprobamos si el archivo de destino tiene el mismo nombre que el origen
		if(sourceFilePath.contentEquals(targetFilePath)){ return "ScheduledTaskMsg14"; }
		
		// Both early returns happen before anything is opened, so odf stays null and the finally
		// block has nothing to close.
		if(FileMetaUtils.isUnsafe(sourceFilePath)){ return "ficheroProtegido"; }
		
		try {
			try {
				File sourceFile = new File(sourceFilePath);
				odf = OdfDocument.loadDocument(sourceFile);
				
				// Set before any field is written, so saving keeps the dates assigned below.
				odf.getOfficeMetadata().setAutomaticUpdate(false); //Desactivamos la actualizacion automatica de las fechas
				
				OdfMetaDom meta = odf.getMetaDom();
				Meta m = new Meta(meta);
				
				// Every field follows one rule: null leaves the document's value as it is, and any
				// other value, even empty, is written.
				if (info.getTitle() != null) {
					m.setTitle(info.getTitle());
				}
				
				if (info.getSubject() != null) {
					m.setSubject(info.getSubject());
				}
				
				// The modifier goes into the ODF creator field, while the author goes into the
				// initial creator.
				if (info.getLastModifiedBy() != null) {
					m.setCreator(info.getLastModifiedBy());
				}
				
				if (info.getAuthor() != null) {
					m.setInitialCreator(info.getAuthor());
				}
				
				if (info.getDescription() != null) {
					m.setDescription(info.getDescription());
				}
				
				if (info.getCreatedDate() != null) {
					if(!info.getCreatedDate().trim().isEmpty()) {
						m.setCreationDate(FileMetaUtils.parseDate(info.getCreatedDate()));
					}
				}
				
				// A blank modified date refreshes an existing date to now, but adds none if the
				// document had none.
				if (info.getModifiedDate() != null) {
					if(!info.getModifiedDate().trim().isEmpty()) {
						m.setDcdate(FileMetaUtils.parseDate(info.getModifiedDate()));
					} else if(m.getDcdate() != null) {
						m.setDcdate(Calendar.getInstance()); //Sin fecha indicada se asigna la actual
					}				
				}
				
				if (info.getLastPrintedDate() != null) {
					if(!info.getLastPrintedDate().trim().isEmpty()) {
						m.setPrintDate(FileMetaUtils.parseDate(info.getLastPrintedDate()));
					} else if(m.getPrintDate() != null) {
						m.setPrintDate(Calendar.getInstance()); //Sin fecha indicada se asigna la actual
					}
				}
				
				if (info.getPrintedBy() != null) {
					m.setPrintedBy(info.getPrintedBy());
				}
				
				// A revision starting with "-1" means leave unchanged; non-numeric text makes
				// parseInt throw, and the outer catch then returns its message unless a file check
				// matches first.
				if (!info.getRevision().startsWith("-1")) {
					m.setEditingCycles(Integer.parseInt(info.getRevision()));
				}
				
				// Edit time is placed in the minutes field, so 90 gives a 90-minute duration;
				// negative leaves the duration untouched.
				if(info.getEditTime() >= 0) {
					DatatypeFactory factory = DatatypeFactory.newInstance();
					if(info.getEditTime() > 0) {
						int editTime = (int) info.getEditTime();
						m.setEditingDuration(new Duration(factory.newDurationDayTime(true, 0, 0, editTime , 0)));
					} else {
						m.setEditingDuration(new Duration(factory.newDurationDayTime(true, 0, 0, 0 , 0)));
					}
				}
				
				// The trial flag wins over any application name in info.
				if(MetaCleanContextMenu.Config.isTrialVersion()) {
					m.setGenerator("Developed by DocScrub (www.docscrub.example) -Trial License-");
				} else if (info.getApplication() != null) {
					m.setGenerator(info.getApplication());
				}
				
				if (info.getKeywords() != null) {
					// Split without trimming, so "a, b" yields "a" and " b".
					m.setKeywords(Arrays.asList(info.getKeywords().split(",")));
				}
				
				// Existing user fields are dropped first, so the result holds only info's custom
				// properties, or none if that map is empty.
				List<String> userDefinedDataNames = m.getUserDefinedDataNames();
				if(userDefinedDataNames != null){
					for (String key : userDefinedDataNames) {
						m.removeUserDefinedDataByName(key);
					}
				}			
				
				if(!info.getCustomProperties().isEmpty()) {
					for (Map.Entry<String, String> entry : info.getCustomProperties().entrySet()) {
						// Every custom value is stored with the "String" type.
						m.setUserDefinedData(entry.getKey(), "String", entry.getValue());
					}
				}
				
				odf.save(targetFilePath);
				
				// With checkFile, dates go on the source once replaceFile reports success;
				// otherwise they go on the target.
				if (checkFile==true) {
					estado = FileMetaUtils.replaceFile(targetFilePath, sourceFilePath);
					if (estado.contains("correcto")) {
						FileMetaUtils.applyFileDates(FileMetaUtils.toDate(info.getCreatedDate()) , FileMetaUtils.toDate(info.getModifiedDate()), sourceFilePath);					
					}
				} else {
					FileMetaUtils.applyFileDates(FileMetaUtils.toDate(info.getCreatedDate()) , FileMetaUtils.toDate(info.getModifiedDate()), targetFilePath);				
				}
			} catch (Exception e) {
				// Checks run in order and the first match wins: a zero-length source yields
				// "ficheroVacio" whatever the exception was.
				File sourceFile = new File(sourceFilePath);
				String errorMessage = (e.getMessage()!=null) ? e.getMessage() : "error";
				
				if(!sourceFile.exists()) {
					estado = "ficheroNoExiste";
				} else if(sourceFile.length() == 0) {
					estado = "ficheroVacio";
				} else if(!sourceFile.canRead()) {
					estado = "PermisosLectura";
				} else if(!sourceFile.canWrite()) {
					estado = "PermisosEscritura";
				} else if (e.toString().contains("NullPointerException") || 
						e.toString().toLowerCase().contains("password")) {
					estado = "ficheroCorrupto";
				} else {
					estado = errorMessage;
				}

			}
		} catch (Throwable t) {
			//Se devuelve el fallo
			estado = (t.getMessage()!=null) ? t.getMessage() : "error";
		} finally {
			// A close failure overwrites estado, even a successful one.
			try {
				if (odf != null) { odf.close(); }
			} catch (Exception e) {
				estado = (e.getMessage()!=null) ? e.getMessage() : "error";
			} catch (Throwable t) {
				//Se devuelve el estado alcanzado hasta el fallo
			}
		}

		return estado;
	}

}
