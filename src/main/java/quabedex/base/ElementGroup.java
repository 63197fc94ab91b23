/*
 * Builds and manages a tree of survey elements from parsed tokens. The parsing constructor walks
 * the token array and creates child groups, text elements, split columns and value labels, and it
 * applies each option keyword to the element created most recently. The copy constructor clones a
 * tree and checks each value label again against the export whitelist. Each group keeps two lists:
 * children holds the defined order, and visibleChildren holds the output order, which setOrder,
 * randomize, applySource and insertGroup replace or extend. Recursive walks over children handle
 * filtering, label lookup, width and flat collection, and a group without a parent holds the
 * serial counter and computes the width.
 */
package quabedex.base;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.json.export.ElementList;
import quabedex.base.json.export.ElementListQuestion;
import quabedex.base.json.reporting.JValueLabel;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * collection of survey elements and other groups
 * 
 */
public final class ElementGroup extends SurveyElement implements TextBlockSource
{
    /**
     * Used only when this group has no parent: nextSerial returns the current value and then
     * increments it, so serials start at 0.
     */
    private int serialCounter;
	/**
	 * All children in definition order; the parsing constructor numbers them from 1 in this order.
	 */
	private LinkedList<SurveyElement> children;
	/**
	 * Block whose lines give the sort ids used by applySource; set in initFilter from the named
	 * sort order, or taken over from the source group by the copy constructor.
	 */
	private TextBlockSource source;
	/**
	 * Name of a sort order, stored by setSortOrder and resolved to a block source in initFilter.
	 */
	private String sortOrder;
	/**
	 * Output order. It starts as the same list object as children, so an addition to one shows in
	 * both until setOrder, randomize or applySource assigns a new list; insertGroup tests this
	 * identity.
	 */
	private LinkedList<SurveyElement> visibleChildren;

