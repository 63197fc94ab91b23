/*
 * Holds a snapshot of one interview case for saving and restoring. One constructor captures it
 * from a live interview. The other rebuilds it from a text buffer in the format serialize writes:
 * an info header with key/value lines, then variables, routing, labels and pbar sections of
 * name/value lines. finishRestore returns the interview-wide settings once variables are back in
 * place. getAllEntries flattens dates, variables, routing and labels into one list of named
 * values.
 */
package quabedex.base;

import com.google.gson.Gson;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.webcati.model.CatiSysVariables;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.json.model.NextScreenJump;
import quabedex.base.tokenizer.Token;

public final class SurveyState {

	public SurveyState(SurveyInterview interview, String current, String startDate, String endDate, String respId, int breakCount, boolean completed) {

		surveyName = interview.getSurveyName();
		id = interview.getCaseId();
		lrs = interview.getLoadedLanguages();
		nextScreens = interview.getNextScreenJumps();
		this.cQuota = interview.getFlaggedNames();
		this.current = current;
		this.startDate = startDate;
		this.endDate = endDate;
		catiHeader = interview.getCatiSysVariables();
		this.respId = respId;
		// Stored as text with no fraction digits, e.g. 3 becomes "3".
		this.breakCount = new DecimalFormat("0").format(breakCount);
		this.completed = completed;
		defines = interview.getSurveyArgs();
		whitelist = interview.getSourcePath();
		// Prevents serialize from writing the text null for a missing source path.
		if (whitelist == null)
			whitelist = "";
		decimalSeparator = interview.getDecimalSeparator();
		groupingSeparator = interview.getGroupingSeparator();

		// currentPath stays empty when current is null or names no block of the main block.
		String path = "";
		if (current != null) {
			Block block = interview.mainBlock.findBlock(current);
			if (block != null)
				path = block.getPath();
		}

		currentPath = path;

		variables = new LinkedList<>();

		// Only persistent variables whose string value is not null are kept, with the value
		// sanitized.
		for (QuestionVariable var : interview.getVariables()) {
			if (var.isPersistent()) {
				String value = var.getStringValue();
				if (value != null)
					variables.add(new DataEntity(var.getName(), ComputeParser.sanitizeText(value)));
			}
		}

		// generate submit counts and shown questions
		// (q.answered should contain whether it was shown)
		for (AbstractQuestion2 q : interview.getQuestions().values()) {
			// Every question records its repeat count. Only questions flagged as answered go into
			// shownQs.
			numSubmits.put(q.getName(), q.getRepeatCount());
			if (q.answered) {
				shownQs.add(q.getName());
			}
		}
		LinkedList<DataEntity> routingList = new LinkedList<>();
		interview.mainBlock.addDataEntities(routingList);
		routing = routingList;
		labels = interview.getQuestionData();

		pbar1 = interview.getProgressText();

		pbar2 = interview.getScreenStates();
	}

