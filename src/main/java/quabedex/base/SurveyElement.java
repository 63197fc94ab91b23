/*
 * Holds the state shared by every element of the survey tree: the option flags set by the group
 * parser, a filter condition and a restriction list evaluated by applyFilter, a sort id used for
 * ordering, a sibling index, and a parent link through which width and serials are resolved.
 * Labels and JSON text are registered with the interview under keys built from the subclass's
 * getKey2. The default methods collect the element itself and prepare its label, and they do
 * nothing for sort order and keys; groups override them to recurse.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * super class for survey elements groups and questions
 */
public abstract class SurveyElement implements Described
{
    protected String name;
    protected Expression label;
    private Expression jsonValue;
    /**
     * Type codes as dispatched on by ElementGroup: 1 group, 2 value label, 3 text, 4 split column.
     */
    protected int type;
    /**
     * Set by applyFilter; false after the naming constructor and true after the copy constructor.
     */
    protected boolean visible;
    protected boolean random;
    protected boolean single;
    protected boolean always;
    protected FilterCondition filter;
    private boolean open;
    /** sort id */
    protected String sortId;
    /**
     * Position among siblings, starting at 1, assigned by the parent group.
     */
    private int index;
    /**
     * Each entry holds one or two variables parsed from the restrict lines; copies share the same
     * list.
     */
    private List<Variable[]> restrictions;
    protected SurveyElement parent;
    private NumericFormat format;

    /**
     * Does not set type; each subclass assigns its own code.
     */
    SurveyElement(SurveyElement parent, String name)
    {
        filter = null;
        sortId = null;
        this.random = false;
        this.single = false;
        this.always = false;
        this.format = null;
        this.restrictions = null;
        visible = false;
        this.parent = parent;
        this.name = name;
    }

    /**
     * Name, label and JSON value are not taken over; filter, format and restrictions are the same
     * objects as in other.
     */
    SurveyElement(SurveyElement parent, SurveyElement other)
    {
        random = other.random;
        single = other.single;
        always = other.always;
        format = other.format;
        visible = true;
        filter = other.filter;
        this.parent = parent;
        type = other.type; 
        open = other.open;
        sortId = other.sortId;
        restrictions = other.restrictions;
        index = other.index;
   } 

    public SurveyElement() {}

    public final void setRandom( boolean flag) { random = true; }

    public final void setSingle( boolean flag) { single = true; }

    public final void setAlways( boolean flag) { always = true; }

    public final void setOpen() {
        open = true;
    }

    public final void setFormat( NumericFormat fmt) {
        this.format = fmt;
    }

    /**
     * Each call replaces the previous filter with one built from the raw rule tokens.
     */
    public final void setFilterRules( Token[] rules) {
        filter = new FilterCondition( rules);
    }

    public final void setRestrictions(Token[] tokens, SurveyInterview iv) {
        LineBuffer lb = new LineBuffer();
        // A type 5 list adds one line per item and a type 2 word adds one line; other token types
        // are ignored. The lines are then parsed into variable arrays.
        for( int i= 0; i < tokens.length; i++ ) {
            // token list
            if( tokens[i].getType() == 5) {
                Token[] tl = ((TokenList)tokens[i]).toArray();
                for( int j= 0; j < tl.length; j++) {
                    lb.addLine( tl[j].getText());
                }
            }
            // single string token
            else if( tokens[i].getType() == 2) {
                lb.addLine( tokens[i].getText());
            }
        }
        restrictions = ComputeParser.parseLines( lb, iv);
    }

    public final FilterCondition getFilterRules() {
        return filter;
    }

    public final void setSortId( String sortId) { this.sortId = sortId; }

    @Override
	public final String describe() {
        // applySource matches block lines against this value.
        return sortId;
    }

    public final void setJson( String s, SurveyInterview iv) { 
        // A null text is ignored; otherwise it is registered under "json." plus the key, with
        // encoding turned off.
        if( s != null) {
            jsonValue = iv.addTextElement( "json." + getKey2(), s);
            jsonValue.setEncoding( false);
        }
    }

    public final String getJsonText( boolean text) {
        if( jsonValue == null) {
            return "";
        }
        String s;

        // true gives the raw text, false the toString form; both give "" when nothing is stored.
        if( text ) {
            s = jsonValue.getRawText();
        }
        else {
            s = jsonValue.toString();
        }
        if( s == null) {
            return "";
        }
        return s;
    }

    public final int getType() { return type; }

    public final String getLabelText() { return label.toString(); }

    public final Expression getLabel() { return label; }

    public void collectElements( LinkedList<SurveyElement> list, boolean all, Integer maxElements) {
        // Adds this element when all is requested or when it is visible.
        if( all || visible) {
            list.add( this);
            maxElements = maxElements - 1;
        }
    }

    public void initFilter( SurveyInterview iv) {
        if( filter != null) {
            filter.init( iv);
        }
    }

    public int getWidth() {
        // Asks the parent; an element without a parent gives -1, while a root ElementGroup
        // computes the digit count.
        int width= -1;
        if( parent != null) {
            width= parent.getWidth();
        }
        return width;
    }

    public final void setIndex( int ix) { index = ix; }

   public final int getIndex() {
        return index;
    }

    protected abstract String getKey2();

    protected final void setLabel( String s, SurveyInterview iv)  {
        // The key comes from the subclass, so getKey2 must be usable at this point.
        label = iv.addTextElement( getKey2(), s);
    }

    public int applyFilter( FilterCondition fc) {
        int result= 1; // for group this will be replaced by the sum
        // by default, visible=true and filter=null
        visible = true;
        // The element's own filter decides first; with no filter the element is visible.
        if( filter != null) {
            visible = filter.evaluate();
        }
        // check if question passes the restrictions
        if (visible && restrictions != null && fc != null) {
            boolean found= false;
            for( Variable[] vv : restrictions) {
                if( vv.length > 0) {
                    Variable v1 = vv[0], v2 = vv[0];
                    if( vv.length == 2) {
                        v2 = vv[ 1];
                    }
                    found = found || fc.evaluateWithValues( v1.getValue(), v2.getValue());
                }
                if( found) {
                    break;
                }
            }
            if( found) {
                visible = true;
            }
            else {
                visible = false;
            }
        }
        // 1 for visible and 0 for hidden; groups add these counts up.
        if( visible ) {
            return result;
        }
        return 0;
    }

    /**
     * get hierarchical path
     * @return path string
     */
    protected final String getPath() {
        String s= null;
        if( name != null ) {
            s= name.toString();
            if( parent != null ) {
                s = parent.getPath();
            }
        }
        return s;
    }

    /**
     * Groups override this to return serials from the root.
     */
    public int nextSerial() {
        return 0;
    }

    /**
     * collect labels
     * @param lst target list for values and labels
     */
    public void collectLabels( LinkedList<LabelledText> lst) { label.collectLabels( lst); }

    /**
     * bind labels with static variables
     * @param iv compute environment
     */
    public void bindLabel( SurveyInterview iv) { 
        if( label != null) {
            label.prepare( iv); 
        }
    }

    public final boolean isRandom() { return random;}

    public final boolean isSingle() { return single; }

    public final boolean isAlways() { return always; }

    public final boolean isOpen() { 
        return open; 
    }

    public final NumericFormat getFormat() { return format; }

    /**
     * Defaults do nothing; ElementGroup overrides both.
     */
    public void setSortOrder( String ssso) {}
    public void collectKeys( LineBuffer lb, String prefix) {}

    /**
     * Reads the same flag as isSingle.
     */
    public final boolean isExclusive() { return single; }
}
