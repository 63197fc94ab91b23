/*
 * Builds a survey question whose answers form a grid: the question's own labels give the rows, and
 * the label groups in items2 give the columns. The constructor turns the definition's anchor,
 * header and footer lines into text elements, parses the restriction filters into shownKeys, and
 * registers a shown_ variable for each label. Before validation and saving, applyGridFilters pairs
 * each group with the filter at the same position, and save then marks each displayed label's
 * shown_ variable with 1.0. buildTable collects positioned items into a list, then sizes, fills
 * and optionally transposes a Grid from them, asking the abstract rankCell and isCellEnabled hooks
 * for each cell's state.
 */
package quabedex.base;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenStream;

public abstract class GridQuestion extends Question implements QuestionRenderer
{
    /**
     * When set, buildTable transposes the finished grid; it comes from the definition's transpose
     * flag.
     */
    private boolean tabular;

    /**
     * Label groups that form the grid's columns, in display order; the group at position i is
     * paired with the filter at position i of shownKeys.
     */
    public LinkedList<ElementGroup> items2;
    /**
     * One text element per header line, named <name>_h_1, <name>_h_2 and so on, or null when the
     * definition has none; buildTable reads one line for each group.
     */
    private LinkedList<Expression> headerLabels;
    /**
     * Footer lines as text elements named <name>_f_n, or null when absent; buildTable emits them
     * once, in the row after the first column header row.
     */
    private LinkedList<Expression> rowLabels;
    /**
     * The shown_ variables created in the constructor, one for each question label.
     */
    private LinkedList<Variable> inputs;
    /**
     * Text element for the anchor cell in the top-left corner, or null when the definition has no
     * anchor text.
     */
    private Expression anchor;
    /**
     * When set, the anchor text is also passed to each repeated column header row after the first.
     */
    private boolean anchorInRows;
    /**
     * Restriction filters parsed from the definition, matched to groups by position; groups beyond
     * the end of this list get a null filter.
     */
    private LinkedList<FilterCondition> shownKeys;
    /**
     * Number of label rows after which the column header row repeats: with 3, headers come before
     * rows 1, 4, 7 and so on; with 0 the header appears only once.
     */
    private int columnCount;
    /**
     * When set, each row label is split at its first '|' and the right part is shown in a trailing
     * column.
     */
    private boolean splitLabels;

    /**
     * Hooks for subclasses; buildTable calls rankCell and isCellEnabled with x as the 1-based
     * group position and y as the row label's number.
     */
    public abstract void processCell(int x, int y, Value value);
    public abstract boolean isCellEnabled(int x, int y, Value value);
    public abstract int rankCell(int x, int y);
    public abstract void resetCells();

    /**
     * Resets each shown_ variable through Variable.reset, without calling the superclass.
     */
    @Override
    public void apply()
    {
        for(Variable item: inputs)
            item.reset();
    }

    public void getTextFieldMap() {
	}

	/**
	 * Records which row labels were displayed: after the superclass saves, every shown_ variable
	 * is cleared, the group filters are refreshed, and each label still returned by getElements
	 * gets 1.0. Groups in that element list are expanded into their labels.
	 */
	@Override
    public final void save()
    {
        super.save();

        // reset all shown_ variables
        for(ValueVariable item: (LinkedList<ValueVariable>) (LinkedList) inputs)
            item.setValue(new Value());

        applyGridFilters();

        // now store the data
        LinkedList<SurveyElement> elements=labels.getElements(this.context.isIgnoreFilter(), this.index);

        // collect the labels, expanding groups (type 2: label, type 1: group)
        LinkedList<ValueLabel> labels=new LinkedList<ValueLabel>();

        for (SurveyElement e: elements)
            if (e.getType()==2)
            {
                labels.add((ValueLabel)e);
            }
            else if (e.getType()==1)
            {
                ElementGroup g=(ElementGroup)e;
                labels.addAll(g.getLabels());
            };

        for (ValueLabel e: labels)
        {
            String key=shownKeyFor(e.getNumber());
            // The key matches the one the constructor registered for this label number.
            QuestionVariable v=this.context.getVariable(key);

            v.setValue(new Value(1.0));
        }
    }