	/**
	 * Every list is created empty first, so a buffer that lacks a section or key still leaves that
	 * list non-null.
	 */
	public SurveyState(LineBuffer rawBuffer) {

		variables = new LinkedList<>();
		routing = new LinkedList<>();
		labels = new LinkedList<>();
		lrs = new LinkedList<>();
		nextScreens = new LinkedList<>();
		this.cQuota = new LinkedList<>();
		// 0 means no section header has been seen yet, and two-token lines are ignored then. 1 is
		// info, 2 variables, 3 routing, 4 labels, 5 pbar.
		int mode = 0;

		// Rewinding makes parsing start at the first line even if the buffer was read before.
		rawBuffer.rewind();
		while (rawBuffer.hasNext()) {
			String line = rawBuffer.nextLine();
			// Backslashes are doubled, so the tokenizer gives each one back as written.
			line = line.replace("\\", "\\\\");
			Token[] tokens = Token.parse(line);
			// One-token lines switch sections; an unknown single token keeps the current section.
			// Lines with any other token count are skipped.
			if (tokens.length == 1) {
				if (tokens[0].getText().equals("info")) {
					mode = 1;
				} else if (tokens[0].getText().equals("variables")) {
					mode = 2;
				} else if (tokens[0].getText().equals("routing")) {
					mode = 3;
				} else if (tokens[0].getText().equals("labels")) {
					mode = 4;
				} else if (tokens[0].getText().equals("pbar")) {
					mode = 5;
				}

			} else if (tokens.length == 2) {
				if (mode == 1) {
					if (tokens[0].getText().equals("startDate")) {
						startDate = tokens[1].getText();
					} else if (tokens[0].getText().equals("endDate")) {
						endDate = tokens[1].getText();
					} else if (tokens[0].getText().equals("surveyname")) {
						surveyName = tokens[1].getText();
					} else if (tokens[0].getText().equals("respID")) {
						respId = tokens[1].getText();
					} else if (tokens[0].getText().equals("id")) {
						id = tokens[1].getText();
					} else if (tokens[0].getText().equals("breakCount")) {
						breakCount = tokens[1].getText();
					} else if (tokens[0].getText().equals("currentPath")) {
						currentPath = tokens[1].getText();
					} else if (tokens[0].getText().equals("current")) {
						current = tokens[1].getText();
					} else if (tokens[0].getText().equals("defines")) {
						defines = tokens[1].getText();
					} else if (tokens[0].getText().equals("lrs")) {
						// Split on single spaces, so an empty value adds one empty string.
						// finishRestore skips empty names for cQuota in the same way.
						String[] args = tokens[1].getText().split(" ");
						for (String temp : args) {
							lrs.add(temp);
						}
					} else if (tokens[0].getText().equals("nextScreens")) {
						// The type token keeps the element type, which Gson cannot get from List
						// alone. The list set up above is replaced, and the JSON text null makes
						// it null.
						Type type = new NextScreenJumpListType(this).getType();
						nextScreens = new Gson().fromJson(tokens[1].getText(), type);
					} else if (tokens[0].getText().equals("cQuota")) {
						String[] args = tokens[1].getText().split(" ");
						for (String temp : args) {
							cQuota.add(temp);
						}
					} else if (tokens[0].getText().equals("numSubmits")) {
						Type type = new NumSubmitsMapType(this).getType();
						numSubmits = new Gson().fromJson(tokens[1].getText(), type);
					} else if (tokens[0].getText().equals("shownQs")) {
						Type type = new ShownQsListType(this).getType();
						shownQs = new Gson().fromJson(tokens[1].getText(), type);
					} else if (tokens[0].getText().equals("whitelist")) {
						// Backslashes in the path come back as forward slashes.
						whitelist = tokens[1].getText().replaceAll("\\\\", "/"); // replace backslashes with forward slashes
					} else if (tokens[0].getText().equals("decimalSeparator")) {
						// Only a single-character value is taken. Otherwise the separator stays
						// the zero char, which finishRestore treats as not set.
						if (tokens[1].getText().length() == 1)
							decimalSeparator = tokens[1].getText().charAt(0);
					} else if (tokens[0].getText().equals("groupingSeparator")) {
						if (tokens[1].getText().length() == 1)
							groupingSeparator = tokens[1].getText().charAt(0);
					} else if (tokens[0].getText().equals("catiHeader")) {
						catiHeader = new Gson().fromJson(tokens[1].getText(), CatiSysVariables.class);
					} else if (tokens[0].getText().equals("saveDate")) {
						saveDate = tokens[1].getText();
					} else if (tokens[0].getText().equals("completed")) {
						String temp = tokens[1].getText();
						// Any text other than true or false leaves completed unchanged.
						if (temp.equals("false"))
							completed = false;
						else if (temp.equals("true"))
							completed = true;
					}

				} else if (mode == 2) {
					String name = tokens[0].getText();
					String value = tokens[1].getText();
					variables.add(new DataEntity(name, value));
				} else if (mode == 3) {
					String name = tokens[0].getText();
					String value = tokens[1].getText();
					routing.add(new DataEntity(name, value));
				} else if (mode == 4) {
					String name = tokens[0].getText();
					String value = tokens[1].getText();
					labels.add(new DataEntity(name, value));
				} else if (mode == 5) {
					String name = tokens[0].getText();
					String value = tokens[1].getText();
					if (name.equals("pbar1"))
						pbar1 = value;
					else if (name.equals("pbar2")) {
						pbar2 = value;
						// Whitespace is removed and runs of three or more parentheses shrink to
						// two, e.g. "( ( (a)))" becomes "(((a)))" and then "((a))".
						if (!CapiActionHandler.isNullOrEmpty(pbar2)) {
							pbar2 = pbar2.replaceAll("\\s", "");
							// reduce multiple parentheses
							pbar2 = pbar2.replaceAll("\\({3,}", "((");
							pbar2 = pbar2.replaceAll("\\){3,}", "))");
						}
					}
				}
			}
		}

	}

