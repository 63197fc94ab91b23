package quabedex.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.DATATYPE;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JLabelAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JMultiGridLabelAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.TokenStream;
import quabedex.base.tokenizer.Token;

/**
 * Grid of multi-answer cells: one QArray per top label and per item (direction), named
 * "<question>.<label number>.<item index>" with the item index counted from 1.
 */
public final class QuestionMultiGrid extends GridQuestion {

	/**
	 * Keyed by the full cell name; processCell, isCellEnabled, rankCell and fillAnswers all
	 * rebuild that name to look a cell up.
	 */
	private HashMap<String, QArray> cells = new HashMap<String, QArray>();

	/**
	 * constructor for grid questions
	 * 
	 * @param qd question definition
	 */

	QuestionMultiGrid(QuestionDefinition qd) {
		super(qd);
		Logger cfg = context.getLogger();
		String qname = getName();
		table = cfg.parseMultiGrid(this, qd.getDataSource(),
				context);

		// do nothing else if no labels were given
		if (labels == null) {
			return;
		}

		// for every element and every label, build a cell variable

		int count = 0;
		
		for (ElementGroup element : items2) {
			count++;

			// we build a reference array for the given element
			String eleName = String.format("%s.%d", qname, count);
			// Collects this item's cells keyed by top label number and is registered once all
			// labels are added.
			ReferenceArray elementArray = new ReferenceArray(eleName, context, true);

			// create a multiQArray for the direction
			int size = element.getLabels().size();
			// the format size is limited, the array keeps its full size
			int formatSize = size;
			
			// The export format is capped at qd.getIndex() entries while the QArray keeps all
			// labels, so answers are stored in full but exported only up to the cap.
			if (size > qd.getIndex()) {
				formatSize = qd.getIndex();
				cfg.warning(String.format("%s (%s)", Ressources.multiExportLimitText, qname));
			}			
			
			
			VariableDefinition elemDef = new VariableDefinition(formatSize,
					element.getWidth(), "0", DATATYPE.m);

			// for each top label...
			for (ValueLabel label : labels.getLabels()) {

				// we create a QArr for each direction item.
				String varname = String.format("%s.%d.%d", qname,
						label.getNumber(), count);

				// The cell array gets the full item label count as its size, not the capped format
				// size.
				QArray qArray = new QArray(varname, size, context, true);
				qArray.setFormat(elemDef);
				qArray.setListener(this);

				context.addVariable(qArray, true);
				cells.put(varname, qArray);
				elementArray.addElement(label.getNumber(), qArray);
			}
			context.addVariable(elementArray);
		}

		// when the question is "no missing",
		// we add an assertion for each top label

		if (qd.isNoMissing()) {
			// The item index here is i + 1 so the names match the cells built above.
			for (int i = 0; i < items2.size(); i++) {
				for (ValueLabel label : labels.getLabels()) {

					// we create a name for the cell
					String targetName = String.format("%s.%d.%d", qname,
							label.getNumber(), i + 1);

					// The assertion applies only while this top label is shown (its shown key
					// equals 1).
					String token = shownKeyFor(label.getNumber()) + " eq 1";
					Token[] testToken = new TokenStream(token, null)
							.nextTokens();

					String test = "num(" + targetName + ") gt 0";
					String msg = context.getItemMissingText();

					// here we check if we have an item
					int mpos = msg.indexOf("@item");

					// if we have one, patch it in
					if (mpos >= 0) {
						// Replaces the five characters of "@item" with the label text; only the
						// first occurrence is replaced.
						msg = msg.substring(0, mpos) + label.getLabelText()
								+ msg.substring(mpos + 5);
					}

					// add an assertion
					BaseFilteredStatement assrt = new BaseFilteredStatement(
							targetName + "_assrt_nomiss", testToken, test, msg,
							context, 1, qname, 1);

					// Added at the front so these checks come before assertions already in the
					// list.
					items.addFirst(assrt);

					// The open text assertion is added once per open label, on the first item
					// only, and only for skipped questions.
					if (qd.isSkipped() && i == 0 && label.isOpen()) {
						String openRef = String.format("%s.%d.open", qname,
								label.getNumber());
						test = String.format("(num(%s) gt 0)", openRef);

						// add an assertion
						assrt = new BaseFilteredStatement(openRef
								+ "_assrt_nomiss", testToken, test, msg,
								context, 1, qname, 1);

						items.addFirst(assrt);
					}
				}
			}
		}
	}