    /**
     * Applies the source and the filters to the grid label groups, as Question.isValid does for
     * its labels before they are shown.
     */
    private void applyGridFilters()
    {
        Iterator<FilterCondition> iter=shownKeys.iterator();

        // Groups and filters are paired by position: with three groups and two filters, the third
        // group gets applyFilter(null).
        for(ElementGroup p: items2)
        {
            p.applySource();
            FilterCondition f=null;
            if (iter.hasNext())
            {
                f=iter.next();
                // Each filter is initialised with the context on every call, before its group
                // receives it.
                f.init(context);
            };
            p.applyFilter(f);
        };
    }

    /**
     * Key of the shown_ variable for a label number; for a question named q and label 4 it is
     * shown_q_4.
     */
    protected final String shownKeyFor(int e)
    {
        return "shown_"+this.getName()+"_"+e;
    }

    public final boolean getSplitLabels()
    {
        return this.splitLabels;
    }

    GridQuestion(QuestionDefinition definition)
    {
        super(definition, false);

        this.items2 = definition.getGridLabels();
        this.splitLabels = definition.isBipolar();
        this.tabular = definition.isTranspose();
        this.columnCount = definition.getLabelRepeat();
        this.anchorInRows = definition.isRepeatGridAnchor();

        // initialize anchor
        this.anchor = null;
        String a;

        if ( (a = definition.getAnchorText()) != null)
        {
            // The anchor is registered as a text element named grid_<name>_anchor.
            this.anchor = this.context.addTextElement("grid_" + this.getName ()
                 + "_anchor", a);
        }

        this.shownKeys = new LinkedList<FilterCondition>();
        Token[] shownFilters;

        if ( (shownFilters = definition.getGridLabelRestrict()) != null)
        {
            for (int i = 0; i < shownFilters.length; i++)
            {
                String item = shownFilters[i].getText();
                // Each restriction token's text is tokenized again and its tokens become one
                // FilterCondition, keeping the definition's order.
                TokenStream t = new TokenStream(item, null);
                FilterCondition c = new FilterCondition(t.nextTokens());
                this.shownKeys.add(c);
            }
        }
        this.rowLabels = null;

        LineBuffer footers;

        if ( (footers = definition.getGridLabelFooter()) != null)
        {
            // Footer elements are numbered from 1: a question q with two footer lines gets q_f_1
            // and q_f_2.
            int n = 1;
            this.rowLabels = new LinkedList<Expression> ();

            // Rewinding makes the read start at the first line whatever the buffer's current
            // position.
            footers.rewind();

            while (footers.hasNext())
            {
                Expression e = this.context.addTextElement(this.getName()
                        + "_f_" + n, footers.nextLine());

                this.rowLabels.add(e);
                n++;
            }
        };
        this.headerLabels = null;
        LineBuffer headers;

        if ( (headers = definition.getGridLabelHeader()) != null)
        {
            // Header elements are numbered from 1 the same way, as q_h_1, q_h_2.
            int n = 1;
            this.headerLabels = new LinkedList<Expression> ();

            headers.rewind();

            while (headers.hasNext())
            {
                Expression e = this.context.addTextElement(this.getName()
                        + "_h_" + n, headers.nextLine());
                this.headerLabels.add(e);
                n++;
            }
        };

        // now initialize the shown_ variables
        this.inputs = new LinkedList<Variable> ();

        // Without labels no shown_ variables are created, and inputs stays empty.
        if (labels!=null)
        {
            LinkedList<ValueLabel> l=labels.getLabels();

            for (ValueLabel v: l)
            {
                String head = this.shownKeyFor(v.getNumber());
                QuestionVariable vv = new ValueVariable(head, this.context);
                // Each variable starts with an empty Value and no format.
                vv.setValue(new Value());
                vv.setFormat((VariableDefinition) null);
                this.context.addVariable(vv);
                this.inputs.add(vv);
            }
        };

        this.createOpenLabels();
    };

    /**
     * Fails when there are no groups, or when no label in any group is visible; a label counts as
     * visible when it has no filter or its filter evaluates true. Only then is the superclass
     * check consulted.
     */
    @Override
    public final boolean isValid()
    {
        if (this.items2==null || this.items2.size()==0)
            return false;

        // Sources and filters are applied before the visibility check that follows.
        applyGridFilters();

        // the question is a dummy if every label
        // is hidden by its filter
        boolean dummy=true;

        for (ElementGroup g: items2)
        {
            for (ValueLabel i: g.getLabels())
                if (i.filter==null || i.filter.evaluate())
                    dummy=false;
        }

        if (dummy)
            return false;
        return super.isValid();
    }

