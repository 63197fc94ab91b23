/*
 * Reads and writes text files under surveyRoot/<survey>/text, or in the global directory when the
 * survey ID is null. It works out each file's encoding, saves a copy to a timestamped backup
 * before overwriting, and checks with canonical paths that a name stays inside the survey's text
 * folder. Every public method locks the instance, and backupText runs inside the caller's lock.
 * Datalists are parsed from JSON with Gson and, in some builds, cached in a shared pool.
 */
package quabedex.base;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import quabedex.base.json.model.ListData;
import quabedex.base.misc.FileUtils;
import quabedex.html.server.Datalist;
import quabedex.html.server.Datalists;

final class TextStore 
{
	private RessourceAccess access;
	private String surveyRoot;
	private String globalDir;
	private TextPrinter printer;

	TextStore(String surveyRoot, RessourceAccess access, String globalDir, TextPrinter printer)
	{
		this.surveyRoot=surveyRoot;
		this.access=access;
		this.globalDir=globalDir;
		this.printer=printer;
	}
	
	/**
	 * The survey's encoding.lst is read as properties keyed by file name. A hit sets repeats 1
	 * with that encoding. Otherwise a detected charset sets repeats 2, and if neither is found the
	 * settings keep their defaults. Global files skip encoding.lst, and a failure reading it falls
	 * through to detection.
	 */
	public synchronized final CounterSettings readTextInfo(String surveyID,String name) 
	{
		CounterSettings settings=new CounterSettings();
		String encoding=null;
		
		File contextRelatedRessource=surveyID!=null?new File(surveyRoot+"/"+surveyID+"/text/"+name):new File(globalDir+"/"+name);
		if (surveyID!=null) 
		{
			String cfgName=surveyRoot+"/"+surveyID+"/text/encoding.lst";
			File encodingFile=new File(cfgName);		
			
			if (encodingFile.exists())
			{
				try
				{
					FileInputStream f=new FileInputStream(cfgName);
					Properties p=new Properties();
					p.load(f);
					f.close();
					encoding=p.getProperty(name);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		if (encoding==null)
		{
			String detected=Logger.detectCharset(contextRelatedRessource);
			if (detected!=null)
			{
				settings.repeats=2;
				settings.label=detected;
			}
		} 
		else 
		{
			settings.repeats=1;
			settings.label=encoding;
		}
		
		return settings;
	}
	
    /**
     * Reads a text file from the survey's text directory or, without a survey, from the global directory.
     */
    public synchronized final LineBuffer loadText(String surveyID, String name) 
    {
    	LineBuffer ll=null;
    	try
    	{
    		String textname=null;
    		
    		if (surveyID!=null)
    			textname=surveyRoot+"/"+surveyID+"/text/"+name;
    		else 
    			textname=globalDir+"/"+name;
    		
    		File f=new File(textname);
    		// Only survey files are path-checked; a name that resolves outside the text folder,
    		// such as one with "..", returns null.
    		if (surveyID!=null && !isTextPath(surveyID,f)) return null;
    		if (f.exists())
    		{
    			String encoding=readTextInfo(surveyID,name).label;
    			ll=new LineBuffer();
    			// Returns null when the file is missing or loading throws; the exception goes to
    			// the printer.
    			ll.loadFile(textname,encoding);			
    		}
    	}
    	catch (Exception e)
    	{
    		printer.printObject(e);
    	}	
    	
    	return ll;
    }
    
    public synchronized final void writeText(String surveyID, String name, LineBuffer txt) 
    {
    	try
    	{
    		String textname=surveyRoot+"/"+surveyID+"/text/"+name;
    		File f=new File(textname);
    		if (!isTextPath(surveyID,f)) return;
    		// Any old file is deleted first, and the new one is always written as UTF-8, whatever
    		// encoding.lst says.
    		if (f.exists()) f.delete();
    		txt.writeFileWithEncoding(textname,"UTF-8");
     	}
    	catch (Exception e)
    	{
    		printer.printObject(e);
    	}
    }    
    
    /**
     * Returns null when the text folder is missing; the listing includes subfolder names such as
     * backup.
     */
    public synchronized final LineBuffer listTexts(String surveyID)
    {
    	LineBuffer ll=null;
    	String path=surveyRoot+"/"+surveyID+"/text";
    	File f=new File(path);
    	
    	if (f.exists()) 
    	{
    		String[] files=f.list();
    		ll=new LineBuffer(files);
    	}
    	
    	return ll;
    }
    
    /**
     * Copies the file to text/backup/<date>_<time>_<name> and then deletes the original. It
     * returns true only if the backup file exists afterwards. A missing file, or a failed copy,
     * gives false and leaves the original in place.
     */
    private synchronized final boolean backupText(String surveyID, String name)
    {
    	boolean ok=false;
    	File f=new File(surveyRoot+"/"+surveyID+"/text/"+name);
    	if (!isTextPath(surveyID,f)) return false;
    	
    	if (f.exists()) 
    	{
    		SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd_HHmmss");
    		String date=df.format(new Date());
    		File backupdir=new File(surveyRoot+"/"+surveyID+"/text/backup/");
    		File backupFile=new File(surveyRoot+"/"+surveyID+"/text/backup/"+date+"_"+name);
    		// mkdir creates only the last level, which is enough because the text folder exists
    		// when the file does.
    		if (!backupdir.exists()) backupdir.mkdir();
    		
    		if (backupdir.exists())
    		{
    			try 
    			{
					FileUtils.copyFile(f, backupFile);
					f.delete();
					ok=backupFile.exists();
				} 
    			catch (IOException e) 
    			{
					
				}
    		}
    	}
    	
    	return ok;
    }
    
    
	public synchronized final File copyToTemp(File f)
	{
		// The target is resolved by access from the bare file name and is returned even when the
		// copy failed.
		File copy=access.resolveFile(f.getName());
		try 
		{
			FileUtils.copyFile(f,copy);
		} 
		catch (IOException e) 
		{
			access.deleteEntry("Couldn't copy "+f.getAbsolutePath()+" to DownloadTmpFile");
		}
		return copy;
	}
    
    /**
     * An existing file must be backed up first; if the backup fails nothing is written and false
     * is returned. Write errors are printed, and the result is true only if the file exists
     * afterwards.
     */
    public synchronized final boolean storeBytes(String surveyID, String name, byte[] content)
    {
    	boolean ok=true;
    	File dataFile=new File(surveyRoot+"/"+surveyID+"/text/"+name);
    	if (!isTextPath(surveyID,dataFile)) return false;
    	
    	if (dataFile.exists()) ok=backupText(surveyID,name);
    	
    	try {
    		if (ok) 
    		{
    			FileOutputStream out=new FileOutputStream(dataFile);
    			out.write(content);
    			out.close();
    		}
    	} 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
    	
    	if (ok && dataFile.exists()) return true;
    	else return false;
    }
    
    public synchronized final Date getDateOf(String surveyID, String name)
    {
    	File f=RessourceAccessImpl.buildPath(new String[]{surveyRoot,surveyID,"text",name});
    	// Returns null when the file does not exist.
    	if (f==null || !f.exists()) return null;
    	return new Date(f.lastModified());
    }
    
    /**
     * Works like storeBytes but writes the lines in the encoding named by massname.
     */
    public synchronized final boolean storeValueWithNote(String surveyID, String name, LineBuffer ll, String massname)
    {
    	boolean ok=true;
    	File f=new File(surveyRoot+"/"+surveyID+"/text/"+name);
    	if (!isTextPath(surveyID,f)) return false;
    	if (f.exists()) ok=backupText(surveyID,name);
    	
    	try 
    	{
    		if (ok) ll.writeFileWithEncoding(f.getAbsolutePath(),massname);
    	} 
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
   
    	if (ok && f.exists()) return true;
    	else return false;
    }
    
    /**
     * Deletes without making a backup.
     */
    public synchronized final void deleteText(String surveyID,String name)
    {
    	File f=RessourceAccessImpl.buildPath(new String[]{surveyRoot,surveyID,"text",name});
    	if (!isTextPath(surveyID,f)) return;
    	if (f.exists()) f.delete();
    }

    /**
     * Two checks: the text folder must lie inside the survey root, which rejects survey IDs such
     * as "..", and the file must lie inside the text folder.
     */
    private boolean isTextPath(String surveyID, File f)
    {
    	File textDir=new File(surveyRoot+"/"+surveyID+"/text");
    	return isInside(new File(surveyRoot+"/"),textDir) && isInside(textDir,f);
    }

    private static boolean isInside(File base, File f)
    {
    	try
    	{
    		String basePath=base.getCanonicalPath();
    		String path=f.getCanonicalPath();
    		// The separator is appended so /root/text2 does not count as inside /root/text.
    		String prefix=basePath.endsWith(File.separator)?basePath:basePath+File.separator;
    		return path.equals(basePath) || path.startsWith(prefix);
    	}
    	catch (IOException e)
    	{
    		// A path that cannot be made canonical counts as outside.
    		return false;
    	}
    }

	/**
	 * A pooled instance is used first. Otherwise the text is loaded and parsed as a JSON list of
	 * ListData, and the result is pooled only in servlet or Android builds. Any exception,
	 * including a missing file where loadText returns null, logs a warning and returns null.
	 */
	public synchronized final Datalist loadDatalist(Logger log, Datalists pool, String surveyID, String name) 
	{
		Datalist list=null;
		
		// check if a ready made instance is available
		if (pool!=null) list=pool.getList(surveyID, name);
		if (list==null)
		{		
			try
			{
				LineBuffer entries=loadText(surveyID,name);
				Type type=new ListDataTypeToken(this).getType();
				List<ListData> objects=new Gson().fromJson(entries.toString(), type);
				list=new Datalist(surveyID, name);
				list.addAll(objects);

				if (pool!=null && (BuildFlags.isServletBuild() || BuildFlags.isAndroidBuild())) 
					pool.addList(list);
			}
	 		catch (Exception e)
	 		{
	 			if (log!=null && log.isEnabled()) log.warning(String.format("Datalist /%s/text/%s invalid.",surveyID,name));
	 		}
		}
		
		return list;
	}

	public synchronized final boolean exists(String surveyID,String name) 
	{
		File f=RessourceAccessImpl.buildPath(new String[]{surveyRoot,surveyID,"text",name});
		return f.exists();
	}

}
