/*
 * Accepts a file when the value FileStore.parseLfd derives from its name equals the extension,
 * ignoring case; a null result rejects it.
 */
package quabedex.base;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Dateinamen gegen Erweiterung testen
 * 
 * 
 */
final class ExtensionFilter implements FilenameFilter
{
	private String ext;

	ExtensionFilter(String ext)
	{
		this.ext = ext;
	}

	@Override
	public final boolean accept(File dir, String name)
	{
		String fname = FileStore.parseLfd(name);
		if (fname == null)
			return false;
		return ext.equalsIgnoreCase(fname);
	}
}