	/**
	 * parsing constructor, builds the group from tokens
	 * @param name group name
	 * @param tokens content as tokens
	 */
	ElementGroup( String name, Token[] tokens, String qtName, SurveyInterview iv, SurveyElement parent, boolean exportText)
	{
		super( parent, name);

		// Passed on to every ValueLabel created below.
		boolean redirect= iv.isCreateDefaultSortId();
		ElementList whitelist= iv.getElementListWhitelist();
		
		// Element most recently created; every option keyword below applies to it, so an option
		// must follow the element it belongs to.
		SurveyElement se = null;
		// Type codes as used in this class: 1 group, 2 value label, 3 text element, 4 split
		// column.
		type = 1; // group

		Logger err = iv.getLogger();
		label= new LiteralString( null, name);
		initState();
		// Type 2 tokens are keywords or label numbers, type 3 quoted text (the label warning asks
		// for double quotes), type 4 token lists and type 8 the '=' sign (the json warning names
		// it).
		for( int i = 0; i < tokens.length; i++ ) {
			// A bare list directly after an element is taken as that element's label filter, the
			// same as the flt keyword.
			if( tokens[i].getType() == 4  && se != null ) { 
                applyFltLabel( tokens, i, iv, se, qtName);
            }
			else if( tokens[i].getType() == 2 ) {
				String txt= tokens[i].getText().toLowerCase();
				if( txt.equals( "splitcolumn" ) ) {
					se = new SplitColumn();
					children.add( se);
				}
				// group
				else if( txt.equals( "group") ) {
					// Syntax is group, an optional quoted name, then a list; the list is parsed
					// recursively with this group as parent. If no list follows, no group is
					// created and se still points to the previous element.
					String groupName= "";
					i++;
					if( tokens[i].getType() == 3 ) {
						groupName= tokens[i].getText();
						i++;
					}
					if( tokens[i].getType() == 4) {
						Token[] tokens2= ((TokenList)tokens[i]).toArray();
						se= new ElementGroup( groupName, tokens2, qtName, iv, this, exportText);
						children.add( se);
					}
				}
				else if( txt.equals( "text")) {
					// The single token after the keyword is the text.
					i++;
					se= new TextElement2( tokens[i].getText(), iv, this);
					children.add( se);
				}
				// options
				else if( txt.equals("random"))  {
					se.setRandom( true);
				}
				else if( txt.equals("single")) {
					se.setSingle( true);
				}
				else if( txt.equals("always")) {
					se.setAlways( true);
				}
				else if( txt.equals( "open")) {
					se.setOpen();
				}
				else if( txt.equals( "format")  ) {
					String s;
					i++;
					s = tokens[i].getText();
					// An unknown format name only logs a warning and leaves the element's format
					// unchanged.
					NumericFormat fmt = iv.getOpenNumFormat( s);
					if( fmt != null) {
						se.setFormat( fmt);
					}
					else { 
						if(err.isEnabled())
							err.warning("OpenNumFormat " + s + " undefined");
					}
				}
				else if( txt.equals( "flt" )) {
					// The '=' after flt is optional; the filter list follows it.
					i++;
					if( tokens[i].getType() == 8 ) {
						i++;
					}
					applyFltLabel( tokens, i, iv, se, qtName);
                }
				else if( txt.equals( "sortid" )) {
					// The keyword needs '='; without it one token is skipped and no sort id is
					// set. The same holds for sortorder below.
					i++;
					if( tokens[i].getType() == 8 ) {
						i++;
						se.setSortId( tokens[i].getText());
					}
				}
				else if( txt.equals( "json" )) {
					i++;
					if( tokens[i].getType() == 8 ) {
						i++;
						String jsonRepr= tokens[i].getText();
						// The parse only checks validity: the text is stored unchanged even when
						// Gson rejects it, and a warning is logged.
						try {
							@SuppressWarnings("unused")
							Map<?, ?> map= new Gson().fromJson( jsonRepr, Map.class);
						}
						catch( Exception ex) {
							if( err.isEnabled()) {
								err.warning( "Invalid Json content: " + jsonRepr);
							}
						}
						se.setJson( jsonRepr, iv);
					}
					else if( err.isEnabled() ){
						err.warning( "Json attribute missing '='");
					}
				}
				else if( txt.equals( "exportlabel" ) && se instanceof  ValueLabel) {
					i++;
					if( tokens[i].getType() == 8 && (tokens[i+1]).getType() == 3){
						i++;
						((ValueLabel)se).createExportLabel( tokens[i].getText(), iv);
					}
					else if( err.isEnabled() ) {
						err.warning( "ExportText bad syntax");
					}
				}
                else if( txt.equals( "sortorder" )) {
                    i++;
                    if( tokens[i].getType() == 8 ) {
                        i++;
                        se.setSortOrder( tokens[i].getText());
                    }
                }
                else if( txt.equals( "restrict" )) {
                    // The token after restrict must be a token list; its items are handed to
                    // setRestrictions.
                    i++;
                    se.setRestrictions( ((TokenList)tokens[i]).toArray(), iv);
                }
				// label
				else {
					// Any other word is read as a label number followed by its quoted text, for
					// example 3 "Often". A word that is not a number leaves -1, so it is reported
					// and skipped alone.
					int labelValue= -1;
					try {
						labelValue= Integer.parseInt( txt);
					}
					catch( NumberFormatException ex) {}
					if( labelValue < 0 ) {
						if( err.isEnabled()) {
							err.warning( '"' + txt + "\" is not a valid label value");
						}
						continue;
					}
					i++;  // consume label name
					// A label number at the end of the tokens is dropped without a warning.
					if( i >= tokens.length ) {
						continue;
					}
					// Runs only while logging is on; it searches this group and then the whole
					// tree from the root, and it only warns.
					if( err.isEnabled()) {
					    // simple check if label value is already present
						if( findLabel( new Value( labelValue)) != null
						        || getRoot().findLabel( new Value( labelValue)) != null) {
						    err.warning( "duplicate value label: " + labelValue );
						}
					}
					if( tokens[i].getType() == 3 ) {
					    boolean allowed= true;
					    // if qt-Whitelist present, check if value is allowed
					    // for export
					    if( whitelist != null ) {
					        if( exportText) {
					             ElementListQuestion qt= whitelist.getQuestion( qtName);
					             if( qt == null || !qt.isItemAllowed( labelValue)) {
					                 allowed= false;
                                     if( err.isEnabled()) {
                                         err.warning( String.format( "Question %s item %d removed due to whitelist", 
                                                 qtName, labelValue));
                                     }
					             }
					        }
					        else if( !whitelist.isLabelAllowed( qtName, labelValue)) {
					            allowed= false;
					            if( err.isEnabled()) {
					                err.warning( String.format( "Question %s label %d removed due to whitelist", 
					                        qtName, labelValue));
					            }
					        }
					    }
						// value label found, allocate some stuff...
						se = new ValueLabel( labelValue, tokens[i].getText(), this, iv, redirect);
						if( allowed) {
						    children.add( se);
						}
					}
					else {
						if(err.isEnabled()) {
							err.warning( "invalid label definifion: double quotes expected");
						}
					}
				}
			}
			else {
				// Other token types are only reported, with the previous element named for
				// context.
				if( err.isEnabled()) {
					String s = se == null ? "" : " after " + se.toString();
					err.warning( String.format( "[%s] invalid content \"%s\"%s",
							qtName, tokens[i].getText(), s));
				}
			}
		}
		// Numbers children 1..n in definition order, e.g. three children get 1, 2, 3; setOrder and
		// describeOrder refer to these numbers.
		int h = 1;
		for (SurveyElement x : children) {
			SurveyElement el = x;
			el.setIndex(h);
			h++;
		}
		this.visibleChildren= children;
	}