	/**
	 * Writes the info block, then the variables, routing, labels and pbar sections, matching the
	 * sections and keys the buffer constructor recognizes.
	 */
	public final LineBuffer serialize() {
		LineBuffer result = new LineBuffer();
		result.addLine("\"info\"");
		String line = "";
		// Each value is written between double quotes so that key and value come back as the two
		// tokens the reading constructor expects.
		line = "\"startDate\" " + '"' + startDate + '"';
		result.addLine(line);

		line = "\"endDate\" " + '"' + endDate + '"';
		result.addLine(line);

		line = "\"surveyname\" " + '"' + surveyName + '"';
		result.addLine(line);

		line = "\"respID\" " + '"' + respId + '"';
		result.addLine(line);

		line = "\"id\" " + '"' + id + '"';
		result.addLine(line);

		line = "\"current\" " + '"' + current + '"';
		result.addLine(line);

		line = "\"breakCount\" " + '"' + breakCount + '"';
		result.addLine(line);

		line = "\"currentPath\" " + '"' + currentPath + '"';
		result.addLine(line);

		line = "\"defines\" " + '"' + defines + '"';
		result.addLine(line);

		// saveDate is not set by the capturing constructor, so until setSaveDate is called this
		// writes the text null.
		line = "\"saveDate\" " + '"' + saveDate + '"';
		result.addLine(line);

		line = "\"completed\" " + '"' + completed + '"';
		result.addLine(line);

		line = "\"whitelist\" " + '"' + whitelist + '"';
		result.addLine(line);

		// Joined with single spaces and trimmed, matching the split on read. An empty list gives
		// "".
		String lrsConcat = "";
		for (String s : lrs)
			lrsConcat += " " + s;
		lrsConcat = lrsConcat.trim();

		line = "\"lrs\" " + '"' + lrsConcat + '"';
		result.addLine(line);

		// These three are written as unquoted JSON and read back with Gson and the matching type
		// tokens.
		line = "\"nextScreens\" " + new Gson().toJson(nextScreens);
		result.addLine(line);

		line = "\"numSubmits\" " + new Gson().toJson(numSubmits);
		result.addLine(line);

		line = "\"shownQs\" " + new Gson().toJson(shownQs);
		result.addLine(line);

		String cQuotaConcat = "";
		for (String s : cQuota)
			cQuotaConcat += " " + s;
		cQuotaConcat = cQuotaConcat.trim();

		line = "\"cQuota\" " + '"' + cQuotaConcat + '"';
		result.addLine(line);

		line = "\"decimalSeparator\" " + '"' + decimalSeparator + '"';
		result.addLine(line);

		line = "\"groupingSeparator\" " + '"' + groupingSeparator + '"';
		result.addLine(line);

		// The line is written only when a header exists. Reading then leaves catiHeader null, and
		// finishRestore skips it.
		if (catiHeader != null) {
			line = "\"catiHeader\" " + new Gson().toJson(catiHeader);
			result.addLine(line);
		}

		result.addLine("\"variables\"");
		writeEntries(result, variables.iterator());

		result.addLine("\"routing\"");
		writeEntries(result, routing.iterator());

		result.addLine("\"labels\"");
		writeEntries(result, labels.iterator());

		// pbar1 and pbar2
		result.addLine("\"pbar\"");
		result.addLine("\"pbar1\" " + pbar1);

		// reduce multiple parentheses
		String clean = pbar2;

		// Runs of two or more parentheses shrink to one and the result is wrapped in one pair,
		// e.g. "((a))" becomes "(a)" and is written as ((a)).
		if (!CapiActionHandler.isNullOrEmpty(clean)) {
			clean = clean.replaceAll("\\s", "");
			clean = clean.replaceAll("\\({2,}", "(");
			clean = clean.replaceAll("\\){2,}", ")");
		}

		result.addLine("\"pbar2\" (" + clean + ")");

		return result;
	}

	/**
	 * Routing names get the prefix block_ and label names the prefix _, e.g. routing entry B1
	 * becomes block_B1.
	 */
	public final Iterator<DataEntity> getAllEntries() {
		LinkedList<DataEntity> result = new LinkedList<>();
		result.add(new DataEntity("startDate", startDate));
		result.add(new DataEntity("endDate", endDate));
		result.addAll(variables);

		for (DataEntity de : routing) {
			result.add(new DataEntity("block_" + de.getName(), de.getValue()));
		}
		for (DataEntity de : labels) {
			result.add(new DataEntity("_" + de.getName(), de.getValue()));
		}
		return result.iterator();
	}

