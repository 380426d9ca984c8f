/*
 * Rewrites a PDF's document information and XMP metadata. The source is parsed with PdfReader,
 * every Info key outside a fixed list is blanked, edited values are laid over it, and PdfStamper
 * writes the result with a fresh XMP packet to the destination. A dynamic XFA form is not rebuilt
 * this way: a marker exception sends control to the catch block, which deletes the partial output
 * and has the shared stay-open ExifTool process clear and rewrite the tags instead. Afterwards the
 * destination either replaces the source or gets its own dates, and the finally block settles the
 * status string, including "correctoPDFSigned" for signed files.
 */
package app.metadata;

import exiftool.ExifToolMode;
import exiftool.ExifToolRunner;
import app.model.MetadataInfo;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.xml.xmp.XmpWriter;
import app.util.FileMetaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import view.MetaCleanContextMenu;

public class PdfMetadataWriter {

    /**
     * Every return in the try and catch blocks passes through finally, which may still change the
     * status. The value a catch returns is therefore not always the one the caller receives.
     */
    public static final String write(String originFile, String destinationFile, MetadataInfo editedFileMetadata, boolean originalOverwrite)
    {
        String strResult = "correcto";
        PdfReader reader = null;
        PdfStamper stamper = null;
        FileOutputStream archivoSalida = null;
        // Number of signature names found by the reader. It is only read in finally, where a
        // positive count turns "correcto" into "correctoPDFSigned".
        int nFirms = 0;

        // Compared as literal path strings. This check runs before the destination stream is
        // opened, which would otherwise empty the very file about to be read.
        if(originFile.contentEquals(destinationFile))
        {
            strResult = "ScheduledTaskMsg14";
            return strResult;
        }

        // A skipped file is left alone and reported as "ficheroProtegido".
        if(FileMetaUtils.isUnsafe(originFile))
        {
            strResult = "ficheroProtegido";
            return strResult;
        }

        try
        {
            // Opening the stream creates or empties the destination at once, so any later failure
            // leaves a file there. The catch block closes and deletes it whenever this variable is
            // set.
            archivoSalida = new FileOutputStream(destinationFile);

            // The try-with-resources closes the source stream right after the reader is
            // constructed, so this method does not hold the source open during the later replace.
            try (InputStream ficheroResource = new FileInputStream(originFile)) {
                reader = new PdfReader(ficheroResource);
            }

            //Recuperación metadatos
            HashMap metadatos = reader.getInfo();
            nFirms = reader.getAcroFields().getSignatureNames().size();
            // Only the keys named in this list survive.
            String keysAfectadas = "Title, Subject, Author, Keywords, Producer, Creator, CreationDate, ModDate";

            // Putting null under a key that already exists changes only a value, not the map's
            // structure, so the loop can update the map it is iterating without a
            // ConcurrentModificationException. Keys set to null are dropped from the output Info
            // dictionary when the map is applied below.
            for(Object mapElement : metadatos.entrySet())
            {
                HashMap.Entry me = (HashMap.Entry)mapElement;
                
                // StringUtils.split with ", " treats each comma and each space as a separator and
                // merges adjacent ones, giving the eight key names. The comparison is
                // case-sensitive: a "Trapped" key or any custom key is nulled, while "Author" is
                // kept.
                if(!StringUtils.equalsAny((String)me.getKey(), StringUtils.split(keysAfectadas, ", ")))
                {
                     metadatos.put(me.getKey(), null);
                }
            }
            
            // A null edited value leaves the source's value for that key in place. Any non-null
            // value, including an empty string, replaces it.
            if(editedFileMetadata.getTitle()!= null){ metadatos.put("Title", editedFileMetadata.getTitle()); }
            if(editedFileMetadata.getSubject()!= null){ metadatos.put("Subject", editedFileMetadata.getSubject()); }
            if(editedFileMetadata.getKeywords()!= null){ metadatos.put("Keywords", editedFileMetadata.getKeywords()); }
            if(editedFileMetadata.getProducer()!= null){ metadatos.put("Producer", editedFileMetadata.getProducer()); }
            if(editedFileMetadata.getAuthor()!= null){ metadatos.put("Author", editedFileMetadata.getAuthor()); }
            
            // In trial mode the Creator key always receives the fixed trial text, and the edited
            // creator is ignored.
            if(MetaCleanContextMenu.Config.isTrialVersion())
            {
                metadatos.put("Creator", "Developed by MetaClean (www.vendor.example) -Trial License-");
            }
            else if(editedFileMetadata.getCreator()!= null)
            {        
                metadatos.put("Creator", editedFileMetadata.getCreator());
            }
            // Three cases apply. Null keeps the source date, and a blank string (after trim)
            // removes the key. Any other string is parsed by FileMetaUtils.parseDate and stored in
            // PdfDate's PDF date-string form, which starts with "D:".
            if(editedFileMetadata.getCreationDate() != null)
            {
                if(editedFileMetadata.getCreationDate().trim().isEmpty()) metadatos.put("CreationDate", null);
                else
                {
                    Calendar creationDateCal = FileMetaUtils.parseDate(editedFileMetadata.getCreationDate());
                    PdfDate pdfCreationDate = new PdfDate(creationDateCal);
                    metadatos.put("CreationDate", pdfCreationDate.toString());
                }
            }

            // The same three cases apply to the modification date under the ModDate key.
            if(editedFileMetadata.getModificationDate() != null)
            {
                if(editedFileMetadata.getModificationDate().trim().isEmpty()) metadatos.put("ModDate", null);
                else 
                {
                    Calendar modificationDateCal = FileMetaUtils.parseDate(editedFileMetadata.getModificationDate());
                    PdfDate pdfModifDate = new PdfDate(modificationDateCal);
                    metadatos.put("ModDate", pdfModifDate.toString());
                }
            }
            
            //Check if PDF is a Dynamic XFA PDF
            try
            {
                // A non-null XFA DOM marks a dynamic XFA form. The marker exception is caught just
                // below and rethrown so it reaches the outer catch, which recognises it by its
                // message.
                if(reader.getAcroFields().getXfa().getDomDocument() != null) { throw new Exception("ficheroPDFConFormularios"); }                
            }
            catch(Exception e)
            {
                //Si es de tipo ficheroPDFConFormularios, lanzamos la excepción
                if(e.getMessage() != null && e.getMessage().contentEquals("ficheroPDFConFormularios")) throw new Exception("ficheroPDFConFormularios");                
                //Si es de otro tipo... lo consideramos y continuamos con la ejecución.
                else strResult = "PDF XFA Form Exception: " + (e.getMessage() != null? e.getMessage() : "---");
            }
            
            // setMoreInfo merges the map into the Info dictionary the stamper writes. XmpWriter
            // builds the XMP packet from the same map, so both copies of the metadata agree.
            // Closing that writer finishes the packet before its bytes are taken.
            stamper = new PdfStamper(reader, archivoSalida);
            stamper.setMoreInfo(metadatos);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            new XmpWriter(baos, metadatos).close();

            stamper.setXmpMetadata(baos.toByteArray());
            
            //Only PDFs larger than the threshold are compressed
            File ficheroOrigen = new File(originFile);
            // Above the byte threshold the stamper is switched to full compression. A source at or
            // below it is written without that setting.
            if(ficheroOrigen.length() > 1232896L) //File size is more than 1.2 Mbytes
            { 
                stamper.setFullCompression();
            }

            // Closing the stamper finishes writing the destination, which must be complete before
            // replaceFile moves it.
            stamper.close();
            reader.close();
            
            if(originalOverwrite)
            {
                // replaceFile moves the new file over the source, and its status becomes the
                // result. Dates go to the source only when that status contains "correcto".
                strResult = FileMetaUtils.replaceFile(destinationFile, originFile);
                
                if(strResult.contains("correcto") == true)
                {
                    //Ajuste dates
                    FileMetaUtils.applyFileDates(FileMetaUtils.toDate(editedFileMetadata.getCreationDate()),
                        FileMetaUtils.toDate(editedFileMetadata.getModificationDate()), 
                        originFile); 
                }
            }
            else
            {
                // In copy mode success is reported even if a non-fatal XFA note was stored
                // earlier, and the dates are applied to the destination.
                strResult = "correcto";
                
                FileMetaUtils.applyFileDates(
                    FileMetaUtils.toDate(editedFileMetadata.getCreationDate()),
                    FileMetaUtils.toDate(editedFileMetadata.getModificationDate()), 
                    destinationFile); 
            }
        }

        catch (Exception ex)
        {
            // Viene por Exception
            if(archivoSalida != null)
            {
                //Cerramos el fichero de destino y borramos el que contenga nuestro destino.
                archivoSalida.close();
                // The stamper wrote to this stream, so it is not closed again in finally.
                stamper = null;

                // forceDelete removes the partial output. If the delete fails, its exception
                // leaves this catch block and finally returns the status as it stands.
                File borrarFicheroAntesLanzarExcepccion = new File(destinationFile);
                FileUtils.forceDelete(borrarFicheroAntesLanzarExcepccion);
            }

            //Analizamos la causa del Error
            File ficheroOrigenComprobado = new File(originFile);
            // Existence is checked first because a missing file also has length 0. Each match
            // returns at once.
            if(!ficheroOrigenComprobado.exists()){ strResult = "ficheroNoExiste"; return strResult; }
            else if(ficheroOrigenComprobado.length() == 0){ strResult = "ficheroVacio"; return strResult; }
            else if(!ficheroOrigenComprobado.canRead()){ strResult = "PermisosLectura"; return strResult; }
            else if(!ficheroOrigenComprobado.canWrite()){ strResult = "PermisosEscritura"; return strResult; }

            if(ex.getMessage() != null)
            {
                // By default the raw exception message is the result, and the known messages below
                // replace it.
                strResult = ex.getMessage();

                //Analizamos los errores conocidos... 
                //- Si están protegidos con contraseña -> PdfReader not opened with owner password
                if(ex.getMessage().contains("PdfReader not opened with owner password") || ex.getMessage().contains("Unknown encryption type R = 6"))
                {
                    // The output may already have been deleted above, hence the existence check
                    // before deleting. Either of the two reader messages is reported as
                    // "ficheroProtegido".
                    File borrarFicheroAntesLanzarExcepccion = new File(destinationFile);
                    if(borrarFicheroAntesLanzarExcepccion.exists())
                    {
                        FileUtils.forceDelete(borrarFicheroAntesLanzarExcepccion);
                    }

                    strResult = "ficheroProtegido";
                    return strResult;
                }
                else if(ex.getMessage().contains("ficheroPDFConFormularios"))
                {
                    //En este caso utilizamos ExifTool, ya que no podemos generar un nuevo PDF con los datos existentes en el fichero que usa Forms
                    File borrarFicheroAntesExceptionformularios = new File(destinationFile);
                    // ExifTool edits the source directly, so the PdfStamper output is discarded
                    // first.
                    if(borrarFicheroAntesExceptionformularios.exists())
                    {
                        FileUtils.forceDelete(borrarFicheroAntesExceptionformularios);
                    }
                                                
                    // The runner is a shared static field, created on first need and kept running
                    // between calls. The retries below replace it with a new process.
                    if(MetaCleanContextMenu.exifTool == null)
                    {
                        MetaCleanContextMenu.exifTool = new ExifToolRunner(ExifToolMode.STAY_OPEN);
                    }
                        
                    // A LinkedHashMap keeps insertion order, so the "-All:all" entry with its
                    // empty value precedes the new values. This puts the clearing ahead of the
                    // assignments.
                    LinkedHashMap<String, String> writeCommands = new LinkedHashMap<>(20);
                    writeCommands.put("-All:all", "");
                    if(editedFileMetadata.getTitle()!= null){writeCommands.put("-Title", editedFileMetadata.getTitle()); }
                    if(editedFileMetadata.getSubject()!= null){writeCommands.put("-Subject", editedFileMetadata.getSubject()); }
                    if(editedFileMetadata.getKeywords()!= null){writeCommands.put("-Keywords", editedFileMetadata.getKeywords()); }
                    if(editedFileMetadata.getProducer()!= null){writeCommands.put("-Producer", editedFileMetadata.getProducer()); }
                    if(editedFileMetadata.getAuthor()!= null){writeCommands.put("-Author", editedFileMetadata.getAuthor()); }
                    
                    // Trial mode again overrides the edited creator, here under the PDF group's
                    // Creator tag.
                    if(MetaCleanContextMenu.Config.isTrialVersion())
                    {
                        writeCommands.put("-PDF:Creator", "Developed by MetaClean (www.vendor.example) -Trial License-");
                    }
                    else if(editedFileMetadata.getCreator()!= null)
                    {        
                        writeCommands.put("-PDF:Creator", editedFileMetadata.getCreator());
                    }

                    // Unlike the stamper path, an empty date adds no command at all. A
                    // whitespace-only date is not empty, so it still goes through toExifDate.
                    if(editedFileMetadata.getCreationDate() != null)
                    {
                        if(!editedFileMetadata.getCreationDate().isEmpty())
                        {
                            writeCommands.put("-CreateDate", FileMetaUtils.toExifDate(editedFileMetadata.getCreationDate()));
                        }
                    }

                    if(editedFileMetadata.getModificationDate() != null)
                    {
                        if(!editedFileMetadata.getModificationDate().isEmpty())
                        {
                            writeCommands.put("-ModifyDate", FileMetaUtils.toExifDate(editedFileMetadata.getModificationDate()));
                        }
                    }

                    // Overwrite mode passes an empty destination so the source is written in
                    // place. Copy mode passes destinationFile.
                    if(originalOverwrite)
                    {
                        String argumentoRetorno = "";

                        try
                        {
                            // If the call throws, a new stay-open process replaces the shared one
                            // and the write is tried once more. A second failure escapes this
                            // catch block, and finally then returns the status set above,
                            // "ficheroPDFConFormularios".
                            argumentoRetorno = MetaCleanContextMenu.exifTool.writeMetadata(new File(originFile), writeCommands, "");
                        }
                        catch(Exception exEXIF)
                        {
                            //Lo consideramos problemas en el envio y escritura con el ejecutado

                            //Inicializamos el Proceso ExifTool...
                            MetaCleanContextMenu.exifTool = new ExifToolRunner(ExifToolMode.STAY_OPEN);

                            argumentoRetorno = MetaCleanContextMenu.exifTool.writeMetadata(new File(originFile), writeCommands, "");
                        }

                        strResult = argumentoRetorno;
                    }
                    else
                    {
                        // In copy mode ExifTool writes the destination file itself, which was
                        // deleted above.
                        String argumentoRetorno = "";
                        
                        try
                        {
                            // Same single retry as above, with the destination path given so
                            // ExifTool writes the copy there.
                            argumentoRetorno = MetaCleanContextMenu.exifTool.writeMetadata(new File(originFile), writeCommands, destinationFile);
                        }
                        catch(Exception exEXIF)
                        {
                            //Lo consideramos problemas en el envio y escritura con el ejecutado

                            //Inicializamos el Proceso ExifTool...
                            MetaCleanContextMenu.exifTool = new ExifToolRunner(ExifToolMode.STAY_OPEN);

                            argumentoRetorno = MetaCleanContextMenu.exifTool.writeMetadata(new File(originFile), writeCommands, destinationFile);
                        }

                        strResult = argumentoRetorno;
                    }

                    // These phrases are matched against ExifTool's summary output. "0 image files
                    // updated 1 image files unchanged" also counts as success. Dates then go to
                    // whichever file was written.
                    if(strResult.contains("1 image files updated") || strResult.contains("1 image files created") || strResult.contains("1 image files copied") || strResult.contains("0 image files updated 1 image files unchanged"))
                    {
                        strResult = "correcto";
                        
                        if(originalOverwrite)
                        {
                            //Ajuste dates
                            FileMetaUtils.applyFileDates(FileMetaUtils.toDate(editedFileMetadata.getCreationDate()),
                                FileMetaUtils.toDate(editedFileMetadata.getModificationDate()), 
                                originFile); 
                        }
                        else
                        {
                            //Ajuste dates
                            FileMetaUtils.applyFileDates(FileMetaUtils.toDate(editedFileMetadata.getCreationDate()),
                                FileMetaUtils.toDate(editedFileMetadata.getModificationDate()), 
                                destinationFile); 
                        }                        
                        
                        return strResult;
                    }
                    else if(strResult.toLowerCase().contains("error renaming temporary file to"))
                    {
                        strResult = "ficheroAbierto";
                        return strResult;
                    }
                    else
                    {
                        // Any other ExifTool output is returned unchanged as the status.
                        return strResult;
                    }
                }
                else if(ex.getMessage().toLowerCase().contains("bad user password"))
                {
                    // A "bad user password" message, in any letter case, is reported as
                    // "ficheroCorrupto", not "ficheroProtegido".
                    strResult = "ficheroCorrupto";
                    return strResult;
                }
                else
                {
                    //No es un error todavía conocido y/o tratado: se devuelve el mensaje nativo
                    return strResult;
                }
            }
            else
            {
                //Analizamos si el fichero está corrompido
                if(ex.toString().contains("NullPointerException"))
                {
                    // With no message, the outcome is decided on the exception's text: a
                    // NullPointerException gives "ficheroCorrupto", and anything else gives
                    // "error".
                    strResult = "ficheroCorrupto";
                    return strResult;
                }
                else //No es un error todavía conocido y/o tratado
                {
                    strResult = "error";
                    return strResult;
                }
            }
        }

        finally
        {
            // If even the inner handler fails, the outer Throwable catch returns the status as it
            // stood, so finally never throws.
            try
            {
                try
                {
                    // On the normal path the stamper and reader are already closed, so these are
                    // repeated closes. A null reader with a "correcto" status means reading never
                    // began, and this is reported as "ficheroProtegido".
                    if (stamper != null) stamper.close();
                    if (reader != null) reader.close();
                    else if(strResult.contentEquals("correcto")) strResult = "ficheroProtegido";

                    // Example: a signed source with two signature names that was written
                    // successfully has nFirms 2 and status "correcto", so the caller receives
                    // "correctoPDFSigned". This also covers a "correcto" returned by the ExifTool
                    // path.
                    if(nFirms > 0 && strResult.contentEquals("correcto")) strResult = "correctoPDFSigned";

                    return strResult;
                }
                catch (Exception ex)
                {
                    // Viene por Exception
                    if(ex.getMessage() != null)
                    {
                        // A failure while closing replaces whatever status was set with the close
                        // error's message, or with "error" if it has none.
                        return ex.getMessage();
                    }
                    else
                    {
                        return "error";
                    }
                }
            }
            catch (Throwable t)
            {
                return strResult;
            }
        }
    }
}