	/**
	 * Adds one assertion per item, each requiring that the open text and the matching cell are
	 * both filled or both empty.
	 */
	@Override
	/**
	 * adds an assertion to the question
	 * @param msg message to display
	 * @param target name of variable for which we add the assertion
	 * @param dbNum datablock number associated with the assertion
	 */
	public final void addAssert(String msg, String target, int dbNum) {

		// we need one assertion for each direction.
		for (int direction = 1; direction <= items2.size(); direction++) {

			// first, we build the name of the cell variable
			String cellName = String.format("%s.%d.%d", getName(), dbNum,
					direction);

			
			// next, the test.
			// the open text and the cell must be either both filled or both empty
			String test = String.format("(strlen(%s) gt 0 xor num(%s) eq 0) \"%s\"", 
					target, cellName, msg);
			
			
			// create an assertion
			String assertName = target + "." + direction + "_qopnassrt";
			BaseStatement qopnAssr = new BaseStatement(assertName, test,
					context, 1, getName(), 2);
			items.add(qopnAssr);
		}
	}

	/**
	 * applies the question.
	 */
	@Override
	public final void apply() {
		super.apply();
		// we need to initialize all included variables
		resetCells();
	}

	@Override
	public final void resetCells() {

		for (QArray qArray : cells.values()) {
			qArray.reset();
		}

	}

	/**
	 * Writes the question definition
	 * 
	 * @param qw
	 *            writer
	 * @param nameCat
	 *            named parameters
	 * @param nameQuestion
	 *            question
	 * @param dibstab
	 *            indentation
	 * @param applyFilters
	 *            are filter commands allowed?
	 */
	@Override
	public final void write(LineBuffer qw, NameTree nameCat, String nameQuestion,
			String dibstab, boolean applyFilters) {
		// Help texts are joined with " || "; when only the interviewer text is present, the result
		// starts with that separator.
		String text = "";

		// build the question text
		if (getPostHelpText() != null) {
			text = text.concat(getPostHelpText().toString());
		}
		if (getPreInterviewerHelpText() != null) {
			text = text.concat(" || " + getPreInterviewerHelpText().toString());
		}

		int count = 0;

		for (ElementGroup element : items2) {
			count++;

			int grp = 0;
			int bgKey = 1;
			int colCount = 1;
			int factor = 1;

			ValueLabel firstLabel = labels.getLabels().getFirst();
			// Only items whose first-label cell has named parameters get a macro and calls; tokens
			// 1 to 3 give start key, column count and factor, and a non-numeric token becomes 0.
			NamedValue cParms = (NamedValue) nameCat.get(String.format(
					"%s.%d.%d", getName(), firstLabel.getNumber(), count));

			if (cParms != null) {

				Token[] te = (Token[]) cParms.getValue();

				bgKey = ComputeParser.parseIntOrZero(te[1].getText());
				colCount = ComputeParser.parseIntOrZero(te[2].getText());
				factor = ComputeParser.parseIntOrZero(te[3].getText());

				qw.addLine(String.format("%s#macro #%s.%d(&name &title &col)",
						dibstab, getName(), count));
				// The first width is colCount * factor; for example 2 columns with factor 3 give
				// "MultiQ &name = &col 6 2".
				qw.addLine(String.format("%s  MultiQ &name = &col %d %d;",
						dibstab, colCount * factor, colCount));
				qw.addLine(String.format("%s  text = \"%s\";", dibstab,
						ComputeParser.sanitizeText(text)));
				qw.addLine(String.format("%s  title = \"&title\";",
						dibstab));
				qw.addLine(String.format("%s  labels =", dibstab));
				element.collectKeys(qw, dibstab + "  ");

				qw.addLine(String.format("%s  ;", dibstab));
				qw.addLine("");

				qw.addLine("#ifdef toSPSS");
				for (ValueLabel label2 : element.getLabels()) {
					int lKey = label2.getNumber();
					qw.addLine(String
							.format("%s  if(%d in &name) then &name.spss.%d = 1 else &name.spss.%d = 0;",
									dibstab, lKey, lKey, lKey));
					qw.addLine(String.format("%s  title &name.spss.%d = \"%s\";",
							dibstab, lKey,
							ComputeParser.sanitizeText(label2.getLabel2().toString())));
				}
				qw.addLine("#end");
				qw.addLine(String.format("%s#endmacro", dibstab));
				qw.addLine("");

				for (ValueLabel label2 : labels.getLabels()) {
					String name = String.format("%s.%d.%d", getName(),
							label2.getNumber(), count);
					boolean flt = false;

					// get start label no.
					Object startLabels = "*";

					if (applyFilters) {
						FilterCondition fAct = label2.filter;

						if (fAct != null) {
							flt = true;
							String fText = "";
							if (fAct.getFilterText() != null) {
								fText = " text \"" + fAct.getFilterText()
										+ "\"";
							}
							qw.addLine(String.format("%ssetfilter %s%s = %s;",
									dibstab, name, fText,
									fAct.getAdjustedExpression()));
						}
					}

					// Only the first top label gets the numeric start column, which is bgKey since
					// grp is 0 there; every later label gets "*".
					if (grp > 0) {
						startLabels = "*";
					} else {
						startLabels = bgKey + grp * (factor * colCount);
					}

					qw.addLine(String.format("%s#%s.%d(\"%s\" \"%s\" %s)",
							flt ? dibstab + "  " : dibstab,
							getName(), count, translate(name),
							ComputeParser.sanitizeText(label2.getLabel2().toString()),
							startLabels));

					if (flt) {
						qw.addLine(String.format("%sendfilter %s;",
								dibstab, name));
					}
					grp++;
				}
			}

			qw.addLine("");

			// write the open labels as text variables
			// this should happen only once, so we use
			// the first element...
			if (count == 1 && openLabels != null) {
				for (QuestionVariable var : openLabels) {
					QuestionVariable.writeVariableDecl(qw, dibstab, translate(var.name));
				}
				qw.addLine("");
			}
		}
	}