    /**
	 * copy constructor
	 * 
	 * @param groupName       name of the group to include, "" is static text
	 * @param src             collection of source elements
	 * @param questionName    replacement name
	 * @param parent          logical parent
	 * @param iv              current environment
	 * @param exportText copy label text for export (otherwise ignored)
	 */
    ElementGroup( 
            String groupName, 
            ElementGroup src, 
            String questionName, 
            SurveyElement parent, 
            SurveyInterview iv, 
            boolean exportText)
	{
		// The superclass copy sets visible to true and takes over flags, filter, sort id,
		// restrictions and index from the source.
		super( parent, src);
		SurveyElement newEl = null;
		
		Logger err = iv.getLogger();
		ElementList whitelist= iv.getElementListWhitelist();
		initState();
		// Children are recreated by type code with this group as their parent; nested groups get
		// the same groupName and questionName.
		for( SurveyElement oldEl : src.children ) {
            newEl = null;
            boolean labelOK= true;
            // create new ElementGroup
			if( oldEl.getType() == 1 ) {
				newEl = new ElementGroup( groupName, (ElementGroup) oldEl, questionName,
				        this, iv, exportText);
			}
            // create new ValueLabel
			else if( oldEl.getType() == 2 ) {
				ValueLabel vl = (ValueLabel) oldEl;
				newEl = new ValueLabel( vl, this);
				int number= ((ValueLabel) newEl).getNumber();
				// check whitelist for export
				if( whitelist != null ) {
                    if( !whitelist.isLabelAllowed( questionName, number)) {
                        labelOK= false;
                        if( err.isEnabled()) {
                            err.warning( String.format( "Question %s label %d removed due to whitelist", 
                                    questionName, number));
                        }
                    }
				}
			}
            // create new TextElement2
			else if( oldEl.getType() == 3 ) {
				newEl = new TextElement2( (TextElement2) oldEl, this);
			}
            // create new SplitColumn
			else if( oldEl.getType() == 4 ) {
				newEl = new SplitColumn();
			}
			if( labelOK) {
			    children.add( newEl);
			}
		}
		// The custom visible order of the source is not copied; only its block source is, so
		// applySource can rebuild the order.
		this.visibleChildren= children;
		source = src.source;
	}

	public final void setName( String name) { this.name = name; }

	/**
	 * Called first in both constructors; visibleChildren is left for each constructor to set once
	 * children are complete.
	 */
	private void initState() {
		children = new LinkedList<SurveyElement>();
		source = null;
		sortOrder = null;
		serialCounter= 0;
	}

    /**
	 * find label
	 * 
	 * @param v value
	 * @return reference or null
	 */
	public final ValueLabel findLabel( Value v) {
		// An unset value matches nothing. The search is depth first in definition order, so the
		// first label with the number wins.
		if( !v.isSet())
			return null;
		for( SurveyElement el : children ) {
			if( el.getType() == 2 ) {
				ValueLabel vl = (ValueLabel) el;
				if( vl.getNumber() == v.value)
					return vl;
			} else if( el.getType() == 1 ) {
				ValueLabel li = ((ElementGroup) el).findLabel( v);
				if( li != null)
					return li;
			}
		}
		return null;
	}