    public final boolean getTabular()
    {
        return this.tabular;
    }

    public final List<Expression> getHeaderLabels()
    {
        return this.headerLabels;
    }

    public final List<Expression> getRowLabels()
    {
        return this.rowLabels;
    }

    /**
     * Copies the current text of each header element into a new buffer, one line per element;
     * returns null when there are no header labels.
     */
    private LineBuffer buildHeaderLabels()
    {
        LineBuffer result = null;

        if (this.headerLabels != null)
        {
            result = new LineBuffer();

            for (Expression labelItem: headerLabels)
            {
                result.addLine(labelItem.toString());
            }
        }

        return result;
    }

    /**
     * Same as buildHeaderLabels, for the footer elements.
     */
    private LineBuffer buildRowLabels()
    {
        LineBuffer result = null;
        if (this.rowLabels != null)
        {
            result = new LineBuffer();

            for (Expression labelItem : this.rowLabels)
                result.addLine(labelItem.toString());
        }
        return result;
    }

    /**
     * After the superclass handles showing, each group's order is randomized, on every show.
     */
    @Override
    public final void onShow()
    {
        super.onShow();

        for (ElementGroup g: items2)
            g.randomize();
    }

    /**
     * After the superclass initialises, each group's filter is initialised with the context.
     */
    @Override
    public final void initialize()
    {
        super.initialize();

        for (ElementGroup g: items2)
            g.initFilter(context);
    }

    public final int getColumnCount()
    {
        return this.columnCount;
    }

    public final LinkedList<FilterCondition> getShownKeys()
    {
        return this.shownKeys;
    }

    /**
     * Each group's labels are added after the superclass's answers.
     */
    @Override
    public final void collectAnswers(LinkedList<LabelledText> result)
    {
        super.collectAnswers(result);

        for (ElementGroup g : this.items2)
            g.collectLabels(result);
    }

    public final Expression getAnchor()
    {
        return this.anchor;
    }

    /**
     * Adds the column header row for the label groups.
     */
    private void addHeaderRows (List<SwapPair> r, int row, String base)
    {
        // Columns start at 1 because column 0 holds the row labels; base, when given, goes into
        // column 0 of this row.
        int column = 1;

	r.add(new ExtendedSwapPair(2, row, 1));

        if (base != null)
            r.add(new LevelItem(0, row, base,1));

        Iterator<ElementGroup> it = this.items2.iterator();

        while (it.hasNext())
	{
	    ElementGroup p = it.next();
	    LinkedList<SurveyElement> s1 = p.getElements(
                    this.context.isIgnoreFilter(), 0);

	    Iterator<SurveyElement> it1 = s1.iterator();

	    while (it1.hasNext())
            {
                SurveyElement ee = it1.next();
                boolean isLabel = ee.getType() == 2;
                // FlagCell records whether the element is a label (type 2) or some other element,
                // such as a spacer.
                r.add(new FlagCell(column, row, ee.label.toString(), isLabel));

		r.add(new ExtendedSwapPair(1, column, 2));

                column++;
            }

            // Between groups, a separator takes one column, so two groups of 3 labels occupy
            // columns 1-3 and 5-7, with the separator at 4.
            if (it.hasNext())
	    {
		r.add(new SeparatorRow(column, row));
                r.add(new ExtendedSwapPair(1, column, 3));
                column++;
            }
	}
    }

