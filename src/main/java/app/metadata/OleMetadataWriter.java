package app.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import app.model.MetadataInfo;
import app.util.FileMetaUtils;
import view.MetaCleanContextMenu;

public class OleMetadataWriter {

	/**
	 * Write Metadata into OLE files.
	 * @param sourceFilePath Source file path
	 * @param targetFilePath Target file path
	 * @param info MetadataInfo
	 * @param checkFile True if check target written file after writing.
	 * @return String. "correcto" -> default value if succeed, otherwise error.
	 */
	public final static String writeOleMetadata(String sourceFilePath,
			String targetFilePath, MetadataInfo info, boolean checkFile) {
		String estado="correcto";
		InputStream is = null;
		SummaryInformation si = null;
		DocumentInputStream dis = null;
		DocumentSummaryInformation dsi = null;
		OutputStream out = null;

		//Comprobamos si el archivo de destino tiene el mismo nombre que el origen
		if(sourceFilePath.contentEquals(targetFilePath)){ return "ScheduledTaskMsg14"; }
		
		if(FileMetaUtils.isUnsafe(sourceFilePath)){ return "ficheroProtegido"; }
		
		String estadoReduccion;
		String extension = FilenameUtils.getExtension(sourceFilePath);
		if(FileMetaUtils.isOfficeInstalled() && MetaCleanContextMenu.Config.isOfficeEnabled() && (extension.startsWith("do") || extension.startsWith("xl"))) {
			estadoReduccion = FileMetaUtils.checkFileStatus(sourceFilePath);
			if(estadoReduccion.startsWith("Error:")) {
				MetaCleanContextMenu.Config.setOfficeEnabled(false); //Desactivamos MS Office
			} else {
				if(estadoReduccion.contentEquals("ficheroAbierto") || estadoReduccion.contentEquals("ficheroProtegido") || 
						estadoReduccion.contentEquals("ficheroNoExiste") || estadoReduccion.contentEquals("PermisosEscritura")) {
					return estadoReduccion;
				}
			}
		}
		
		try {
			try {
				is = new FileInputStream(new File(sourceFilePath));
				POIFSFileSystem fs = new POIFSFileSystem(is);
				is.close();
				
				DirectoryEntry dire = fs.getRoot();
				try
				{
					DocumentEntry entry = (DocumentEntry)dire.getEntry("\u0005SummaryInformation");
					dis = new DocumentInputStream(entry);
					PropertySet ps = new PropertySet(dis);
					dis.close(); 
					si = new SummaryInformation(ps);
				}
				//No Summary stream present, create new
				catch (Exception ex)
				{
					si = PropertySetFactory.newSummaryInformation();				
				}

				if (info.getAuthor() != null) {
					si.setAuthor(info.getAuthor());
				}
				
				if (info.getKeywords() != null) {
					si.setKeywords(info.getKeywords());
				}
				
				if (info.getSubject() != null) {
					si.setSubject(info.getSubject());
				}
				
				if (info.getTitle() != null) {
					si.setTitle(info.getTitle());
				}
				
				if (info.getDescription() != null) {
					si.setComments(info.getDescription());
				}
				
				if (info.getLastModifiedBy() != null) {
					si.setLastAuthor(info.getLastModifiedBy());
				}
				
				if (!info.getRevision().startsWith("-1")) {
					si.setRevNumber(info.getRevision());
				}
				
				if(info.getEditTime() >= 0) {
					si.setEditTime(info.getEditTime() * 600000000L);
				}
				
				if (info.getTemplate() != null) {
					si.setTemplate(info.getTemplate());
				}
				
				if (info.getCreatedDate() != null) {
					if(info.getCreatedDate().trim().isEmpty()) {
						//Eliminamos el Item
						si.removeCreateDateTime();
					} else {
						si.setCreateDateTime(FileMetaUtils.parseDate(info.getCreatedDate()).getTime());
					}				
				}
				
				if (info.getModifiedDate() != null) {				
					if(info.getModifiedDate().trim().isEmpty()) {
						//Eliminamos el Item
						si.removeLastSaveDateTime();
					} else {
						si.setLastSaveDateTime(FileMetaUtils.parseDate(info.getModifiedDate()).getTime());
					}				
				}						
				
				if (info.getLastPrintedDate() != null) {				
					if(info.getLastPrintedDate().trim().isEmpty()) {
						//Eliminamos el Item
						si.removeLastPrinted();
					} else {
						si.setLastPrinted(FileMetaUtils.parseDate(info.getLastPrintedDate()).getTime());
					}				
				}
				
				if(MetaCleanContextMenu.Config.isTrialVersion()) {
					si.setApplicationName("Developed by DocScrub (www.docscrub.example) -Trial License-");
				} else if (info.getApplication() != null) {
					si.setApplicationName(info.getApplication());
				}				
				
				
				try
				{
					// Get the DocumentSummaryInformation, if available
					DocumentEntry entry = (DocumentEntry)dire.getEntry("\u0005DocumentSummaryInformation");
					dis = new DocumentInputStream(entry);
					PropertySet ps = new PropertySet(dis);
					dis.close();
					dsi = new DocumentSummaryInformation(ps);
				}
				// Not present, generate a new one
				catch (Exception ex)
				{
					dsi = PropertySetFactory.newDocumentSummaryInformation();
				}
				
				if (info.getCategory()!=null) {
					dsi.setCategory(info.getCategory());
				}

				if (info.getCompany()!=null) {
					dsi.setCompany(info.getCompany());
				}
				
				if (info.getManager()!=null) {
					dsi.setManager(info.getManager());
				}
				
				if (info.getContentType()!=null) {
					dsi.setPresentationFormat(info.getContentType());
				}			
				
				CustomProperties cp = dsi.getCustomProperties();

				if (cp == null) {
					cp = new CustomProperties();
				}
				
				//Borrar el contenido de las propiedades personalizadas
				cp.clear();
				
				if(!info.getCustomProperties().isEmpty()) {
					for (Map.Entry<String, String> entry : info.getCustomProperties().entrySet()) {					
						cp.put(entry.getKey(), entry.getValue());
					}
				}
				
	            dsi.setCustomProperties(cp);

				dsi.write(dire, "\u0005DocumentSummaryInformation");
				si.write(dire, "\u0005SummaryInformation");

				out = new FileOutputStream(targetFilePath);
				fs.writeFilesystem(out);
				out.close();
				
				if (checkFile==true) {
					estado = FileMetaUtils.replaceFile(targetFilePath, sourceFilePath);
					if (estado.contains("correcto")) {
						FileMetaUtils.applyFileDates(FileMetaUtils.toDate(info.getCreatedDate()) , FileMetaUtils.toDate(info.getModifiedDate()), sourceFilePath);					
					}
				} else {
					FileMetaUtils.applyFileDates(FileMetaUtils.toDate(info.getCreatedDate()) , FileMetaUtils.toDate(info.getModifiedDate()), targetFilePath);				
				}			
			}
			catch (OfficeXmlFileException e2) {
				File sourceFile = new File(sourceFilePath);
				if (out != null) {
					out.close();
					File archivoDestino = new File(targetFilePath);
					if (!sourceFile.getAbsolutePath().contentEquals(archivoDestino.getAbsolutePath())) {
						FileUtils.forceDelete(archivoDestino);
					}
				}
				
				estado = "formatoFicheroIncorrecto";
			}
			catch (FileNotFoundException fe) {
				if (out != null) {
					out.close();
					FileUtils.forceDelete(new File(targetFilePath));
				}			

				File sourceFile = new File(sourceFilePath);
				if(!sourceFile.exists()) {
					estado = "ficheroNoExiste";
				} else if (!sourceFile.canRead()) {
					estado = "PermisosLectura";
				} else if (!sourceFile.canWrite()) {
					estado = "PermisosEscritura";
				} else {
					estado = "ficheroNoEncontrado";
				}
			}
			catch (Exception e)
			{
				if (out != null) {
					out.close();
					FileUtils.forceDelete(new File(targetFilePath));
				}			

				File sourceFile = new File(sourceFilePath);
				if(!sourceFile.exists()) {
					estado = "ficheroNoExiste";
				} else if(sourceFile.length() == 0) {
					estado = "ficheroVacio";
				} else if (!sourceFile.canRead()) {
					estado = "PermisosLectura";
				} else if (!sourceFile.canWrite()) {
					estado = "PermisosEscritura";
				} else if (e.toString().contains("NullPointerException") || 
						e.toString().toLowerCase().contains("password")) {
					estado = "ficheroCorrupto";
				} else {
					estado = (e.getMessage()!=null) ? e.getMessage() : "error";
				}
				
			}
		} catch (Throwable t) {
			//Se devuelve el fallo
			estado = (t.getMessage()!=null) ? t.getMessage() : "error";
		} finally {
			try {
				if (is != null) { is.close(); }								
				if (dis != null) { dis.close(); }
				if (out != null) { out.close(); }
			} catch (Exception e) {
				estado = (e.getMessage()!=null) ? e.getMessage() : "error";
			} catch (Throwable t) {
				//Se devuelve el estado alcanzado hasta el fallo
			}
		}
		
		return estado;
	}

}
