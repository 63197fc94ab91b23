package quabedex.html.qview;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.DataEntity;
import quabedex.base.Expression;
import quabedex.base.LineBuffer;
import quabedex.base.Logger;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyInterview;

/**
 * The html settings of an interview. Every html{...} block of the script opens a new settings
 * block that starts as a copy of the one before and takes the block's statements
 * ("name = value;", the value a word, a number or a string; several values are separated by
 * commas). A question or screen keeps the index of the block in force when it was parsed
 * (getCount()) and reads its settings with it. Setting names are not case sensitive.
 */
public final class HtmlSurveyState extends ScreenDefinition {

	private LinkedList<DataEntity> languages;

	private TemplateSections template;

	private SurveyInterview interview;

	/**
	 * Settings blocks in script order. Index 0 is the empty block in force before any html block.
	 * The constructor and load always leave at least one block, so the list is never empty.
	 */
	private List<Map<String, List<String>>> blocks = new LinkedList<Map<String, List<String>>>();

	public HtmlSurveyState(LinkedList<DataEntity> languages) {
		this.languages = languages != null ? languages : new LinkedList<DataEntity>();
		blocks.add(new HashMap<String, List<String>>());
	}

	@Override
	public void load(SurveyInterview interview) {
		this.interview = interview;
		// Starts the block list over with one empty block, so block indexes taken before the call
		// no longer match the parsed blocks.
		blocks.clear();
		blocks.add(new HashMap<String, List<String>>());
	}

	/**
	 * Reads the statements of one html{...} block into a new settings block.
	 */
	@Override
	public void parseHtml(String content, String cmd, Logger logger, SurveyInterview interview) {
		// The new block starts as a copy of the newest one, so earlier settings carry over. A
		// statement replaces the whole value list of its name. The lists are shared, not copied;
		// none is changed after it is stored.
		Map<String, List<String>> block = new HashMap<String, List<String>>(blocks.get(blocks.size() - 1));
		for (String statement : split(content, ';')) {
			statement = statement.trim();
			if (statement.length() == 0) {
				continue;
			}
			int end = 0;
			// The name ends at whitespace or '=', so "size 10" and "size=10" read alike.
			while (end < statement.length() && !Character.isWhitespace(statement.charAt(end)) && statement.charAt(end) != '=') {
				end++;
			}
			String name = statement.substring(0, end);
			String rest = statement.substring(end).trim();
			if (rest.startsWith("=")) {
				rest = rest.substring(1).trim();
			}
			// A statement that starts with '=' has no name. One that starts with a quote is not
			// taken as a name. Both are logged and skipped.
			if (name.length() == 0 || name.startsWith("\"")) {
				if (logger.isEnabled()) {
					logger.error(String.format("Invalid %s statement: %s", cmd, statement));
				}
				continue;
			}
			List<String> values = new LinkedList<String>();
			// Values are split at commas outside quotes: colors = "#fff", "#000" gives two values.
			// An empty value part gives an empty list, which reads back as "".
			for (String value : split(rest, ',')) {
				values.add(unquote(value.trim()));
			}
			// Names are stored lower-cased. A later statement with the same name in the same block
			// wins.
			block.put(name.toLowerCase(), values);
		}
		blocks.add(block);
	}

	/**
	 * The index of the settings block in force.
	 */
	@Override
	public int getCount() {
		// At least 0, as the list always holds a block.
		return blocks.size() - 1;
	}

