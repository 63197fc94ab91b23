package quabedex.base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileUtils;

final class SurveyFolderStore 
{
	private String surveyRoot;
	private String archiveDir;
	private String stagingDir;
	
	SurveyFolderStore(String surveyRoot, String stagingDir, String archiveDir) 
	{
		this.surveyRoot = surveyRoot;
		this.archiveDir = archiveDir;
		this.stagingDir = stagingDir;
	}

	public synchronized final List<String> listSurveys() 
	{
		List<String> names=new LinkedList<String>();
		
		File dir=new File(stagingDir);
		if (!dir.exists()) return names;
		
		for (File f:dir.listFiles())
			if (f.isDirectory()) names.add(f.getName());
		
		return names;
	}

	public synchronized final SurveySettings loadSettings(String surveyName) 
	{
		SurveySettings settings=null;
		try
		{
			File f=RessourceAccessImpl.buildPath(new String[]{surveyRoot,surveyName,"config.json"});
			settings=FileUtils.readJson(f, SurveySettings.class);
		} 
    	catch (IOException e)
		{
		}
		
		return settings;
	}

	public synchronized final boolean importSurvey(String surveyName, String uploadName) 
	{
		File src=RessourceAccessImpl.buildPath(new String[]{stagingDir,uploadName,uploadName});
		File dest=RessourceAccessImpl.buildPath(new String[]{surveyRoot,surveyName});
		File md=RessourceAccessImpl.buildPath(new String[]{stagingDir,uploadName,"media",uploadName});
		File mdDest=RessourceAccessImpl.buildPath(new String[]{archiveDir,surveyName});

        try 
        {
        	FileUtils.copyTree(src, dest);
        	if (md.exists()) FileUtils.copyTree(md, mdDest);
        	return true;
		} 
        catch (IOException e) 
        {
        	e.printStackTrace();
        	if (dest.exists()) 
        	{
	        	try 
	        	{
					FileUtils.deleteRecursive(dest);
				} 
	        	catch (FileNotFoundException e1) 
				{
					e1.printStackTrace();
				}
        	}
        	
        	if (mdDest.exists()) 
        	{
	        	try 
	        	{
					FileUtils.deleteRecursive(mdDest);
				} 
	        	catch (FileNotFoundException e1) 
				{
					e1.printStackTrace();
				}
        	}
		}
        
        return false;
	}
}
