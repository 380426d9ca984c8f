package app.metadata;

import app.model.MetadataInfo;
import app.util.FileMetaUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import view.MetaCleanContextMenu;

/**
 * Strips core, iXML, aXML and XMP chunks from an AVI by copying it and running avimetaedit in
 * place on the copy.
 */
public class AviMetadataWriter {

    /**
     * destinationFile is the copy that avimetaedit cleans. originFile is the source and is replaced
     * by the copy when sobrescribirOrigen is true.
     */
    public static final String write(String originFile, String destinationFile, MetadataInfo mediaFileMetadata, boolean sobrescribirOrigen)
    {
        String strResult = "NoInicializado";
        String strEjecutableAvimetaedit = MetaCleanContextMenu.Config.appDir + File.separator + "resources" + File.separator + "avimetaedit.exe";

        String[] cmdComandos = 
        {
            strEjecutableAvimetaedit,
            "--in-core-remove",
            "--in-iXML-remove",
            "--in-aXML-remove",
            "--in-XMP-remove",
            destinationFile
        };

        if(originFile.contentEquals(destinationFile))
        {
            strResult = "ScheduledTaskMsg14";
            return strResult;
        }

        try
        {
            /*Hacemos una copia previa del fichero en el destino;
            avimetaedit elimina después los metadatos sobre esa copia*/
            FileUtils.copyFile(new File(originFile), new File(destinationFile));

            // The error stream is merged into the output, which is read in full before waiting so
            // that the tool never blocks on a full pipe.
            Process prc = new ProcessBuilder(cmdComandos).redirectErrorStream(true).start();
            InputStream procInputStream = prc.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int b = -1;
            while ((b = procInputStream.read()) != -1)
            {
                byteArrayOutputStream.write(b);
            }

            int exitCode = prc.waitFor();
            strResult = new String(byteArrayOutputStream.toByteArray()).trim();

            if(strResult != null)
            {
                // Any non-empty output is passed back as the result, and a silent non-zero exit as
                // "error"; the original is only replaced when the tool succeeded.
                if(strResult.isEmpty())
                {
                    strResult = (exitCode == 0) ? "correcto" : "error";
                }
            }

            byteArrayOutputStream.close();
            procInputStream.close();

            if(sobrescribirOrigen)
            {
                if(strResult.contentEquals("correcto")) strResult = FileMetaUtils.replaceFile(destinationFile, originFile);

                if(strResult.contains("correcto"))
                {
                    //Ajuste dates
                    FileMetaUtils.applyFileDates(FileMetaUtils.toDate(mediaFileMetadata.getCreationDate()),
                        FileMetaUtils.toDate(mediaFileMetadata.getModificationDate()), 
                        originFile);
                }
            }
            else
            {
                //Ajuste dates
                FileMetaUtils.applyFileDates(FileMetaUtils.toDate(mediaFileMetadata.getCreationDate()),
                FileMetaUtils.toDate(mediaFileMetadata.getModificationDate()), 
                destinationFile);
            }
        }
        catch(FileNotFoundException fnfEx)
        {
            File ficheroOrigenComprobado = new File(originFile);
            if(!ficheroOrigenComprobado.exists()){ strResult = "ficheroNoExiste"; return strResult; }
            else if(ficheroOrigenComprobado.length() == 0){ strResult = "ficheroVacio"; return strResult; }
            else if(!ficheroOrigenComprobado.canRead()){ strResult = "PermisosLectura"; return strResult; }
            else if(!ficheroOrigenComprobado.canWrite()){ strResult = "PermisosEscritura"; return strResult; }

            if(fnfEx.getMessage() != null)
            {
                //No es un error todavía conocido y/o tratado
                strResult = fnfEx.getMessage();
            }
            else
            {
                strResult = "error";
            }
        }
        catch(Exception ex)
        {
            File ficheroOrigenComprobado = new File(originFile);
            if(!ficheroOrigenComprobado.exists()){ strResult = "ficheroNoExiste"; return strResult; }
            else if(ficheroOrigenComprobado.length() == 0){ strResult = "ficheroVacio"; return strResult; }
            else if(!ficheroOrigenComprobado.canRead()){ strResult = "PermisosLectura"; return strResult; }
            else if(!ficheroOrigenComprobado.canWrite()){ strResult = "PermisosEscritura"; return strResult; }

            if(ex.toString().contains("NullPointerException"))
            {
                strResult = "ficheroCorrupto";
            }
            else if(ex.getMessage() != null)
            {
                //No es un error todavía conocido y/o tratado
                strResult = ex.getMessage();
            }
            else
            {
                strResult = "error";
            }
        }

        finally
        {
            // Returning from finally overrides the catch results and swallows any Throwable thrown
            // from the try block.
            return strResult;
        }
    }
}
