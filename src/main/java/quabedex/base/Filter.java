package quabedex.base;

import java.util.LinkedList;

import quabedex.base.tokenizer.Token;

/**
 * One "setfilter [name] [text "t"] = condition;" of the script. Until the matching endfilter the
 * condition applies to every block and question defined in between.
 */
public final class Filter implements Named {

	private String name;
	private String text;
	private Token[] condition;

	public Filter(String name, String text, Token[] condition) {
		this.name = name;
		this.text = text;
		this.condition = condition;
	}

	@Override
	public final String getName() {
		return name;
	}

	public final String getText() {
		return text;
	}

	/**
	 * @return true if an endfilter with this name (or without a name, null) closes this filter
	 */
	public final boolean matches(String filterName) {
		// An unnamed filter is closed only by an unnamed endfilter, and a named one only by its
		// own name.
		if (name == null)
			return filterName == null;
		return name.equals(filterName);
	}

	/**
	 * Joins the conditions of the open filters (outermost first) and the own flt of a block or
	 * question (null if it has none; it must be initialised) into one condition with "and". The
	 * filter text, noexport and changepbar of the own flt are kept; without an own text the
	 * text of the innermost filter is used.
	 */
	public static FilterCondition buildFilter(LinkedList<Filter> filters, FilterCondition local) {
		// With no open filters and no local condition, the result is just "flt =".
		StringBuilder sb = new StringBuilder("flt =");
		String filterText = null;
		// the stack holds the innermost filter first
		for (int i = filters.size() - 1; i >= 0; i--) {
			Filter f = filters.get(i);
			// "and" goes before every condition but the outermost. With filters [B, A] (innermost
			// first) and local L this gives "flt = (A) and (B) and (L)".
			if (i < filters.size() - 1)
				sb.append(" and");
			sb.append(" (").append(toText(f.condition)).append(')');
			// Inner filters come later and overwrite the text, so the innermost text that is set
			// wins.
			if (f.text != null)
				filterText = f.text;
		}
		// A local flt without tokens adds nothing, not even its text, noexport or changepbar.
		if (local != null && local.getTokens().length > 0) {
			sb.append(" and (").append(toText(local.getTokens())).append(')');
			if (local.getFilterText() != null)
				filterText = local.getFilterText();
			if (!local.isExported())
				sb.append(" noexport");
			if (local.getProgressBar() != null)
				sb.append(" changepbar (").append(local.getProgressBar().getIndex()).append(')');
		}
		if (filterText != null)
			sb.append(" \"").append(filterText.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return new FilterCondition(sb.toString());
	}

	/**
	 * Script text of tokens, string literals quoted again.
	 */
	private static String toText(Token[] tokens) {
		StringBuilder sb = new StringBuilder();
		for (Token t : tokens) {
			if (sb.length() > 0)
				sb.append(' ');
			// Type-3 tokens are written back as quoted, escaped strings; all tokens are joined by
			// single spaces.
			if (t.getType() == 3)
				sb.append('"').append(t.getText().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			else
				sb.append(t.getText());
		}
		return sb.toString();
	}
}
