package javazoom.transfer.client.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

/**
 * This class filters objects according to name, size, hidden attribute.
 * It can be used to filter on a black/white list parameter in {@link TransferController} or not.
 * When using it without black/white list, it will check for the file size and hidden attribute.
 * Otherwise (with black/white list) it will also filter on list file extensions.
 */
public class TransferFileFilter extends FileFilter
{
    public static String FILTERSEPARATOR = ",";
	private ArrayList whitelist = null;
	private ArrayList blacklist = null;
	private String wfilter = null;
	private String bfilter = null;
    private long maxsize = -1;
    private long minsize = -1;
    private boolean allowhidden = true;
    private String description = null;

    /**
     * Instantiates a new TransferFileFilter.
     * @param blkfilter list of black listed file extensions (separated by FILTERSEPARATOR).
     * @param whtfilter list of white listed file extensions (separated by FILTERSEPARATOR).
     * @param maxsz maximun file size.
     * @param minsz minimum file size.
     * @param hide set to "accept" to allow hidden files.
     */
    public TransferFileFilter(String blkfilter, String whtfilter, long maxsz, long minsz, String hide)
    {
        super();
        this.wfilter = whtfilter;
        this.bfilter = blkfilter;
        this.maxsize = maxsz;
        this.minsize = minsz;
        // Entries are split on FILTERSEPARATOR with no trimming, so "txt, doc" keeps the leading
        // space in " doc".
        if (wfilter != null)
        {
            whitelist = new ArrayList();
            StringTokenizer st = new StringTokenizer(wfilter,FILTERSEPARATOR);
            while (st.hasMoreElements())
            {
                String elem = (String) st.nextElement();
                whitelist.add(elem);
            }
        }
        if (bfilter != null)
        {
            blacklist = new ArrayList();
            StringTokenizer st = new StringTokenizer(bfilter,FILTERSEPARATOR);
            while (st.hasMoreElements())
            {
                String elem = (String) st.nextElement();
                blacklist.add(elem);
            }
        }
        // A null value allows hidden files; any value other than "accept", ignoring case, rejects
        // them.
        if ((hide == null)||(hide.equalsIgnoreCase("accept")))
        	allowhidden = true;
        else
        	allowhidden = false;
    }

    /**
     * Instantiates a new TransferFileFilter.
     * @param blkfilter list of black listed file extensions (separated by FILTERSEPARATOR).
     * @param whtfilter list of white listed file extensions (separated by FILTERSEPARATOR).
     * @param maxsz maximun file size.
     * @param hide set to "accept" to allow hidden files.
     */
    public TransferFileFilter(String blkfilter, String whtfilter, long maxsz, String hide)
    {
    	this(blkfilter, whtfilter, maxsz, -1, hide);
    }

    /**
     * Instantiates a new TransferFileFilter.
     * @param whtfilter list of white listed file extensions (separated by FILTERSEPARATOR).
     * @param maxsz maximun file size.
     * @param hide set to "accept" to allow hidden files.
     */
    public TransferFileFilter(String whtfilter, long maxsz, String hide)
    {
    	this(null, whtfilter, maxsz, hide);
    }

    /**
     * Filter File.
     * @param f file to filter.
     */
    public boolean accept(File f)
    {
        // Directories are always accepted, whatever the size, hidden or list rules say.
        if (f.isDirectory()) return true;
        // A blacklist match rejects the file even if the whitelist also matches it.
        if ((checkBlacklist(f.getName())) || (!checkWhitelist(f.getName())) || (!checkSize(f)) || (!checkMinSize(f)) || (!checkHidden(f))) return false;
        return true;
    }
    
    boolean checkSize(File f)
    {
         // A limit of zero or below turns off the size check.
         if (maxsize > 0)
         {
             if (f.length() <= maxsize) return true;
		     else return false;        
	     }
         return true;
    }

    boolean checkMinSize(File f)
    {
         // A limit of zero or below turns off the minimum check, so -1 accepts files of any size.
         if (minsize > 0)
         {
             if (f.length() >= minsize) return true;
		     else return false;        
	     }
         return true;
    }
    
    boolean checkHidden(File f)
    {
         if (!allowhidden) return !f.isHidden();
         return true;
    }

    boolean checkWhitelist(File f)
    {
        if (f.isFile())
        {
            return checkWhitelist(f.getName());
        }
        return true;           
    }

    boolean checkBlacklist(File f)
    {
        if (f.isFile())
        {
            return checkBlacklist(f.getName());
        }
        return false;           
    }

    boolean checkBlacklist(String s)
    {
    	if (blacklist == null) return false;
    	return checkList(blacklist , s);
    }

    boolean checkWhitelist(String s)
    {
    	// With no whitelist every name passes; with no blacklist, checkBlacklist reports no match.
    	if (whitelist == null) return true;
    	return checkList(whitelist , s);
    }

    /**
     * Check if file name is inside list (*.txt , ab.*, ab.txt)
     * @param s file name to check
     * @return true if file is inside list (*.txt , ab.* , ab.txt)
     */
    boolean checkList(List list, String s)
    {
    	if (list == null) return true;
    	boolean bingo = false;
    	int length = list.size();
    	for(int i=0;i<length;i++)
    	{
    		String elem = (String) list.get(i);
    		String patternBase = "";
    		String patternExt = "";
    		// Patterns split at the last dot: "*.txt" matches any name ending in ".txt", "ab.*"
    		// matches "ab" with any extension, and anything else must equal the whole name. Case
    		// is ignored except for the "*" itself.
    		int elemDot = elem.lastIndexOf(".");
    		if (elemDot != -1)
    		{
    			patternBase = elem.substring(0,elemDot);
    			patternExt = elem.substring(elemDot+1, elem.length());
    			
    		}
            String nameBase = "";
            String nameExt = "";
            // A name without a dot gets an empty base and an empty extension, so it can still
            // match "ab.*" only if the pattern's base part is also empty.
            int nameDot = s.lastIndexOf(".");
            if (nameDot != -1)
            {
                nameBase = s.substring(0,nameDot);
                nameExt = s.substring(nameDot+1, s.length());
            }
    		if ((patternBase.equals("*")) && (patternExt.equalsIgnoreCase(nameExt)))
    		{
    			bingo = true;
    			break;
    		}
    		else if ((patternExt.equals("*")) && (patternBase.equalsIgnoreCase(nameBase)))
    		{
    			bingo = true;
    			break;
    			
    		}
    		else
    		{
    			if (elem.equalsIgnoreCase(s))
    			{
    				bingo = true;
    				break;
    			}
    		}
    	}
        return bingo;
    }
    
    /**
     * Sets the filter description.
     * @param desc filter description.
     */
    public void setDescription(String desc)
    {
    	description = desc;
    }

    /**
     * Gets the filter description.
     * @return filter description.
     */
    public String getDescription()
    {
    	// With no explicit description, the raw whitelist string is shown first, then the
    	// blacklist string.
    	if (description == null)
    	{
    		if (wfilter != null) return wfilter;
    		else if (bfilter != null) return bfilter;
    		else return null;
    	}
    	else
    		return description;
    }
}
