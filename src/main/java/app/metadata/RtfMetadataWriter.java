package app.metadata;

import app.model.MetadataInfo;
import app.util.FileMetaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public class RtfMetadataWriter {

    /**
     * Returns "correcto" in copy mode, the replaceFile status in overwrite mode, or an error or
     * status string otherwise. The return in finally carries strResult out on every path.
     */
    public static final String write(String originFile, String destinationFile, MetadataInfo mediaFileMetadata, boolean sobrescribirOrigen)
    {
        String strResult = "NoInicializado";

        if(originFile.contentEquals(destinationFile))
        {
            strResult = "ScheduledTaskMsg14";
            return strResult;
        }

        try
        {
            // The file is decoded and written back as ISO-8859-1, so every byte stays as it was.
            String datosEntrada = new String(Files.readAllBytes(Paths.get(originFile)), Charset.forName("ISO-8859-1"));
            // Both counts are the length of the six-character markers "{\info" and "{\vern" as
            // they appear in the file.
            int numCaracteresCabeceraMetadatos = 6; //{\\info
            int numCaracteresFinCabeceraMetadatos = 6; // {\\vern

            //Obtenemos el inicio de los metadatos (si está presente en el fichero)
            int iIndiceComienzoAreaMetadatos = datosEntrada.indexOf("{\\info");
            // The end marker is searched only from the info start onward. When there is no info
            // start (-1), String.indexOf treats the negative start as 0, and the check below
            // ignores the result anyway.
            int iIndiceFinAreaMetadatos = datosEntrada.indexOf("{\\vern", iIndiceComienzoAreaMetadatos);
            String strDatoseEntradaResultado = "";

            if(iIndiceComienzoAreaMetadatos >= 0)
            {
                if(iIndiceFinAreaMetadatos >= 0)
                {
                    //Se comprueba que no haya más de una cabecera de metadatos
                    int iSeguntaCabeceraComienzoAreaMetadatos = datosEntrada.indexOf("{\\info", (iIndiceComienzoAreaMetadatos + numCaracteresCabeceraMetadatos));

                    // The search starts just after the first marker, and any further "{\info"
                    // rejects the file. indexOf returns -1 when there is none.
                    if(iSeguntaCabeceraComienzoAreaMetadatos <= 0)
                    {
                        //Se comprueba que no haya más de una etiqueta de cierre.
                        int iSeguntaFinCabeceraAreaMetadatos = datosEntrada.indexOf("{\\vern", (iIndiceFinAreaMetadatos + numCaracteresFinCabeceraMetadatos));

                        if(iSeguntaFinCabeceraAreaMetadatos <= 0)
                        {
                            //Comenzamos el proceso de eliminación de metadatos
                            strDatoseEntradaResultado = datosEntrada.substring(0, iIndiceComienzoAreaMetadatos + numCaracteresCabeceraMetadatos) + datosEntrada.substring(iIndiceFinAreaMetadatos);

                            //Proceso de Parseo de Metadatos Personalizados                    
                            int inicioUserProps = strDatoseEntradaResultado.indexOf("{\\*\\userprops", iIndiceComienzoAreaMetadatos + numCaracteresCabeceraMetadatos);
                            // Searched in the shortened text from the same offset. That offset
                            // still points just after "{\info", because the cut lies after it.
                            int finUserProps = 0;

                            if(inicioUserProps > 0)
                            {
                                // The block is taken to end at the first "}}" after its start.
                                finUserProps = strDatoseEntradaResultado.indexOf("}}", inicioUserProps);
                            }

                            // A userprops start with no "}}" after it stops the whole operation
                            // with an error, and nothing is written.
                            if(inicioUserProps > 0 && finUserProps < 0) //Son errores de incongruencia en los datos
                            {
                                strResult = "Error en el procesamiento del fichero (Parseo de Metadatos Personalizados)";
                                return strResult;
                            }
                            else if (inicioUserProps > 0 && finUserProps > 0) //Si ocurre lo contrario no lo tenemos en cuenta
                            {
                                strDatoseEntradaResultado = strDatoseEntradaResultado.substring(0, inicioUserProps) + strDatoseEntradaResultado.substring(finUserProps + 2);
                            }

                            // The destination is written before any replace, so in overwrite mode
                            // the source is only touched by replaceFile.
                            FileUtils.writeStringToFile(new File(destinationFile), strDatoseEntradaResultado, Charset.forName("ISO-8859-1"));
                            
                            if(sobrescribirOrigen)
                            {
                                // Overwrite mode keeps replaceFile's status and dates the source
                                // only when it contains "correcto". Copy mode dates the
                                // destination.
                                strResult = FileMetaUtils.replaceFile(destinationFile, originFile);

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
                            
                            // Copy mode reports success only after the date step returned; an
                            // exception there goes to the catch blocks instead.
                            if(!sobrescribirOrigen) strResult = "correcto";
                            return strResult;
                        }
                        else
                        {
                            strResult = "Error en el procesamiento de metadatos, cabecera fin de metadatos duplicada";
                            return strResult;
                        }
                    }
                    else
                    {
                        strResult = "Error en el procesamiento de metadatos, cabecera inicio de metadatos duplicada";
                        return strResult;
                    }
                }
                else
                {
                    strResult = "Error en el procesamiento de metadatos, no se encuentra fin de cabecera de metadatos";
                    return strResult;
                }
            }
            else
            {
                // A file without any "{\info" group gets this error; it is not treated as already
                // clean.
                strResult = "Error en el procesamiento de metadatos, no se encuentra inicio de cabecera de metadatos";
                return strResult;
            } 

        }
        catch(FileNotFoundException fnfEx)
        {
            // The source checks run in this order because a missing file also has length 0. The
            // first match returns: an empty file that is also unreadable gives "ficheroVacio".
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
            // Listed after the FileNotFoundException catch, as Java requires for the narrower
            // type. An exception whose text names NullPointerException becomes "ficheroCorrupto".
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
            // The return in finally makes strResult the result on every path and discards any
            // exception thrown from the catch blocks.
            return strResult;
        }
    }
}
