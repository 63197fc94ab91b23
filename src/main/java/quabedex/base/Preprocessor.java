package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * Reads the lines of a script buffer. "#include file" is replaced by the lines of that file (from
 * the survey's text folder), "#macro #name(&a, &b) ... #endmacro" is recorded as a MacroDefinition
 * in the owner table, and a call "#name(x "y z")" is replaced by the lines of the macro with every
 * parameter replaced by its argument. All other lines, the #define and #ifdef directives included,
 * are handed on unchanged.
 */
public class Preprocessor extends ScriptListing
{
	protected LineBuffer body;
	protected NameTree owner;
	private String absPath;
	private String prefix;
	private RessourceAccess access;
	private Logger logger;
	private Preprocessor parent;
	private Preprocessor inner;
	private String[] params;

	public Preprocessor(String absPath, LineBuffer source, String prefix,
			RessourceAccess access, Logger logger, NameTree owner,
			Preprocessor parent)
	{
		this(absPath, prefix, access, logger, owner);
		this.parent = parent;
		body = source;
		// Rewound so reading starts at the first line even if the buffer was read before.
		if (body != null)
			body.rewind();
	}

	protected Preprocessor(String absPath, String prefix,
			RessourceAccess access, Logger logger, NameTree owner)
	{
		this.absPath = absPath;
		this.prefix = prefix;
		this.access = access;
		this.logger = logger;
		// Without an owner, macros go to a private tree that no caller sees.
		this.owner = owner != null ? owner : new NameTree();
		params = new String[0];
	}

	@Override
	public String readText()
	{
		while (true)
		{
			// an included file or an expanded macro is read to its end first
			if (inner != null)
			{
				String s = inner.readText();
				if (s != null)
					return s;
				// The nested reader is done, so reading goes on with this reader's own body.
				inner = null;
			}
			if (body == null || !body.hasNext())
				return null;
			String line = body.nextLine();
			// Directives are recognised on the trimmed line, but other lines are returned
			// untrimmed.
			String t = line.trim();
			if (!t.startsWith("#"))
				return line;
			// Directive names are matched case-insensitively and as prefixes.
			String lower = t.toLowerCase();
			if (lower.startsWith("#include"))
			{
				include(unquote(t.substring("#include".length()).trim()));
				continue;
			}
			if (lower.startsWith("#macro") && !lower.startsWith("#macroend"))
			{
				define(t.substring("#macro".length()).trim());
				continue;
			}
			// Lines starting with '#' that name no known macro, #define and #ifdef included, are
			// returned as they are.
			if (expand(t))
				continue;
			return line;
		}
	}

	private void include(String fileName)
	{
		// A file already open in this reader or any parent is refused, which breaks include
		// cycles.
		if (fileName.length() == 0 || isOpen(fileName))
		{
			report("invalid or recursive #include " + fileName);
			return;
		}
		LineBuffer lines = null;
		try
		{
			lines = access.loadField(prefix, fileName);
		}
		catch (Exception e)
		{
			lines = null;
		}
		if (lines == null)
		{
			report("#include: file not found: " + fileName);
			return;
		}
		// The included lines share the owner, so macros defined there stay known after the
		// include.
		inner = new Preprocessor(fileName, lines, prefix, access, logger, owner, this);
	}

	/**
	 * Header "#name(&a, &b)" or "#name(&a &b)"; the lines up to the matching #endmacro are read by
	 * the MacroDefinition.
	 */
	private void define(String header)
	{
		if (header.startsWith("#"))
			header = header.substring(1);
		int open = header.indexOf('(');
		String name = (open < 0 ? header : header.substring(0, open)).trim();
		List<String> names = new LinkedList<String>();
		if (open >= 0)
		{
			int close = header.lastIndexOf(')');
			String list = close > open ? header.substring(open + 1, close) : header.substring(open + 1);
			for (String p : list.split("[,\\s]+"))
			{
				if (p.length() > 0)
					names.add(p);
			}
		}
		Preprocessor macro = new MacroDefinition(absPath, name, body, prefix, access, logger, owner);
		macro.params = names.toArray(new String[0]);
		if (name.length() == 0)
		{
			report("#macro without name");
			return;
		}
		// A duplicate name is reported and still added.
		if (owner.contains(name))
			report("#macro " + name + " defined several times");
		owner.add((Named) macro);
	}

	/**
	 * A line "#name(args)" naming a known macro is replaced by the macro's lines.
	 */
	private boolean expand(String call)
	{
		int open = call.indexOf('(');
		String name = (open < 0 ? call.substring(1) : call.substring(1, open)).trim();
		Named named = owner.get(name);
		if (!(named instanceof MacroDefinition))
			return false;
		Preprocessor macro = (Preprocessor) named;
		// Expansion readers are named "#name", so a macro calling itself through any chain of
		// readers is caught.
		if (isOpen("#" + name))
		{
			report("recursive macro call " + name);
			return true;
		}
		List<String> args = new LinkedList<String>();
		if (open >= 0)
		{
			int close = call.lastIndexOf(')');
			args = splitArguments(close > open ? call.substring(open + 1, close) : call.substring(open + 1));
		}
		LineBuffer lines = new LineBuffer();
		// The body is rewound on each call, since an earlier expansion left its cursor at the end.
		macro.body.rewind();
		while (macro.body.hasNext())
			lines.addLine(macro.substitute(macro.body.nextLine(), args));
		inner = new Preprocessor("#" + name, lines, prefix, access, logger, owner, this);
		return true;
	}

	/**
	 * Replaces each parameter by the argument at its position, the longest names first so that
	 * "&name" does not eat the start of "&names".
	 */
	private String substitute(String line, List<String> args)
	{
		Integer[] order = new Integer[params.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> params[b].length() - params[a].length());
		for (int i : order)
		{
			// Missing arguments become empty; extra ones are ignored.
			String value = i < args.size() ? args.get(i) : "";
			// A later, shorter parameter is also replaced inside values already inserted.
			line = line.replace(params[i], value);
		}
		return line;
	}

	/**
	 * Arguments are separated by blanks or commas; a quoted argument may hold both and is handed on
	 * without its quotes.
	 */
	private static List<String> splitArguments(String text)
	{
		// Example: x "y z",w gives x, y z and w; "" gives one empty argument.
		List<String> args = new LinkedList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false, inArg = false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (quoted)
			{
				if (c == '"')
					quoted = false;
				else
					sb.append(c);
			}
			else if (c == '"')
			{
				quoted = true;
				inArg = true;
			}
			else if (c == ',' || Character.isWhitespace(c))
			{
				if (inArg)
					args.add(sb.toString());
				sb.setLength(0);
				inArg = false;
			}
			else
			{
				sb.append(c);
				inArg = true;
			}
		}
		if (inArg)
			args.add(sb.toString());
		return args;
	}

	private static String unquote(String s)
	{
		// A lone quote, or a name quoted on one side only, stays as it is.
		if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\""))
			return s.substring(1, s.length() - 1);
		return s;
	}

	private boolean isOpen(String path)
	{
		for (Preprocessor p = this; p != null; p = p.parent)
		{
			if (path.equals(p.absPath))
				return true;
		}
		return false;
	}

	private void report(String message)
	{
		// Without a logger, problems are dropped without notice.
		if (logger != null)
			logger.error(absPath + ": " + message);
	}
}
