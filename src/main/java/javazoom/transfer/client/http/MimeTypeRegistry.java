package javazoom.transfer.client.http;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 *
 * MimeTypeRegistry is responsible for providing
 * the mime type of a file resource. This implementation
 * looks up the extension of the filename/resource name
 * in a custom map first, then in the default file name map.
 */

public class MimeTypeRegistry implements FileNameMap
{
    private FileNameMap defaultFileNameMap = null;
    private HashMap customMap = null;

    public MimeTypeRegistry()
    {
        customMap = new HashMap();
        defaultFileNameMap = URLConnection.getFileNameMap();
    }

    /**
     * Each ";"-separated segment is "mime:extension" and the extension must keep its leading dot
     * to match lookups, e.g. "audio/mpeg:.mp3" maps ".mp3". Empty segments are ignored, a segment
     * without a colon is skipped, any third field is ignored, and a later duplicate extension
     * replaces the earlier mime type.
     */
    public void updateMap(String mimetypes)
    {
        // Mimetypes string of the form
        // "mimetype:extension;mimetype:extension;mimetype:extension"
        if(mimetypes != null)
        {
           StringTokenizer tokenizer = new StringTokenizer(mimetypes,";");
           while(tokenizer.hasMoreTokens())
           {
             String extensionmime = tokenizer.nextToken();
             // Create a String-tokenizer with a : delimter
             StringTokenizer extensionmimeTokenizer = new StringTokenizer(extensionmime,":");
             String mime = extensionmimeTokenizer.nextToken();
             String extension = null;
             // If there is a second token, then we've successfully tokenized this string
             if(extensionmimeTokenizer.hasMoreTokens())
                extension = extensionmimeTokenizer.nextToken();
             if(extension != null && mime != null)
                 customMap.put(extension,mime);
           }
        }
    }

    /**
     * Custom entries take precedence over the JVM's default map; a null file name yields null.
     */
    public String getContentTypeFor(String fileName)
    {
        String contentType = null;
        if (fileName != null)
        {
            contentType = this.getCustomContentTypeFor(fileName);
            if (contentType == null)
            {
                contentType = defaultFileNameMap.getContentTypeFor(fileName);
            }
        }
        return contentType;
    }

    private String getCustomContentTypeFor(String fileName)
    {
        String contentType = null;
        int lastIndexOfDot = fileName.lastIndexOf(".");
        if (lastIndexOfDot > -1)
        {
            // The key keeps the dot and the case, so "Song.MP3" looks up ".MP3", not ".mp3".
            String fileExtension = fileName.substring(lastIndexOfDot, fileName.length());
            contentType = (String) customMap.get(fileExtension);
        }
        return contentType;
    }
}
