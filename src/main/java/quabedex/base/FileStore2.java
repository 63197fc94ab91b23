/*
 * Reads, writes and deletes files in subdirectories of a fixed root path, joining the parts with
 * '/'. Before writing, writeFile moves an existing file into that subdirectory's backup folder
 * under a timestamped name.
 */
package quabedex.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import quabedex.base.misc.FileUtils;

/**
 * Version von FileStore für Untervezeichnisse
 * 
 */
final class FileStore2
{
	private String root;
	
	FileStore2(String root)
	{
		this.root = root;
	}
	
	/**
	 *  absoluter Pfad zu Datei in Unterverzeichnis
	 */
	public final String resolvePath(String name)
	{
		return root + '/' + name;
	}

	/**
	 * Dateinamen aus Unterverzeichnis holen, Verzeichnis ggf. anlegen
	 */
	public final LineBuffer openDirectory(String name)
	{
		LineBuffer names = new LineBuffer();
		String path = root + '/' + name;
		File logDirectory = new File(path);
		// A missing directory is created and an empty buffer is returned; mkdir creates only the
		// last level of the path.
		if (logDirectory.exists())
		{
			String[] nn = logDirectory.list();
			names = new LineBuffer(nn);
		} else
			logDirectory.mkdir();
		return names;
	}

	private boolean backupFile(String fileName, String subDirectory)
	{
		boolean ok = false;
		File oldFile = new File(root + '/' + subDirectory + '/' + fileName);
		if (oldFile.exists())
		{
			// The backup name is the local time as year-month-day, an underscore,
			// hour-minute-second, another underscore, then the original name, inside
			// <subdirectory>/backup.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String stamp = format.format(new Date());
			File dir = new File(root + '/' + subDirectory + '/' + "backup/");
			File backup = new File(root + '/' + subDirectory + '/' + "backup/"
					+ stamp + "_" + fileName);
			if (!dir.exists())
				dir.mkdir();
			try
			{
				FileUtils.copyFile(oldFile, backup);
				oldFile.delete();
				// Returns true only if the copy exists after the original was deleted; an
				// IOException from the copy leaves the original in place and yields false.
				ok = backup.exists();
			} catch (IOException e)
			{
			}
		}
		return ok;
	}

	public final void writeFile(String subDirectory, String fileName, byte[] data)
	{
		File newFile = new File(root + '/' + subDirectory + '/' + fileName);
		FileOutputStream out;
		if (newFile.exists())
			backupFile(fileName, subDirectory);
		// Write errors are caught and ignored, so the caller gets no sign of failure.
		try
		{
			out = new FileOutputStream(newFile);
			out.write(data);
			out.close();
		} catch (Exception e)
		{
		}
	}

	public final void deleteDirectory(String path)
	{
		ComputeParser.deleteRecursive(root + "/" + path);
	}

}
