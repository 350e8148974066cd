/*
 * Resolves a content type for a file name by checking a custom extension-to-type table first, then
 * falling back to the platform's default map from URLConnection. The custom table is empty until
 * updateMap is called, and later calls add to it; a lookup with no custom match behaves like the
 * default map.
 */
package javazoom.transfer.client.http;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 *
 * CustomFileNameMap provides the mime type of a file
 * resource based on it's extension.
 */

public class CustomFileNameMap implements FileNameMap
{
    private FileNameMap filenamemap = null;
    private HashMap custommap = null;

    public CustomFileNameMap()
    {
        custommap = new HashMap();
        filenamemap = URLConnection.getFileNameMap();
    }

    /**
     * Each ";"-separated entry is split on ":" into type then extension, and entries with no
     * second part are skipped. A repeated extension keeps the type from the last entry.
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
                 custommap.put(extension,mime);
           }
        }
    }

    /**
     * A null name gives null without consulting either map.
     */
    public String getContentTypeFor(String fileName)
    {
        String contentType = null;
        if (fileName != null)
        {
            contentType = this.getCustomContentTypeFor(fileName);
            if (contentType == null)
            {
                contentType = filenamemap.getContentTypeFor(fileName);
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
            // The key keeps its leading dot: "song.mp3" looks up ".mp3", so only extensions stored
            // with the dot can match here.
            String fileExtension = fileName.substring(lastIndexOfDot, fileName.length());
            contentType = (String) custommap.get(fileExtension);
        }
        return contentType;
    }
}
