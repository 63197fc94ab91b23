/*
 * Named macro whose body is read from the buffer, starting at its current line, up to the matching
 * end marker.
 */
package quabedex.base;

/**
 * Repräsentiert ein vom Nutzer definiertes Makro im Code.
 * 
 * 
 */
final class MacroDefinition extends Preprocessor implements Named
{
	private String name;

	MacroDefinition(String absPath, String id, LineBuffer source,
			String prefix, RessourceAccess access, Logger config,
			NameTree owner)
	{
		super(absPath, prefix, access, config, owner);
		name = id;
		// Makro-Definition lesen
		body = new LineBuffer();
		String line;
		int skip = 0;
		while (source.hasNext())
		{
			line = source.nextLine();
			String t = line.trim();
			int len = t.length();
			// Nested "#macro..." lines longer than six characters, other than "#macroend", raise
			// skip, and "#endmacro" or "#macroend" lowers it. Only the marker that takes skip
			// below zero ends the body, and it is left out. Example: one nested macro makes skip
			// 1, its end brings it to 0 and is kept, and the outer end brings it to -1 and stops.
			if (len > 6 && t.substring(0, 6).equalsIgnoreCase("#macro")
					&& !t.equalsIgnoreCase("#macroend"))
				++skip;
			boolean endMarker = false;
			if (len == 9)
			{
				if (t.equalsIgnoreCase("#endmacro"))
					endMarker = true;
				if (!endMarker)
				{
					if (t.equalsIgnoreCase("#macroend"))
						endMarker = true;
				}
			}
			if (endMarker)
			{
				if (--skip < 0)
					break;
			}
			body.addLine(line);
		}
	}

	public final void setOwner(MacroTable owner)
	{
		this.owner = owner;
	}

	/**
	 * name des Makros
	 * 
	 * @return name
	 */
	@Override
	public final String getName()
	{
		return name;
	}

}