    /**
     * Rows from the top: the optional anchor, an optional header row with one cell per group, then
     * one row per question label, with the column header row repeated every columnCount labels and
     * the footer row emitted once after the first header row. Items are collected in r and placed
     * into the grid only after its size is known.
     */
    public final Grid buildTable(boolean dynamicData)
    {
        String openLabelText;

        Grid result = new Grid(this.getName());
        List<SwapPair> r = new LinkedList<SwapPair> ();

        String currentHeader;
        int currentRow = 0;
        // True until the first column header row has been written; drives the one-time column 0
        // placeholders and the footer row.
        boolean schoolY = true;

        currentHeader = "";

        if (this.anchor != null)
            currentHeader = this.anchor.toString();

        LineBuffer l1 = null;
        if (this.headerLabels != null)
        {
            l1 = this.buildHeaderLabels();
        }

        LineBuffer l2 = null;
        if (this.rowLabels != null)
        {
            l2 = this.buildRowLabels();
        }

        if (this.anchor != null)
        {
            // The anchor spans one row plus one for each of the header and footer rows present,
            // giving 3 when both exist.
            int anchorSpan = 1;

            if (l1 != null)
                anchorSpan++;

            if (l2 != null)
                anchorSpan++;

            r.add(new LevelItem(0,0,currentHeader, anchorSpan));
        }

        if (l1 != null)
        {
            r.add(new ExtendedSwapPair(2, currentRow, 1));

            // generate new header item
            int pos = 1;
            l1.rewind();
            Iterator<ElementGroup> it = this.items2.iterator();

            while (it.hasNext())
            {
                // Each group's header cell covers as many columns as the group has elements, with
                // placeholders in the rest: a group of 4 at pos 1 gives a header at 1,
                // placeholders at 2-4 and a separator at 5.
                int size = it.next().getElements(context.isIgnoreFilter(), 0).size();
                // Header lines are used one per group, in group order.
                String tx = l1.nextLine();
                r.add(new ReversibleCountItem(pos, currentRow, tx, size));
                for (int k=pos+1; k < pos + size; k++)
                    r.add(new SimpleSwapPair(k, currentRow));
                pos += size;
                if (it.hasNext())
                {
                    r.add(new SeparatorRow(pos, currentRow));
                    pos++;
                }
            }

            currentRow++;
        }

        LinkedList<SurveyElement> elements=labels.getElements(this.context.isIgnoreFilter(),
                this.getIndex());

        // create the table rows
        int currentColumn = 0;
        int repeats = 0;
        boolean new1 = true;
        boolean firstSplit = true;

        for (SurveyElement element: elements)
        {
            // A column header row precedes the first label row and then every columnCount rows, as
            // counted by repeats.
            if (repeats == 0)
            {
                String z = null;
                if (this.anchorInRows)
                    z = currentHeader;
                // The first header row never gets the anchor text, since the anchor is already
                // placed at the top.
                if (schoolY)
                {
                    z = null;
                    // With both a header and an anchor present, a placeholder fills column 0 of
                    // this row.
                    if (l1 != null && this.anchor != null)
                        r.add(new SimpleSwapPair(0, currentRow));
                }

                addHeaderRows (r, currentRow, z);

                currentRow++;

		if (schoolY)
                {
                    schoolY = false;

                    // The footer row is laid out like the header row, using ReversibleItem, and
                    // only after the first column header row.
                    if (l2 != null)
                    {
                        r.add(new ExtendedSwapPair(2, currentRow, 1));

                        if (this.anchor != null)
                            r.add(new SimpleSwapPair(0, currentRow));

                        int pos = 1;
                        l2.rewind();
                        Iterator<ElementGroup> it = this.items2.iterator();

                        while (it.hasNext())
                        {
                            int size = it.next().getElements(context.isIgnoreFilter(), 0).size();
                            String tx = l2.nextLine();
                            r.add(new ReversibleItem(pos, currentRow, tx, size));
                            for (int k = pos+1; k < pos+size; k++)
                                r.add(new SimpleSwapPair(k, currentRow));
                            pos += size;

                            if (it.hasNext())
                            {
                                r.add(new SeparatorRow(pos, currentRow));
                                pos++;
                            }
                        }

                        currentRow++;
                    }
                }
            }

            repeats++;

            if (repeats == this.columnCount)
                repeats = 0;

            // Each label row restarts at column 0, which holds the label text.
            currentColumn = 0;

            openLabelText = null;

            String labelText=element.getLabelText();
            String secondLabel="";

            boolean spacer=false;
            Integer label=null;

            // Emitted only once, before the first label row.
            if (new1)
            {
                new1=false;
                r.add(new ExtendedSwapPair(1,0,1));
            };

            ValueLabel vv=null;

            // type 2: label, type 3: spacer
            if (element.getType()==2)
            {
                vv = (ValueLabel)element;

                label=vv.getNumber();

                if (vv.isOpen())
                {
                    // Open labels pass the key of their text field into the row label cell.
                    openLabelText = this.openKey(vv.getNumber());
                }
            }
            else if (element.getType()==3)
                spacer=true;

            if (splitLabels)
            {
                int i;
                // 124 is the character code of '|': with splitLabels, 'cold|hot' becomes 'cold' in
                // column 0 and 'hot' in the trailing column.
                if ((i=labelText.indexOf(124))>=0)
                {
                    secondLabel=labelText.substring(i+1);
                    labelText=labelText.substring(0,i);
                }
            };

            r.add(new ExtendedSwapPair(2,currentRow,2));
            r.add(new NumberedCell(currentColumn, currentRow, labelText,
                    openLabelText, label, false));

            currentColumn++;

            int currentGroup=0;

            Iterator<ElementGroup> groupIter = this.items2.iterator();

            while (groupIter.hasNext())
            {
                ElementGroup p = groupIter.next();
                currentGroup++;
		result.newRow();

		// get the labels of this group
		List<SurveyElement> s1 = p.getElements(context.isIgnoreFilter(), 0);

		// width ends up as the number of digits of the group's highest label number: labels up to
		// 12 give 2, and a group without labels gives 1.
		int width=0;

		for (SurveyElement e : s1)
		{
		    if (e.getType()==2)
		    {
			ValueLabel ee=(ValueLabel)e;
			int k=ee.getNumber();
			if (k>width)
			    width=k;
		    }
		};

		width=String.valueOf(width).length();

                Iterator<SurveyElement> it1 = s1.iterator();
		while (it1.hasNext())
                {
		    SurveyElement element1 = it1.next();

		    // A spacer row gets a blank item in every column the group occupies, keeping the
		    // columns aligned.
		    if (spacer)
                    {
			r.add(new SwapPair(currentColumn, currentRow));
			currentColumn++;
                    }
                    else if (element1.getType()==2)
                    {
                        // insert element1
			ValueLabel vvv=(ValueLabel)element1;

			// Each answer cell holds its row label number in group, its own number in index and
			// the 1-based group in sub, and is both laid out and added to the grid.
			CellKey c=new CellKey(currentColumn, currentRow);

			c.width = width;
			c.group = label;
			c.index = vvv.getNumber();
			c.sub = currentGroup;
			c.hidden = vvv.single;

			// Selected only when dynamicData is set and rankCell gives no positive rank for this
			// group and row; locked takes isCellEnabled's result for this cell's value.
			c.selected = dynamicData && !(this.rankCell(currentGroup,
                                vv.getNumber()) > 0);
			c.locked = isCellEnabled(currentGroup,vv.getNumber(),
				new Value(vvv.getNumber()));

			r.add(c);
			result.addCell(c);
                        currentColumn++;
                    }
		    else if (element1.getType()==3)
                    {
			r.add(new SwapPair(currentColumn, currentRow));
                        currentColumn++;
                    }
		}

                // A separator column follows every group but the last, matching addHeaderRows.
                if (groupIter.hasNext())
                {
                    r.add(new SeparatorRow(currentColumn, currentRow));
                    currentColumn++;
                }
            }

            if (this.splitLabels)
            {
                // Emitted only once, at the column where the first right-hand label goes.
                if (firstSplit)
                {
                    firstSplit = false;

                    r.add(new ExtendedSwapPair(1, currentColumn, 1));
		}

		// Spacer rows get no right-hand label cell.
		if (!spacer)
                    r.add(new NumberedCell(currentColumn,currentRow,secondLabel,null,label,true));
            }

            currentRow++;
        }

        // The grid size is the largest target and the largest donor among all items, skipping
        // items of kind 10.
        int maxX = 0;
        int maxY = 0;

        for (SwapPair c : r)
        {
            if (c.kind == 10)
                continue;
            if (c.target > maxX)
                maxX = c.target;
            if (c.donor > maxY)
                maxY = c.donor;
        }

        result.setSize(maxX, maxY);

        for (SwapPair c : r)
            result.setCell(c);

        // Gaps left by the layout are filled before the optional transpose.
        result.fillEmpty();
        if (this.tabular)
            result.transpose();
        return result;

    }

    @Override
    public JQuestion toReport()
    {
	JQuestion j=super.toReport();

	// Each group's value labels are added to the report in group order, after the superclass fills
	// it.
	for (ElementGroup g: items2)
	{
	    j.getLabelGroups().add(g.getValueLabels());
	};

	return j;
    }

    public final boolean isAnchorInRows()
    {
        return this.anchorInRows;
    }

}
