/*
 * Removes ID3v1, ID3v2 and custom tags from an MP3 through mp3agic and saves the result to a
 * separate destination path, then either moves that copy over the source or leaves it beside it.
 * The source is parsed once into an Mp3File, the removals act on that in-memory object, and save
 * writes the destination. FileMetaUtils then replaces the source and sets file dates from the
 * supplied metadata. Every outcome comes back as a status string rather than an exception.
 */
package app.metadata;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.ID3v2;
import app.model.MetadataInfo;
import app.util.FileMetaUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Strips ID3v1, ID3v2 and custom tags from an MP3 file and saves the cleaned copy.
 */
public class DocumentMetadataWriter {

    /**
     * Returns "correcto" in copy mode, the replaceFile status in overwrite mode, or a status code
     * or exception message on failure.
     */
    public static final String write(String originFile, String destinationFile, MetadataInfo mediaFileMetadata, boolean sobrescribirOrigen)
    {
        String strResult = "NoInicializado";
        boolean bSonidoGrabado = false;

        // Paths are compared as literal strings, and the call returns before the source is even
        // parsed.
        if(originFile.contentEquals(destinationFile))
        {
            strResult = "ScheduledTaskMsg14";
            return strResult;
        }

        try
        {
            // Parsing the source first means a file mp3agic cannot read fails before any
            // destination is written.
            Mp3File mf = new Mp3File(originFile);

            //Procesos de limpieza...
            //Eliminamos etiquetas ID3v1 si las hubiera
            if(mf.hasId3v1Tag())
            {
                // Each removal is guarded by its own has-check, so a file lacking that kind of tag
                // is passed over without error.
                mf.removeId3v1Tag();
            }

            //Eliminamos etiquetas ID3v2 si las hubiera
            if(mf.hasId3v2Tag())
            {
                mf.removeId3v2Tag();
            }

            //Eliminamos etiquetas personalizadas si las hubiera
            if(mf.hasCustomTag())
            {
                mf.removeCustomTag();
            }

            if(bSonidoGrabado)
            {
                ID3v2 metadatosRecuperados = null;
                // The ID3v2 tag was removed above, so when this block runs a new ID3v24Tag is
                // attached.
                if(mf.hasId3v2Tag())
                {
                    metadatosRecuperados = mf.getId3v2Tag();
                }
                else
                {
                    metadatosRecuperados = new ID3v24Tag(); 
                    mf.setId3v2Tag(metadatosRecuperados);
                }

                //Artist
                try
                {
                    if(mediaFileMetadata.getAuthor()!= null)
                    {
                        metadatosRecuperados.setArtist(mediaFileMetadata.getAuthor());
                    }
                }
                catch(Exception ex){}

                //Title
                try
                {
                    if(mediaFileMetadata.getTitle()!= null)
                    {
                        metadatosRecuperados.setTitle(mediaFileMetadata.getTitle());
                    }
                }
                catch(Exception ex){}

                //Album
                try
                {
                    if(mediaFileMetadata.getCreator()!= null)
                    {
                        metadatosRecuperados.setAlbum(mediaFileMetadata.getCreator());
                    }
                }
                catch(Exception ex){}

                //Album Artist
                try
                {
                    if(mediaFileMetadata.getAlbumArtist()!= null)
                    {
                        metadatosRecuperados.setAlbumArtist(mediaFileMetadata.getAlbumArtist());
                    }
                }
                catch(Exception ex){}

                //Composer
                try
                {
                    if(mediaFileMetadata.getProducer()!= null)
                    {
                        metadatosRecuperados.setComposer(mediaFileMetadata.getProducer());
                    }
                }
                catch(Exception ex){}

                //Genre
                try
                {
                    if(mediaFileMetadata.getGenre()!= null)
                    {
                        metadatosRecuperados.setGenreDescription(mediaFileMetadata.getGenre());
                    }
                }
                catch(Exception ex){}                    

                //Recording date
                try
                {
                    if(mediaFileMetadata.getKeywords()!= null)
                    {
                        metadatosRecuperados.setDate(mediaFileMetadata.getKeywords());
                    }
                }
                catch(Exception ex){}    
            }

            // The source is read from originFile and saved to destinationFile, so the original
            // is untouched until replaceFile runs.
            mf.save(destinationFile);

            if(sobrescribirOrigen)
            {
                // replaceFile's status becomes the result, and file dates are set on the source
                // only when that status contains "correcto".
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

            // In overwrite mode the replaceFile status is kept. In copy mode success is set only
            // after applyFileDates returned without throwing, so a failure there lands in the
            // catch blocks instead.
            if(!sobrescribirOrigen) strResult = "correcto";
        }
        catch(FileNotFoundException fnfEx)
        {
            // The checks run in this order because File.length() is also 0 for a missing file. The
            // first matching condition returns at once: an existing zero-byte source gives
            // "ficheroVacio" even if it is also read-only.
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
            // This catch must follow the FileNotFoundException one, because Java requires the
            // narrower type first. It repeats the same source checks.
            File ficheroOrigenComprobado = new File(originFile);
            if(!ficheroOrigenComprobado.exists()){ strResult = "ficheroNoExiste"; return strResult; }
            else if(ficheroOrigenComprobado.length() == 0){ strResult = "ficheroVacio"; return strResult; }
            else if(!ficheroOrigenComprobado.canRead()){ strResult = "PermisosLectura"; return strResult; }
            else if(!ficheroOrigenComprobado.canWrite()){ strResult = "PermisosEscritura"; return strResult; }

            // The test is on the exception's text, so a NullPointerException raised anywhere in
            // the try, including inside mp3agic, is reported as "ficheroCorrupto" rather than by
            // its message.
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
            // The return in finally also discards any exception thrown while a catch block builds
            // its status, so no exception leaves this method.
            return strResult;
        }
    }
}
