/*
 * Base type for survey variables, giving scalar defaults that subclasses override: a missing
 * value, one row and column, no writing and no-op setters. The shared helpers build on getValue,
 * so comparisons, range matching, plain text and sums follow whatever value a subclass supplies.
 * The static checks sort a possibly null variable into assigned or defined.
 */
package quabedex.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class Variable
{
    protected SurveyInterview context;
    protected VARTYPE varType;

    /**
     * Shared number format with up to 13 fraction digits and US symbols, so output uses a point
     * and drops trailing zeros; 2.50 prints as 2.5.
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.#############", new DecimalFormatSymbols(
            Locale.US));

    /**
     * Set by markAssigned and never cleared in this class.
     */
    private boolean assigned = false;

    Variable(SurveyInterview context)
    {
        this.context = context;
        varType = VARTYPE.UNDEFINED;
    }


    public VariableDefinition createDefaultFormat()
    {
        return null;
    }

    public final void markAssigned(boolean checkForChanges)
    {
        assigned = true;
    }

    public final boolean isAssigned()
    {
        return assigned;
    }

    public boolean isEqualTo(Value value)
    {
        return getValue().equals(value);
    }

    public Value getValue(int index)
    {
        return new Value();
    }

    public Value getValue()
    {
        return new Value();
    }

    public int getRowCount()
    {
        return 1;
    }

    public int getColumnCount()
    {
        return 1;
    }

    public int size()
    {
        return 0;
    }

    public Value getNonEmptyValue()
    {
        // A missing value is replaced by Value(Double.MIN_VALUE), the smallest positive double.
        Value value = getValue();
        if (value.isMissing())
            return new Value(Double.MIN_VALUE);
        return value;
    }

    public boolean matchesRange(Value value1, Value value2)
    {
        // Both bounds must share a state; missing bounds match only a missing value, otherwise the
        // value must be set and lie inclusively between them, so bounds 1 and 3 match 3 but not
        // 3.5.
        if (value1.state != value2.state)
            return false;
        if (value1.isMissing())
        {
            return getValue().isMissing();
        }
        if (!getValue().isSet())
            return false;
        if ((value1.value <= getValue().value) && (getValue().value <= value2.value))
            return true;
        return false;
    }

    public String getPlainText()
    {
        String rawVarText = String.valueOf(getValue());
        String actualVarText = rawVarText;
        // Drops a zero fraction from the value's text: "3.0" has fraction "0", which is not above
        // zero, so it becomes "3", while "3.5" stays as it is.
        int pointIndex = rawVarText.indexOf('.');
        if (pointIndex >= 0)
        {
            String decimalVarText = rawVarText.substring(pointIndex + 1);
            double decimalValue = Double.parseDouble(decimalVarText);
            if (!(decimalValue > 0))
                actualVarText = rawVarText.substring(0, pointIndex);
        }
        return actualVarText;
    }

    public final VARTYPE getVarType()
    {
        return varType;
    }

    // ----- methods to be overridden on child classes ----------------------------------------------
    public String getStringValue()
    {
        return null;
    }


    public void setStringValue(String stringValue)
    {
        // do nothing
    }


    public void setText(String text)
    {
        // do nothing
    }


    public void setValue(Value value)
    {
        // do nothing
    }


    /**
     * Sets the variable from its text form; numbers are parsed, "m" or no number gives a missing
     * value.
     */
    public void setValue(String value)
    {
        setValue(new Value(value));
    }


    public String getText()
    {
        return getValue().toString();
    }


    /**
     * Sum of the values; a single value is its own sum.
     */
    public Value sum()
    {
        return getValue();
    }


    public boolean contains(Value value)
    {
        return isEqualTo(value);
    }


    public boolean isArray()
    {
        return false;
    }


    public boolean isScalar()
    {
        return !isArray();
    }


    public boolean isWritable()
    {
        return false;
    }


    /**
     * Binds a parsed expression to the variables it names; called once after parsing.
     */
    public void prepare()
    {
        // optionally implemented
    }


    public boolean isValid()
    {
        return true;
    }


    public ErrorResult getError(int level)
    {

        return new ErrorResult(level, "fehlt noch!");
    }


    public void reset()
    {
        // do nothing
    }


    public void clear()
    {
        // Relies on setValue, which does nothing here, so clearing only takes effect in subclasses
        // that override setValue.
        setValue(Value.missing());
    }


    public boolean isQuestion()
    {
        return false;
    }


    public boolean isChoice()
    {
        return false;
    }


    public boolean isMulti()
    {
        return false;
    }


    public LineBuffer collectNames(NameTree names)
    {
        return new LineBuffer();
    }

    // ---- static methods ------------------------------------------------------------------------

    public static boolean isAssignedVariable(Variable variable)
    {
        // A null variable is neither assigned nor defined; an IndexedVariable always counts as
        // both, and others answer through isQuestion or isChoice.
        if (variable == null)
            return false;
        if (variable instanceof IndexedVariable)
            return true;
        return variable.isQuestion();
    }


    public static boolean isDefinedVariable(Variable variable)
    {
        if (variable == null)
            return false;
        if (variable instanceof IndexedVariable)
            return true;
        return variable.isChoice();
    }

    public enum VARTYPE
    {
        COMPUTE, GROUP, OPENLABEL, QARRAY, TEXTELEMENT, UNDEFINED
    }

}