	/**
	 * Writes each entry as a quoted name followed by its quoted value, the two-token form the
	 * sections are read from.
	 */
	private static void writeEntries(LineBuffer buffer, Iterator<DataEntity> entries) {
		while (entries.hasNext()) {
			StringBuilder line = new StringBuilder();
			DataEntity entry = entries.next();
			line.append("\"");
			line.append(entry.getName());
			line.append("\"");
			line.append(" \"");
			line.append(entry.getValue());
			line.append("\"");
			buffer.addLine(line.toString());
		}

	}

	/**
	 * Hands the interview-wide values of the case (separators, CATI header, reached quotas) back to
	 * the interview once its variables are restored.
	 */
	public final void finishRestore(SurveyInterview interview) {
		// A zero char means the value was never read, so the interview keeps its own separator.
		if (decimalSeparator != 0)
			interview.setDecimalSeparator(decimalSeparator);
		if (groupingSeparator != 0)
			interview.setGroupingSeparator(groupingSeparator);
		if (catiHeader != null)
			interview.setCatiSysVariables(catiHeader);
		for (String name : cQuota) {
			// Empty names and names already flagged are skipped, so restoring adds no duplicates.
			if (name.length() > 0 && !interview.getFlaggedNames().contains(name))
				interview.addFlaggedName(name);
		}
	}

	public final CatiSysVariables getCatiHeader() {
		return catiHeader;
	}

	public final String getSurveyName() {
		return surveyName;
	}

	public final String getId() {
		return id;
	}

	public final String getRespId() {
		return respId;
	}

	public final String getStartDate() {
		return startDate;
	}

	public final String getCurrent() {
		return current;
	}

	public final String getCurrentPath() {
		return currentPath;
	}

	public final boolean isCompleted() {
		return completed;
	}

	public final void removeVariable(String name) {
		// Builds a probe entry with the given name and value "0" and removes the first element
		// equal to it. Which element matches depends on DataEntity.equals.
		DataEntity temp = new DataEntity(name, "0");
		variables.remove(temp);
	}

	/**
	 * Returns the internal list itself, so changes by the caller alter this state.
	 */
	public final List<DataEntity> getVariables() {
		return variables;
	}

	public final Iterator<DataEntity> getRoutingIterator() {
		return routing.iterator();
	}

	public final Iterator<DataEntity> getLabelsIterator() {
		return labels.iterator();
	}

	public final List<String> getLrs() {
		return lrs;
	}

	public final List<NextScreenJump> getNextScreens() {
		return nextScreens;
	}

	public final List<String> getCQuota() {
		return cQuota;
	}

	public final String getPbar2() {
		return pbar2;
	}

	public final Map<String, Integer> getNumSubmits() {
		return numSubmits;
	}

	public final List<String> getShownQs() {
		return shownQs;
	}

	/**
	 * Linear search returning the first entry whose name matches exactly, or null if none does.
	 */
	public final DataEntity getVariable(String name) {
		Iterator<DataEntity> i = variables.iterator();

		while (i.hasNext()) {
			DataEntity de = i.next();
			if (de.getName().equals(name)) {
				return de;
			}
		}
		return null;
	}

	public final String getDefines() {
		return defines;
	}

	public final String getWhitelist() {
		return whitelist;
	}

	public final String getEndDate() {
		return endDate;
	}

	public final String getSaveDate() {
		return saveDate;
	}

	public final void setSaveDate(String saveDate) {
		this.saveDate = saveDate;
	}

	private String surveyName;
	private String id;
	private String respId;
	private String startDate;
	private String endDate;
	private String saveDate;
	private String breakCount;
	private String current;
	private String currentPath;
	/**
	 * The zero char marks a separator that was not read from a saved buffer.
	 */
	private char decimalSeparator;
	private char groupingSeparator;
	private String defines;
	private LinkedList<DataEntity> variables;
	private LinkedList<DataEntity> routing;
	private LinkedList<DataEntity> labels;
	private List<String> lrs;
	private List<NextScreenJump> nextScreens;
	private List<String> cQuota;
	/**
	 * Created here so the capturing constructor can fill it. When the key is present, the reading
	 * constructor replaces it with Gson's result.
	 */
	private Map<String, Integer> numSubmits = new HashMap<>();
	private List<String> shownQs = new LinkedList<>();
	private String whitelist;
	private boolean completed;
	private String pbar1;
	private String pbar2;
	private CatiSysVariables catiHeader;

}