	@Override
	public final int applyFilter( FilterCondition fc) {
		// The superclass decides this group's own visibility from its filter and restrictions;
		// children are evaluated only when that passes.
		super.applyFilter( fc);
		int sum = 0;
		if( visible) {
			for( SurveyElement el : children) {
				// call recursively, sum up number of visible labels
					sum += el.applyFilter( fc);
				}
			// The result is the number of visible leaf elements, and the group stays visible only
			// when this number is above zero; e.g. two visible labels and one hidden label give 2.
			// A hidden group returns 0 without evaluating its children.
			visible = sum > 0;
			return sum;
		}
		return sum;
	}

	/**
	 * get group content as a flat list
	 * 
	 * @param all         if true, return all elements regardless of visibility
	 * @param maxElements constraint expressed as number of allowed elements, 0
	 *                    means: no limit
	 * 
	 * @return list of elements
	 */
	public final LinkedList<SurveyElement> getElements( boolean all, int maxElements) {
		// 0 becomes -1 so that the maxElements != 0 test in collectElements does not stop the
		// walk.
		if( maxElements == 0) {
			maxElements = -1;
		}
		LinkedList<SurveyElement> lst = new LinkedList<SurveyElement>();
		collectElements( lst, all, new Integer( maxElements));
		return lst;
	}

	/**
     * specify label filter
     * @param tokens input tokens
     * @param i input index
     * @param iv current interview
     * @param se current element
     * @param qtName current question name
     */
    private static void applyFltLabel( 
            Token[] tokens, int i, SurveyInterview iv, SurveyElement se,
            String qtName)
    {
        Logger err= iv.getLogger();
        // An existing filter is replaced; logging only reports the override.
        if( se.getFilterRules() != null)
        {
            if( err.isEnabled()){
                err.warning( 
                        String.format( 
                                "[%s] overriding label flt \"%s\"",
                                qtName, tokens[ i].getText()));
            }
        }
        // Builds the rule tokens as the tokens of "flt=", the list, then up to two following
        // tokens that are quoted strings or the word noexport, e.g. flt=(...) "text" noexport.
        if( tokens[i].getType() == 4 )
        {
            List<Token> lst= new java.util.LinkedList<>();
            for( Token x: Token.parse( "flt="))
            {
                lst.add( x);
            }
            lst.add( tokens[ i]);
            for( int z= 0; z < 2; z++)
            {
                if( tokens.length > i+1)
                {
                    if( tokens[ i+1].getType() == 3
                    ||  (tokens[i+1].getType() == 2
                         && tokens[i+1].getText().equalsIgnoreCase( "noexport")))
                    {
                        lst.add( tokens[ i+1]);
                        i++;
                    }
                }
            }
            se.setFilterRules( lst.toArray( new Token[ 1]));
        }
        else
        {
            if( err.isEnabled()){
                err.warning( 
                        String.format( 
                                "[%s] invalid label flt \"%s\"",
                                qtName, tokens[ i].getText()));
            }
        }
    }

    /**
     * define new order (subset) of elements
     * @param newOrder string in form 1 2 3 (4 (5 6))
     */
	public final void setOrder( String newOrder, Logger err) {
		// Each token is a child index, or a list such as (4 (2 1)) that selects child 4 and
		// applies the nested order "2 1" to that child group. Children not named are left out of
		// visibleChildren, and numbers that match no index are ignored.
		Token[] toks = Token.parse( newOrder);
		visibleChildren= new java.util.LinkedList<>();
		for( int k = 0; k < toks.length; k++) {
			int index = -1;
            String value2= null;
			if( toks[k].getType() == 2) {
				index = ComputeParser.parseIntOrZero( toks[k].getText());
			}
            else if(  toks[k].getType() == 4) {
                Token[] toks2= Token.parse( toks[k].getText());
                if( toks2.length == 1) {
                    toks2= ((TokenList)toks2[ 0]).toArray();
                    index= ComputeParser.parseIntOrZero( toks2[ 0].getText());
                    // The rest of the list, joined back into text, is the nested order passed to
                    // the selected child.
                    value2= Token.join( ((TokenList)toks2[ 1]).toArray());
                }
            }
			for ( SurveyElement el: children) {
				if( el.getIndex() == index) {
					visibleChildren.add( el);
					if( value2 != null) {
					    // A nested order is only valid for a child that is a group.
					    ElementGroup egx= (ElementGroup)el;
					    egx.setOrder( value2, err);
					}
					break;
				}
			}
		}
	}

