/*
 * Splits a template into sections, each ending at a line that begins with @. It later rebuilds
 * output by looking up each section's marker in a NameTree.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.DataEntity;
import quabedex.base.NameTree;
import quabedex.base.LineBuffer;

/**
 * helper class to handle HTML templates with variable footers
 */
public final class TemplateSections
{
	private LinkedList<HtmlChunk> sections=new LinkedList<HtmlChunk>();

	public TemplateSections(LineBuffer lines)
	{
		LineBuffer body=new LineBuffer();
		lines.rewind();
		while (lines.hasNext())
		{
			String current=lines.nextLine();
			// Empty lines are dropped and never reach any body.
			if (current.length()>0)
			{
				if (current.charAt(0)=='@')
				{
					HtmlChunk chunk=new HtmlChunk();
					chunk.body=body;
					chunk.footer=current;
					sections.add(chunk);
					body=new LineBuffer();
				}
				else
				{
					body.addLine(current);
				}
			}
		}
		// Lines after the last marker form a final section with an empty footer; for the lines a,
		// @x, b the sections are (a, @x) and (b, empty).
		HtmlChunk chunk=new HtmlChunk();
		chunk.body=body;
		chunk.footer="";
		sections.add(chunk);
	}

	public final LineBuffer render(NameTree tree)
	{
		LineBuffer lines=new LineBuffer();
		for (HtmlChunk section:sections)
		{
			DataEntity source=(DataEntity) tree.get(section.footer);
			// A section whose footer is not found in the tree is left out together with its body,
			// not just its footer line.
			if (source!=null)
			{
				lines.addAllLines(section.body);
				lines.addLine(source.getValue());
			}
		}
		return lines;
	}

	@Override
	public final String toString()
	{
		String repr="";
		for (Iterator<HtmlChunk> sections2=sections.iterator();sections2.hasNext();)
		{
			repr+=sections2.next().toString();
		}
		return repr;
	}
}
