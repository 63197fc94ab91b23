/*
 * Manages survey folders on disk: it lists model folders, reads a survey's config.json, and
 * creates a survey by copying a model tree into the survey root and its media into the media
 * directory. Every method locks the instance, so an import cannot run alongside a listing or
 * settings read on the same store.
 */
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
	private String mediaDir;
	private String modelDir;
	
	SurveyFolderStore(String surveyRoot, String modelDir, String mediaDir) 
	{
		this.surveyRoot = surveyRoot;
		this.mediaDir = mediaDir;
		this.modelDir = modelDir;
	}

	/**
	 * Only subdirectories of the model directory count; a missing model directory yields an empty
	 * list.
	 */
	public synchronized final List<String> listSurveys() 
	{
		List<String> names=new LinkedList<String>();
		
		File dir=new File(modelDir);
		if (!dir.exists()) return names;
		
		for (File f:dir.listFiles())
			if (f.isDirectory()) names.add(f.getName());
		
		return names;
	}

	/**
	 * Returns null when reading or parsing config.json throws an IOException.
	 */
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

	/**
	 * Copies modelDir/modelName/modelName to surveyRoot/surveyName. The media tree
	 * modelDir/modelName/media/modelName is copied only if it exists. On an IOException both
	 * targets are deleted if present, so a failed import leaves no half-copied survey, and false
	 * is returned.
	 */
	public synchronized final boolean importSurvey(String surveyName, String modelName) 
	{
		File src=RessourceAccessImpl.buildPath(new String[]{modelDir,modelName,modelName});
		File dest=RessourceAccessImpl.buildPath(new String[]{surveyRoot,surveyName});
		File md=RessourceAccessImpl.buildPath(new String[]{modelDir,modelName,"media",modelName});
		File mdDest=RessourceAccessImpl.buildPath(new String[]{mediaDir,surveyName});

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
