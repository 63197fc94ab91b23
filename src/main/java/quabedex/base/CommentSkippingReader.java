/*
 * Supplies characters one at a time to the tokenizer from a preprocessor chain built in the
 * constructor, dropping each line that begins with "//". Every kept line gets "\r\n" appended, and
 * read returns 65535 once the source yields null.
 */
package quabedex.base;

import quabedex.base.tokenizer.CodeSource;

/**
 * Kommentarzeilen überlesen
 * 
 * 
 */
final class CommentSkippingReader implements CodeSource
{
	private String line;
	private int pos, len;
	private TextSource source;
	private boolean hasLine;

	CommentSkippingReader(String fileName, LineBuffer buffer, String prefix,
			RessourceAccess access, Logger cfg, String[] defines)
	{
		NameTree names = new NameTree();
		source = new PreprocessorReader(new Preprocessor(fileName, buffer,
				prefix, access, cfg, names, null), defines);
		loadLine();
	}

	/**
	 * zeichen aus stream lesen
	 * 
	 * @return nächstes zeichen oder 65535 bei EOF
	 */
	@Override
	public final int read()
	{
		int data = 65535;
		if (hasLine)
		{
			data = line.charAt(pos);
			if (hasLine)
			{
				if (pos < len)
					pos++;
				else
					loadLine();
			}
		}
		return data;
	}

	private void loadLine()
	{
		hasLine = false;
		boolean comment;
		do
		{
			line = source.readText();
			if (line == null)
				return;
			line += "\r\n";
			comment = line.length() > 1 && line.charAt(0) == '/'
					&& line.charAt(1) == '/';
		} while (comment);
		hasLine = true;
		pos = 0;
		// len is the index of the last character, the '\n', so read returns that character and
		// then loads the next line instead of moving past it.
		len = line.length() - 1;
	}
}