	/**
	 * Splits at the separator outside string literals.
	 */
	private static List<String> split(String text, char separator) {
		List<String> parts = new LinkedList<String>();
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Inside a quoted string a backslash and the next character are kept as a pair, so \"
			// neither ends the string nor toggles the quote state. unquote removes the backslash
			// later.
			if (quoted && c == '\\' && i + 1 < text.length()) {
				part.append(c).append(text.charAt(++i));
				continue;
			}
			if (c == '"') {
				quoted = !quoted;
			}
			if (c == separator && !quoted) {
				parts.add(part.toString());
				part = new StringBuilder();
			} else {
				part.append(c);
			}
		}
		// Only a blank last part is dropped, so "a;" gives one part. Blank parts in the middle
		// ("a;;b") are kept, and parseHtml skips them.
		if (part.toString().trim().length() > 0) {
			parts.add(part.toString());
		}
		return parts;
	}

	private static String unquote(String value) {
		// Only a value quoted at both ends is unquoted. Words and numbers come back as they are.
		if (value.length() < 2 || !value.startsWith("\"") || !value.endsWith("\"")) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < value.length() - 1; i++) {
			char c = value.charAt(i);
			// A backslash right before the closing quote has no character to escape and is kept.
			if (c == '\\' && i + 1 < value.length() - 1) {
				c = value.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private List<String> values(String key, int index) {
		// An index outside the list falls back to the newest block instead of failing.
		Map<String, List<String>> block = blocks.get(index >= 0 && index < blocks.size() ? index : blocks.size() - 1);
		return block.get(key.toLowerCase());
	}

	/**
	 * The value of a setting in the block with this index, several values joined by commas; null
	 * when not set.
	 */
	public String getProperty(String key, int index) {
		List<String> values = values(key, index);
		// Values are joined without spaces: a, b gives "a,b".
		return values == null ? null : String.join(",", values);
	}

	private String getString(String key, int index, String defaultValue) {
		String value = getProperty(key, index);
		return value == null ? defaultValue : value;
	}

	private int getInt(String key, int index, int defaultValue) {
		String value = getProperty(key, index);
		if (value != null) {
			try {
				// A value that is not a plain integer, such as "10px", gives the default.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	private boolean getBoolean(String key, int index, boolean defaultValue) {
		String value = getProperty(key, index);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		// Any set value other than yes, true or 1 reads as false, including an empty one; the
		// default applies only when the setting is unset.
		return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equals("1");
	}

	private LineBuffer getLines(String key, int index) {
		List<String> values = values(key, index);
		if (values == null) {
			return null;
		}
		// Each call builds a new buffer, so callers may read it to the end without affecting
		// others.
		LineBuffer lines = new LineBuffer();
		for (String value : values) {
			lines.addLine(value);
		}
		return lines;
	}

	// interview and template

	public void setTemplate(TemplateSections template) {
		this.template = template;
	}

	public TemplateSections getSections() {
		return template;
	}

	/**
	 * The lines of languages.lst: name and action of each language link.
	 */
	public LinkedList<DataEntity> getLanguages() {
		return languages;
	}

	/**
	 * The screen shown at the end of the interview instead of the finished page (finishscreen).
	 */
	public String getFinishScreen() {
		// These page-wide settings read the newest block, not a question's own block.
		return getProperty("finishscreen", getCount());
	}

	/**
	 * The message shown when the abort entry of the cancel menu is sent (cancelmenumessage).
	 */
	public String getPath() {
		return getString("cancelmenumessage", getCount(), "Please choose a reason.");
	}

	/**
	 * The html put before a question that has messages; "@msg" stands for the messages
	 * (headermessage).
	 */
	public String getHeaderMessage() {
		return getString("headermessage", getCount(), "<div class=\"qerror\">@msg</div>");
	}

	/**
	 * The html put after a question that has messages (footermessage).
	 */
	public String getFooterMessage() {
		return getString("footermessage", getCount(), "");
	}

	/**
	 * The first entry of the cancel menu (cancelmenulabel).
	 */
	public String getCancelMenuLabel() {
		return getString("cancelmenulabel", getCount(), "");
	}

	// screen settings

	public boolean isShowQText(int index) {
		return getBoolean("showqtext", index, true);
	}

	public boolean isShowContinue(int index) {
		return getBoolean("showcontinue", index, true);
	}

	public boolean isShowBack(int index) {
		return getBoolean("showback", index, true);
	}

	public boolean isShowCancel(int index) {
		return getBoolean("showcancel", index, false);
	}

	public String getContinueLabel(int index) {
		return getString("continuelabel", index, "Continue");
	}

	public String getBackLabel(int index) {
		return getString("backlabel", index, "Back");
	}

	public String getCancelLabel(int index) {
		return getString("cancellabel", index, "Cancel");
	}

	/**
	 * The condition under which the continue button is shown; null: always.
	 */
	public String getContinueCondition(int index) {
		return getProperty("continuecondition", index);
	}

	public String getBackCondition(int index) {
		return getProperty("backcondition", index);
	}

	public String getCancelCondition(int index) {
		return getProperty("cancelcondition", index);
	}

	/**
	 * Html that replaces the continue button; null or empty: the button.
	 */
	public String getCustomContinue(int index) {
		return getProperty("customcontinue", index);
	}

	public String getCustomBack(int index) {
		return getProperty("customback", index);
	}

	/**
	 * The entries of the cancel menu (cancelmenu, one value per entry); null: no menu.
	 */
	public List<Expression> getCancelMenuItems(int index) {
		List<String> values = values("cancelmenu", index);
		if (values == null) {
			return null;
		}
		List<Expression> items = new LinkedList<Expression>();
		int n = 1;
		for (String value : values) {
			// Registers the texts _cancelmenu1, _cancelmenu2, ... in value order on every call.
			// The interview must have been set by load before this is called.
			items.add(interview.addTextElement("_cancelmenu" + n++, value));
		}
		return items;
	}

	/**
	 * Whether the messages of the whole screen are shown in its error block and the question
	 * messages at the questions (blockerrors).
	 */
	public boolean isBlockErrors(int index) {
		return getBoolean("blockerrors", index, true);
	}

	/**
	 * The message shown when a post names another screen than the one shown (wrongscreenmessage).
	 */
	public String getMessage(int index) {
		return getString("wrongscreenmessage", index, "This page has already been sent.");
	}

	public int getProgressValue(int index) {
		return getInt("progress", index, 100);
	}

	// view selection

	public String getSingleQMode(int index) {
		return getString("singleq", index, "default");
	}

	public String getMultiQMode(int index) {
		return getString("multiq", index, "default");
	}

	public String getNumQMode(int index) {
		return getString("numq", index, "default");
	}

	public String getSingleGridQMode(int index) {
		return getString("singlegridq", index, "default");
	}

	public String getMultiGridQMode(int index) {
		return getString("multigridq", index, "default");
	}

	/**
	 * The class that replaces the body of single questions and grids, "default" for none.
	 */
	public String getSkin(int index) {
		return getString("skin", index, "default");
	}

	public String getMultiRuleName(int index) {
		return getString("multiskin", index, "default");
	}

	public String getNumericRuleName(int index) {
		return getString("numskin", index, "default");
	}

	// question settings

	public boolean isWithTitle(int index) {
		return getBoolean("withtitle", index, true);
	}

	public boolean isScripted(int index) {
		return getBoolean("scripted", index, true);
	}

	public boolean isNameShown(int index) {
		return getBoolean("shownames", index, false);
	}

	public boolean isShowTitle(int index) {
		return getBoolean("showtitle", index, true);
	}

	public boolean isShowNote(int index) {
		return getBoolean("shownote", index, true);
	}

	public boolean isShowFooter(int index) {
		return getBoolean("showfooter", index, true);
	}

	public String getCssClass(int index) {
		return getProperty("cssclass", index);
	}

	public String getTitlePrefix(int index) {
		return getString("titleprefix", index, "");
	}

	public String getTitleSuffix(int index) {
		return getString("titlesuffix", index, "");
	}

	/**
	 * 1: one answer per row, 2: answers side by side, 3: drop-down list.
	 */
	public int getLayout(int index) {
		return getInt("layout", index, 1);
	}

	/**
	 * "deselect": an exclusive answer unchecks the others; otherwise it disables them.
	 */
	public String getSelectionMode(int index) {
		return getString("selectmode", index, "deactivate");
	}

	public boolean isAutoSubmit(int index) {
		return getBoolean("autosubmit", index, false);
	}

	public int getInputSize(int index) {
		return getInt("inputsize", index, 20);
	}

	public boolean useTextStyles(int index) {
		return getBoolean("textstyles", index, false);
	}

	/**
	 * Rows per table column before the answers wrap into the next column; 0: one column.
	 */
	public int getRowsPerTable(int index) {
		return getInt("rowspercolumn", index, 0);
	}

	/**
	 * The class of the answer rows; "none" writes none.
	 */
	public String getRowClass(int index) {
		return getString("rowclass", index, "none");
	}

	public int getLabelWidth(int index) {
		return getInt("labelwidth", index, 0);
	}

	/**
	 * Background colours that the answer rows cycle through; null: none.
	 */
	public LineBuffer getColorBuffer(int index) {
		return getLines("colors", index);
	}

	public boolean isNumbered(int index) {
		return getBoolean("numbered", index, false);
	}

	public boolean isTableShown(int index) {
		return getBoolean("showtable", index, true);
	}

	public int getColumnCount(int index) {
		return getInt("columns", index, 0);
	}

	public String getHighlightColor(int index) {
		return getString("highlightcolor", index, "#ffffcc");
	}

	public String getAltText(int index) {
		return getString("altcolor", index, "");
	}

	public int getCellPadding(int index) {
		return getInt("cellpadding", index, 2);
	}

	public int getCellSpacing(int index) {
		return getInt("cellspacing", index, 0);
	}

	public int getBorderWidth(int index) {
		return getInt("borderwidth", index, 0);
	}

	public int getColumnWidth(int index) {
		return getInt("columnwidth", index, 0);
	}

	public int getColumnSpacing(int index) {
		return getInt("columnspacing", index, 0);
	}

	public int getRowHeight(int index) {
		return getInt("rowheight", index, 0);
	}

	public int getTableWidth(int index) {
		return getInt("tablewidth", index, 0);
	}

	public String getSelectStyle(int index) {
		return getString("selectstyle", index, "");
	}

	public boolean isReversed(int index) {
		return getBoolean("reversed", index, false);
	}

	public boolean isSingleCheckEnabled(int index) {
		return getBoolean("singlecheck", index, true);
	}

	public boolean isTableLayout(int index) {
		return getBoolean("tablelayout", index, true);
	}

	public int getScrollWidth(int index) {
		return getInt("scrollwidth", index, 0);
	}

	/**
	 * Widths of the grid columns, one value per column; null: none.
	 */
	public LineBuffer getTabWidths(int index) {
		return getLines("tabwidths", index);
	}

	public String getCellClass(int index) {
		return getString("cellclass", index, "");
	}

	public String getHeadClass(int index) {
		return getString("headclass", index, "");
	}

	public String getCellStyle(int index) {
		return getString("cellstyle", index, "");
	}

	public String getHeadStyle(int index) {
		return getString("headstyle", index, "");
	}
}
