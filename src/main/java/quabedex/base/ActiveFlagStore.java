/*
 * Keeps a per-interviewer "active" flag as the presence of a file
 * baseDir/interviewerID/active.cfg. isActive only checks that the file exists, and setActive
 * creates it with one placeholder line or deletes it. Both methods lock the store, so a check
 * cannot interleave with a create or delete. A null or empty ID reads as inactive and is ignored
 * on write.
 */
package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;

import java.io.File;

final class ActiveFlagStore {
    private TextPrinter printer;
    private String baseDir;

    ActiveFlagStore(String baseDir, TextPrinter printer)
    {
        this.baseDir=baseDir;
        this.printer=printer;
    }

    public synchronized final boolean isActive(String interviewerID)
    {
        if (CapiActionHandler.isNullOrEmpty(interviewerID)) return false;
        File f=RessourceAccessImpl.buildPath(new String[]{baseDir,interviewerID,"active.cfg"});
        if (f==null || !f.exists()) return false;
        return true;
    }

    public synchronized final void setActive(String interviewerID, boolean active) 
    {
    	if (CapiActionHandler.isNullOrEmpty(interviewerID)) return;
        File f=RessourceAccessImpl.buildPath(new String[]{baseDir,interviewerID,"active.cfg"});
        
        // The disk is touched only on a change of state: an existing file is removed when
        // clearing, and a missing one is written when setting.
        if (f.exists()) 
        {
	        if (!active)  f.delete();
        } 
        else if (active) 
        {
	        LineBuffer l=new LineBuffer();
	        l.addLine("dummy");
	        l.writeFileWithHandler(f.getAbsolutePath(),printer);
	    }
    }
}