    /**
     * Only groups without a block source are shuffled, because applySource sets the order of the
     * others. Non-random children keep their positions, and the random-flagged children are dealt
     * into the positions they occupy: each step picks one remaining entry and moves the last
     * remaining entry into its slot. E.g. children A, B*, C*, D give A, then B or C, then the
     * other, then D.
     */
    public final void randomize() {
        if( source == null) {
            int ix;
            int count= 0;
            for( SurveyElement el: children) {
                if( el.isRandom()) {
                    count++;
                }
            }
            SurveyElement[] srcArray= new SurveyElement[ count];
            ix= 0;
            for( SurveyElement el: children) {
                if( el.isRandom()) {
                    srcArray[ ix]= el;
                    ix++;
                }
            }
            visibleChildren= new java.util.LinkedList<>();
            for( SurveyElement el: children) {
                if( !el.isRandom()) {
                    visibleChildren.add( el);
                }
                else {
                    ix--;
                    int pick= 
                            ComputeParser.randomInt( 0, ix);
                    visibleChildren.add( srcArray[ pick]);
                    // move last element to the pick position
                    srcArray[ pick]= srcArray[ ix];
                }
            }
        }
        // The recursion into child groups runs in all cases, sourced or not.
        for( SurveyElement el: children) {
            if( el.getType() == 1) {
                ((ElementGroup)el).randomize();
            }
        }
    }
    
	/**
	 * Reorders visibleChildren to follow the lines of the source's block, matching each line
	 * against the children's sort ids (describe). Children that no line names are dropped, and
	 * lines that match no child are ignored.
	 */
	public final void applySource() {
		if( source != null) {
			LinkedList<SurveyElement> srcArray= children;
			TextBlockSource srcObject= source;
			// When the source is a group, its buildBlock gives the sort ids of that group's
			// visible children in their current order.
			LineBuffer oldOrder= srcObject.buildBlock();
			LinkedList<SurveyElement> newVisibleElements= new java.util.LinkedList<>();
			oldOrder.rewind();
			while( oldOrder.hasNext()) {
				String str = oldOrder.nextLine();
				for ( SurveyElement el: srcArray) {
					if( el.describe() != null && el.describe().equals( str)) {
						newVisibleElements.add( el);
						break; // of el while
					}
				}
			}
			visibleChildren= newVisibleElements;
		}
		for( SurveyElement el: children) {
			if( el.getType() == 1) {
				((ElementGroup) el).applySource();
			}
		}
	}

    @Override
	public final void collectElements( 
	        LinkedList<SurveyElement> lst, 
	        boolean all, 
	        Integer maxElements) 
	{
	    // With all, hidden elements are included; otherwise this group's own visible flag decides.
	    // The walk follows visibleChildren, so reordering changes the result, and a group adds
	    // only its descendants, never itself.
	    boolean include= all;
	    if( !all) {
	        include= visible;
	    }
		if( include) {
			Iterator<SurveyElement> it = visibleChildren.iterator();
			while( it.hasNext() && maxElements != 0) {
				it.next().collectElements( lst, all, maxElements);
			}
		}
	}

    @Override
	public final void initFilter( SurveyInterview iv) {
		super.initFilter( iv);
		// The sort order must be resolved here before applySource can reorder this group.
		if( sortOrder != null) {
			source= iv.getSortOrder( sortOrder);
		}
		for ( SurveyElement el: children) {
			el.initFilter( iv);
		}
	}

    @Override
	public final void bindLabel( SurveyInterview iv) {
		// Only the children's labels are prepared, not this group's own label.
		for( SurveyElement el: children) {
			if( el.getType() == 1) {
				((ElementGroup) el).bindLabel( iv);
			} else {
				el.bindLabel( iv);
			}
		}
	}

	/**
	 * Counts value labels in the whole subtree, whatever their visibility or order.
	 */
	public final int countLabels() {
		int sum = 0;
		for ( SurveyElement el: children) {
			if( el.getType() == 2) {
				sum++;
			} else if( el.getType() == 1) {
				sum += ((ElementGroup) el).countLabels();
			}
		}
		return sum;
	}

	@Override
	public final int getWidth( ) {
		// Only the root computes the width, as the digit count of the largest label. For example,
		// max 120 gives 3; a root without labels has max 0 and gives 1.
		if( parent != null)
			return parent.getWidth();
		else {
			int max = maxValue();
			return Integer.toString( max).length();
		}
	}

