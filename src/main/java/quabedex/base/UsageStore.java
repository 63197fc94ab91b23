/*
 * Stores usage records as serialized Company objects in .usg files under baseDir/usage, then later
 * sends them and deletes those that went out. Both methods are synchronized, so on one instance a
 * save never runs during a send.
 */
package quabedex.base;

import de.jalvivan.q.usage.model.Company;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

import quabedex.base.misc.FileUtils;

final class UsageStore {
	/**
	 * Storage base directory name.
	 */
	private String baseDir;
	private FilenameFilter usageFilter = new UsageFileFilter(this);

	UsageStore(String baseDir) {
		this.baseDir=baseDir;
	}

	public final synchronized boolean saveUsage(Company cmp) {
		// checks if the basedir and usage directory exist
		File baseDirPath=new File(baseDir);
		// The base directory is never created here; only the usage subdirectory below it is.
		if (!baseDirPath.exists()) {
			return false;
		}
		
		File usageDir=RessourceAccessImpl.buildPath(baseDir,"usage");
		if (!usageDir.exists()) {
			if (!usageDir.mkdirs()) {
				return false;
			}
		}
		
		// generate the filename
		String filename;
		File filenamePath;
		// Names come from the current millisecond; if that file already exists, the loop retries
		// until the clock yields a free name.
		do {
			long curTime=new Date().getTime();
			filename=String.valueOf(curTime) + ".usg";
			filenamePath=RessourceAccessImpl.buildPath(usageDir.getAbsolutePath(),filename);
		}
		while (filenamePath.exists());
		
		if (!FileUtils.writeObject2(cmp,filenamePath)) {
			return false;			
		}
		return true;
	}
	
	public final synchronized void sendStoredUsage(String usageURL) {
		File baseDirPath=new File(baseDir);
		if (!baseDirPath.exists()) {
			return;
		}
		
		File usageDir=RessourceAccessImpl.buildPath(baseDir,"usage");
		if (!usageDir.exists()) {
			return;
		}
		
		// The filter accepts names ending in .usg in any letter case.
		File[] files=usageDir.listFiles(usageFilter);
		for (File udFile:files) {
			Company cmp=(Company)FileUtils.readObject2(udFile);
			// the file is kept only when sending failed (-1)
			if (cmp.sendUsage(usageURL) != -1) {
				udFile.delete();
			}
		}	
	}
}
