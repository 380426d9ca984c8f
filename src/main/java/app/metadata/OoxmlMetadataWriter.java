package app.metadata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.POIXMLProperties.CoreProperties;
import org.apache.poi.POIXMLProperties.CustomProperties;
import org.apache.poi.POIXMLProperties.ExtendedProperties;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.util.Nullable;

import app.model.MetadataInfo;
import app.util.FileMetaUtils;
import view.MetaCleanContextMenu;

/**
 * Writes metadata into a copy of an OOXML package; the source file is never opened for writing,
 * only copied and later checked against.
 */
public final class OoxmlMetadataWriter {

	/**
	 * Write Metadata into OOXML files.
	 * @param sourceFilePath Source file path
	 * @param targetFilePath Target file path
	 * @param info MetadataInfo
	 * @param checkFile True if check target written file after writing.
	 * @return String. "correcto" -> default value if succeed, otherwise error.
	 */
	public final static String writeOoxmlMetadata(String sourceFilePath,
			String targetFilePath, MetadataInfo info, boolean checkFile) {
		OPCPackage pkg = null;
		File targetFile = null;
		String estado = "correcto";
		
		//Comprobamos si el archivo de destino tiene el mismo nombre que el origen
		if(sourceFilePath.contentEquals(targetFilePath)){ return "ScheduledTaskMsg14"; }
		
		// A path flagged unsafe is left alone and reported as "ficheroProtegido".
		if(FileMetaUtils.isUnsafe(sourceFilePath)){ return "ficheroProtegido"; }
		
		try {
			targetFile = new File(targetFilePath);
			// The package is opened read-write on the copy, so every change below lands in the
			// target and the source stays untouched.
			FileUtils.copyFile(new File(sourceFilePath), targetFile);
			
			pkg = OPCPackage.open(targetFile, PackageAccess.READ_WRITE);

			//Start: Reemplazamos posible template entrecarillado por otro
			byte[] template = null; 
			ArrayList<PackagePart> archivos = pkg.getParts();
			for (PackagePart arch: archivos) {
				// Parts whose name holds "printerSettings" and ends in ".bin" (any case) get their
				// content overwritten with the template bytes.
				if(arch!=null && arch.getPartName().getName().contains("printerSettings") && arch.getPartName().getName().toLowerCase().endsWith(".bin")) {
					
					try {
						// The template is read once, on the first matching part, and reused for
						// the rest.
						if(template==null) { template = FileMetaUtils.readResource(MetaCleanContextMenu.Config.appDir + File.separator + "resources" + File.separator + "template.bin"); }
						// The part holds exactly the template bytes. A failed write is
						// swallowed and the loop goes on to the next part.
						BufferedOutputStream os = new BufferedOutputStream(arch.getOutputStream());
						os.write(template);
						os.flush();
						os.close();
					} catch (IOException e) {}
					
				}
			}
			//Fin: Reemplazamos posible template entrecarillado por otro
						
			POIXMLProperties properties = new POIXMLProperties(pkg);
			CoreProperties coreProperties = properties.getCoreProperties();
			
			if (info.getTitle() != null) {
				coreProperties.setTitle(info.getTitle());
			}
			
			if (info.getSubject() != null) {
				coreProperties.setSubjectProperty(info.getSubject());
			}
			
			if (info.getAuthor() != null) {
				coreProperties.setCreator(info.getAuthor());
			}
			
			if (info.getCategory() != null) {
				coreProperties.setCategory(info.getCategory());
			}
			
			if (info.getKeywords() != null) {
				coreProperties.setKeywords(info.getKeywords());
			}
			
			if (info.getDescription() != null) {
				coreProperties.setDescription(info.getDescription());
			}
			
			// A revision starting with "-1" means "leave unchanged". A null revision throws here
			// and ends up in the error mapping below.
			if (!info.getRevision().startsWith("-1")) {
				coreProperties.setRevision(info.getRevision());
			}
			
			if (info.getContentStatus()!= null) {
				coreProperties.setContentStatus(info.getContentStatus());
			}
			
			if (info.getLastModifiedBy() != null) {
				coreProperties.getUnderlyingProperties().setLastModifiedByProperty(info.getLastModifiedBy());
			}
			
			if (info.getContentType() != null) {
				coreProperties.setContentType(info.getContentType());
			}
			
			// Null leaves the date as it is; blank or whitespace-only removes it; anything else is
			// parsed and set.
			if (info.getCreatedDate() != null) {
				if(info.getCreatedDate().trim().isEmpty()) {
					//Eliminamos el Item
					coreProperties.setCreated("");
				} else {
					coreProperties.setCreated(new Nullable<Date>(FileMetaUtils.parseDate(info.getCreatedDate()).getTime()));
				}				
			}
			
			if (info.getLastPrintedDate() != null) {
				if(info.getLastPrintedDate().trim().isEmpty()) {
					//Eliminamos el Item
					coreProperties.setLastPrinted("");
				} else {
					coreProperties.setLastPrinted(new Nullable<Date>(FileMetaUtils.parseDate(info.getLastPrintedDate()).getTime()));
				}				
			}
			
			if (info.getModifiedDate() != null) {				
				if(info.getModifiedDate().trim().isEmpty()) {
					//Eliminamos el Item
					coreProperties.setModified("");
				} else {
					coreProperties.setModified(new Nullable<Date>(FileMetaUtils.parseDate(info.getModifiedDate()).getTime()));
				}				
			}						
			
			ExtendedProperties extendedProperties = properties.getExtendedProperties();
			
			if (info.getCompany()!= null) {
				extendedProperties.getUnderlyingProperties().setCompany(info.getCompany());
			}
			
			if (info.getTemplate() != null) {
				extendedProperties.getUnderlyingProperties().setTemplate(info.getTemplate());
			}
			
			if (info.getManager() != null) {
				extendedProperties.getUnderlyingProperties().setManager(info.getManager());
			}
			
			// A negative edit time leaves the value as it is; the long is cut to int when stored.
			if (info.getEditTime() >= 0) {
				extendedProperties.getUnderlyingProperties().setTotalTime((int) info.getEditTime());
			}
			
			// The trial check runs first, so in trial mode the application name from info is
			// ignored.
			if(MetaCleanContextMenu.Config.isTrialVersion()) {
				extendedProperties.getUnderlyingProperties().setApplication("Developed by DocScrub (www.docscrub.example) -Trial License-");
			} else if (info.getApplication() != null) {
				extendedProperties.getUnderlyingProperties().setApplication(info.getApplication());
			}
			
			CustomProperties customProperties = properties.getCustomProperties();
			
			//Borrar el contenido de las propiedades personalizadas
			customProperties.getUnderlyingProperties().getPropertyList().clear();
			
			//Agregar las nuevas propiedades personalizadas
			if(!info.getCustomProperties().isEmpty()) {
				for (Map.Entry<String, String> entry : info.getCustomProperties().entrySet()) {					
					customProperties.addProperty(entry.getKey(), entry.getValue());
				}
			}
			
			// Properties must be committed before the package is closed, or the edits are not
			// saved to the target.
			properties.commit();
			if (pkg != null) {
				pkg.close();
			}
			
			// With checking on, the times are restored on the source, and only if the check
			// reports "correcto"; without checking, they go on the target.
			if (checkFile==true) {
				estado = FileMetaUtils.replaceFile(targetFilePath, sourceFilePath);
				if (estado.contains("correcto")) {
					FileMetaUtils.applyFileDates(FileMetaUtils.toDate(info.getCreatedDate()) , FileMetaUtils.toDate(info.getModifiedDate()), sourceFilePath);					
				}
			} else {
				FileMetaUtils.applyFileDates(FileMetaUtils.toDate(info.getCreatedDate()) , FileMetaUtils.toDate(info.getModifiedDate()), targetFilePath);
			}
			
			return estado;
		} catch (Exception e) {
			// On any Exception the half-written target is deleted, then the status is worked out
			// from the source file's state and the exception message.
			try {
				// The raw message is the fallback status when none of the checks below match, and
				// it is set first so that a failed cleanup still reports the failure.
				String estadoError = (e.getMessage()!=null) ? e.getMessage() : "error";
				estado = estadoError;

				if (pkg!=null) { pkg.close(); }
				
				if(targetFile!=null && targetFile.exists()) {
					FileUtils.forceDelete(targetFile);
				}

				File sourceFile = new File(sourceFilePath);

				// Order matters: file state (missing, empty, unreadable, read-only) is tested
				// before the message texts, so the first match wins.
				if(!sourceFile.exists()) {
					estado = "ficheroNoExiste";
				} else if(sourceFile.length() == 0) {
					estado = "ficheroVacio";
				} else if (estadoError.contains("The supplied data appears to be in the OLE2 Format. You are calling the part of POI that deals with OOXML (Office Open XML) Documents. You need to call a different part of POI to process this data (eg HSSF instead of XSSF)")) {
					estado = "ficheroCorrupto";
				} else if (!sourceFile.canRead()) {
					estado = "PermisosLectura";
				} else if (!sourceFile.canWrite()) {
					estado = "PermisosEscritura";
				} else if(estadoError.endsWith("equivalent part names. [M1.12]")) {
					estado = "OpenXML-Estricto";
				} else if(e.toString().contains("NullPointerException")) {
					estado = "ficheroCorrupto";
				} else if (estadoError.contains("Can't open the specified file")) {
					estado = "ficheroCorrupto";
				}
			} catch (Throwable e2) {
				//Se devuelve el estado alcanzado hasta el fallo
			}
			return estado;
		} catch (Throwable t) {
			// Any other Throwable, such as an Error, returns its message.
			estado = (t.getMessage()!=null) ? t.getMessage() : "error";
			return estado;
		}
	}

}
