/*
 * Lets reads of a given list of paths through and defers every other read check to the default
 * SecurityManager.
 */
package javazoom.transfer.client.util;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ReadGuardSecurityManager extends SecurityManager {

    private List allowedFiles = null;

    /**
     * Constructor for ReadGuardSecurityManager.
     */
    public ReadGuardSecurityManager(List files) {
        super();
        allowedFiles = files;
    }

    /**
     * @see java.lang.SecurityManager#checkRead(String)
     */
    public void checkRead(String file) {
        // List entries use '/' and are converted to the platform separator before a
        // case-insensitive match. A null or empty list sends every read straight to the default
        // check.
        if ((allowedFiles != null) && (allowedFiles.size() > 0)) {
            Iterator filesIt = allowedFiles.iterator();
            while (filesIt.hasNext()) {
                String f = (String) filesIt.next();
                f = f.replace('/', File.separatorChar);
                // A listed file skips the check.
                if (f.equalsIgnoreCase(file)) return;
            }
        }
        super.checkRead(file);
    }

}