	@Override
	public final void processCell(int direction, int dbNum, Value value) {
		String qname = getName() + "." + dbNum + "." + direction;
		QArray var = cells.get(qname);

		// A cell name that matches no cell is ignored silently.
		if (var != null) {
			var.fillFirstEmpty(value);
		}
	}

	@Override
	public final boolean isCellEnabled(int direction, int dbNum, Value value) {
		// we determine the variable name of the
		// QArr pointed to by category and direction
		String qname = getName() + "." + dbNum + "." + direction;

		QArray var = cells.get(qname);
		// Unlike processCell, this call needs an existing cell, since a missing name causes a
		// NullPointerException.
		return var.contains(value);
	}

	public final Map<String, QArray> buildHeaderLabels() {
		// This returns the live cell map rather than a copy, so callers see and can change the
		// question's cells.
		return cells;
	}

	@Override
	public final int rankCell(int direction, int dbNum) {
		// we determine the variable name of the cell
		String name = getName() + "." + dbNum + "." + direction;
		QArray qarr = cells.get(name);
		return qarr.countAnswered();
	}

	@Override
	public final JQuestion toReport() {
		JQuestion q = super.toReport();
		q.setType("multigrid");
		return q;
	}

	@Override
	public final void fillAnswers(List<JAnswer> collector) {
		JMultiAnswer anSet = new JMultiAnswer();
		anSet.setName(getName());

		List<ValueLabel> headLabels = getLabels().getLabels();

		int dCount = 1;
		for (ElementGroup eg : items2) {

			for (ValueLabel headLabel : headLabels) {
				int hNum = headLabel.getNumber();
				
				JMultiGridLabelAnswer la = new JMultiGridLabelAnswer();
				la.setLabel(hNum);
				
				if(headLabel.isOpen()){
					String varname = this.openKey(hNum);
					Variable variable = context.getVariable(varname);
					if(variable != null) {
						la.setOpenText(variable.getValue());
					}
				}
				
				String cellName = getName() + "." + hNum + "." + dCount;
				QArray cellArray = cells.get(cellName);
				// Reads only the first countAnswered() slots, which relies on fillFirstEmpty
				// filling slots in order from 1.
				int sz = cellArray.countAnswered();
				for (int i = 0; i < sz; i++) {
					Value vl = cellArray.getValue(i + 1);
					if(!vl.isMissing()) {
						int val = (int)vl.value;
						ValueLabel vLabel = eg.findLabel(vl);
						// Values with no label in this item are skipped; the direction is set only
						// when at least one answer is added.
						if(vLabel != null) {
							JLabelAnswer jla = new JLabelAnswer();
							jla.setLabel(val);
							la.setDirection(dCount);
							la.getAnswers().add(jla);
						}
					}
				}
				anSet.getAnswers().add(la);
			}
			
			dCount++;
		}
		collector.add(anSet);
	}
}