	/**
	 * Largest label number in the subtree; 0 when there are no labels.
	 */
	private int maxValue()	{
		int max = 0;
		for ( SurveyElement el: children) {
			int value = 0;
			if( el.getType() == 1) {
				value = ((ElementGroup) el).maxValue();
			} else if( el.getType() == 2) {
				value = ((ValueLabel)el).getNumber();
			}
			if( value > max) {
				max = value;
			}
		}
		return max;
	}

	/**
	 * Depth first in definition order, ignoring visibility and custom order.
	 */
	public final LinkedList<ValueLabel> getLabels() {
		LinkedList<ValueLabel> lst = new LinkedList<>();
		collectLabels2( lst);
		return lst;
	}

	private void collectLabels2( LinkedList<ValueLabel> lst ) {
		for( SurveyElement el: children) {
			if( el.getType() == 1) {
				((ElementGroup) el).collectLabels2( lst);
			} else if( el.getType() == 2) {
				ValueLabel vl = (ValueLabel) el;
				lst.add( vl);
			}
		}
	}
	
	@Override
	public final void collectLabels( LinkedList<LabelledText> lst) {
		// Every child delegates, including split columns, which add nothing.
		for( SurveyElement el: children) {
			el.collectLabels( lst);
		}
	}

	
    @Override
	public final void collectKeys( LineBuffer lb, String prefix) {
        for( SurveyElement el: children) {
            el.collectKeys( lb, prefix);
        }
    }

	public final int childCount() { return children.size(); }

    @Override
	public final void setSortOrder( String so) { sortOrder= so; }

	@Override
	public final LineBuffer buildBlock() {
		// One line per visible child that has a sort id, in current order; e.g. visible children
		// with ids "a", null, "b" give the two lines a and b.
		LineBuffer lb = new LineBuffer();
		for( SurveyElement el : visibleChildren) {
			String line = el.sortId;
			if( line != null) {
				lb.addLine( line);
			}
		}
		return lb;
	}

	@Override
	public final String getKey2() { return null; }

	/**
	 * Returns the sort id, not the name field.
	 */
	@Override
	public final String getName() { return sortId; }

	public final TextBlockSource getSource() { return source; }
	
	/**
	 * Expects at least one token. With several tokens, the first is dropped and the rest are
	 * searched depth first in the child groups, without comparing the first token to this group.
	 * With one token, this group matches when its sort id equals it. E.g. [x, y] asks each child
	 * group for [y].
	 */
	public final TextBlockSource findByPath( Token[] path) {
		TextBlockSource tbh= null;
		if( path.length != 1) {
			Token[] arg2= new Token[ path.length - 1];
			for( int i= 0; i < arg2.length; i++) {
				arg2[ i]= path[ i+1];
			}
			for( SurveyElement se: children) {
				if( se.type == 1) {
					ElementGroup eg= (ElementGroup)se;
					if( (tbh= eg.findByPath( arg2)) != null) {
						break;
					}
				}
			}
		}
		else if( sortId != null && sortId.equals( path[ 0].getText())) {
			tbh= this;
		}
		return tbh;
	}

	/**
	 * Writes the visible order in setOrder's syntax, e.g. "1 3 (4 (2 1))" for a nested group 4, so
	 * the result can be passed back to setOrder.
	 */
	public final String describeOrder()	{
		String s= "";
        for( Iterator<SurveyElement> it= visibleChildren.iterator(); it.hasNext();) {
			SurveyElement se= it.next();
			int ix= se.getIndex();
			if( se.getType() == 1) {
			    s += "(" + ix + " (" + ((ElementGroup)se).describeOrder() + "))";
			}
			else {
				s += ix;
			}
			if( it.hasNext()) {
				s += " ";
			}
		}
		return s;
	}

	@Override
	public final int nextSerial() {
        // Only a group without a parent counts; all others ask their parent.
        if( parent != null) {
            return parent.nextSerial();
        }
        else {
            return serialCounter++;
        }
    }

	/**
	 * True when any element in the subtree has the random flag.
	 */
	public final boolean hasRandom() {
		boolean z = false;
		for( SurveyElement se : children) {
			if( se.random) {
				z = true;
				break;
			}
			else if( se.getType() == 1){
				ElementGroup eg = (ElementGroup)se;
				// z takes the nested result, and the loop stops as soon as it is true.
				if( z= z || eg.hasRandom()) {
					break;
				}
			}
		}
		return z;
	}

	/**
	 * Position among the value labels of the flat list, counting only labels; the list follows
	 * visible order and ignores visibility. E.g. labels 5, 7, 9 give 2 for value 9 and -1 for a
	 * missing value.
	 */
	public final int indexOfLabel( int value)	{
		LinkedList<SurveyElement> lst = getElements( true, 0);
		int index = 0;
		int foundIndex = -1;
		for( SurveyElement se : lst) {
			if( se.getType() == 2) {
				ValueLabel vl = (ValueLabel) se;
				if( vl.getNumber() == value) {
					foundIndex = index;
					break;
				}
				index++;
			}
		}
		return foundIndex;
	}
	
    /**
	 * adopt children of another group
	 * @param g ElementGroup
	 */
	public final void adoptChildren( ElementGroup g) {
	    
	    // The same objects are appended; their parent and index stay as they were. While
	    // visibleChildren is the same list, they become visible as well.
	    for( SurveyElement x: g.children) {
	        children.add( x);
	    }
	}

	/**
	 * Groups are inserted in the map's iteration order.
	 */
	public final void insertGroups( Map<Integer,ElementGroup> map, boolean all) {
        for( Map.Entry<Integer,ElementGroup> e: map.entrySet()) {
            int k = e.getKey();
            ElementGroup eg= e.getValue();
            insertGroup( k, eg, all);
        }	
	}
	
	/**
	 * insert group after a value label
	 * @param value integer code
	 * @param group group with preprocessed content
	 * @param all if true, insert into children only, otherwise also into visibleChildren
	 * @return true if inserted into a nested group
	 */
	private boolean insertGroup( int value, ElementGroup group, boolean all)	{
		// Searches depth first for the label with the given value and inserts the group's children
		// directly after it. If no match exists anywhere and this is the root, it retries with the
		// largest value below the target among this group's direct labels; e.g. labels 1, 3, 5 and
		// value 4 insert after 3. With no smaller label the retry uses 0 and stops.
		boolean result= false;
		int maxVal = 0;
		int index= 0;
		for( SurveyElement el: children) {
			if( el.getType() == 1) {
				ElementGroup egx= (ElementGroup) el;
				result= egx.insertGroup( value, group, all);
				if( result) {
					// From here on, index serves only as a found flag, not as a position.
					index= 1;
					break;
				}
			}
			else if( el.getType() == 2) {
				ValueLabel vl = (ValueLabel) el;
				int val2 = vl.getNumber();
				if( val2 > maxVal && val2 < value) {
					maxVal = val2;
				}
				if( val2 == value) {
					index= children.indexOf( vl);
					children.addAll( index + 1, group.children);
					index= 1;
					result= true;
					break;
				}
			}
		}	
		if( index == 0 && value > 0 && parent == null) {
			result= insertGroup( maxVal, group, all);
		}
		else if( !all && visibleChildren != children) {
			for ( SurveyElement el2 : visibleChildren) {
				if (el2.getType() == 2) {
					ValueLabel vl = (ValueLabel) el2;
					int val2 = vl.getNumber();
					if( val2 == value) {
						index = visibleChildren.indexOf( vl);
						visibleChildren.addAll( index + 1, group.children);
						break;
					}
				}
			}
		}
		return result;
	}	
	
	/**
	 * Climbs while the parent is a group, so the result is the topmost group.
	 */
	private ElementGroup getRoot() {
		ElementGroup r= this;
		while( r.parent instanceof ElementGroup) {
			r= (ElementGroup)r.parent;
		}
		return r;
	}

	public final List<JValueLabel> getValueLabels() {
		// One reporting record per label, with value, name and open flag, ignoring visibility.
		List<JValueLabel> lst= new java.util.LinkedList<>();
		for( ValueLabel vl: getLabels()) {
			JValueLabel jv= new JValueLabel();
			jv.setValue( vl.getNumber());
			jv.setLabel( vl.name);
			jv.setOpen( vl.isOpen());
			lst.add( jv);
		}
		return lst;
	}
    public final List<SurveyElement> getChildren( boolean all) {
        // Returns the children list itself, so changes by the caller change this group.
        return children;
    }
}
