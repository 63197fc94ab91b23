/*
 * Parses one column specification into its parts and renders that column as a data value from a
 * survey state or as export variable names. The constructor picks the kind of column: an open
 * column, a __maxcol or __missing entry carrying one number, or a numeric or text column with two
 * values, a count, a format and an optional data type. A failed integer parse marks the spec
 * invalid, and invalid specs render and print as empty strings.
 */
package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;

import java.text.DecimalFormat;
import java.util.Map;

import quabedex.base.enums.DATATYPE;
import quabedex.base.tokenizer.Token;

public final class ColumnSpec
{
    private String name;
    private int firstValue;
    private int secondValue;
    private int count;
    private String format;
    private boolean open;
    private boolean text;
    private boolean valid;
    private boolean maxColumn;
    private boolean missing;
    private DecimalFormat decimalFormat;
    private DATATYPE dataType;

    public ColumnSpec(String text)
    {
        if (!CapiActionHandler.isNullOrEmpty(text))
        {
            Token[] tokens = Token.parse(text);
            name = tokens[0].getText();
            dataType = DATATYPE.unknown;

            // Two tokens, or three whose middle one has type 10, form a one-value entry; in the
            // three-token form "-" is put before the last token's text, so "- 4" is read as -4.
            if ((tokens.length == 2) || ((tokens.length == 3) && (tokens[1].getType() == 10)))
            {
                String fieldText = (tokens.length == 2) ? tokens[1].getText() : "-" + tokens[2].getText();
                valid = true;
                open = true;
                // Only __maxcol and __missing parse the number and become non-open; any other name
                // stays an open column with no numeric fields.
                if (name.equals("__maxcol"))
                {
                    maxColumn = true;
                    open = false;
                    firstValue = parseIntField(fieldText);
                }
                else if (name.equals("__missing"))
                {
                    missing = true;
                    open = false;
                    firstValue = parseIntField(fieldText);
                }

            }
            else if ((tokens.length == 5) || (tokens.length == 6))
            {
                valid = true;
                firstValue = parseIntField(tokens[1].getText());
                secondValue = parseIntField(tokens[2].getText());
                count = parseIntField(tokens[3].getText());
                format = tokens[4].getText();
                // A format containing "text" marks a text column, which is quoted when rendered
                // and gets no DecimalFormat.
                this.text = format.contains("text");
                if (!this.text)
                    decimalFormat = new DecimalFormat(format, Ressources.decimalSymbols);
                if (tokens.length == 6)
                {
                	try{
                		dataType = DATATYPE.valueOf(tokens[5].getText());
                	}catch(Exception e){
                		// unbekannter Datentyp: dataType bleibt unknown
                	}
                }
            }
        }
    }

    /**
     * Returns 0 and clears valid on a non-numeric field, so one bad number invalidates the spec
     * while parsing carries on.
     */
    private int parseIntField(String text)
    {
        int result = 0;
        try
        {
            result = Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            valid = false;
        }
        return result;
    }

    public final String getName()
    {
        return name;
    }

    public final int getFirstValue()
    {
        return firstValue;
    }

    public final int getSecondValue()
    {
        return secondValue;
    }

    public final String renderValue(SurveyState context, char separator)
    {
        if (!valid || maxColumn || (context == null))
            return "";
        DataEntity dataEntity = context.getVariable(name);
        String text = (dataEntity == null) ? "" : dataEntity.getValue();
        String line = "";
        // Splits the value on whitespace and emits exactly count fields, each followed by the
        // separator; count 3, format "0.0", value "1 2.5" and ';' give "1.0;2.5;;". A __missing
        // entry has count zero, so it yields an empty string.
        if (!this.text && !open)
        {
            String[] numbers = text.split("\\s");
            for (int i = 0; i < count; i++)
            {
                String numText = "";
                if (i < numbers.length)
                {
                    Value value = new Value(numbers[i]);
                    if (value.isSet())
                        numText = decimalFormat.format(value.value);
                }
                line += numText + separator;
            }
        }
        else
        {
            // Double quotes inside the value become apostrophes so the surrounding quotes stay
            // balanced.
            text = text.replaceAll("\"", "'");
            line = "\"" + text + "\"" + separator;
        }
        return line;
    }

    public final String renderMapped(Map<String, String> varMap, char separator)
    {
        if (!valid || maxColumn || missing)
            return "";
        String internalName = QuestionVariable.withSysPrefix(name);
        String exportName = internalName;
        if (varMap.containsKey(internalName))
            exportName = varMap.get(internalName);
        if (text || open)
            return "@" + exportName + separator;
        String line = "";
        // Type m columns emit one "$M"-prefixed name per field with a 1-based suffix, so count 2
        // gives "$Mq_1;$Mq_2;"; other numeric columns repeat the plain name count times.
        boolean multi = dataType == DATATYPE.m;
        String prefix = (multi) ? "$M" : "";
        for (int i = 0; i < count; i++)
        {
            String suffix = (multi) ? "_" + (i + 1) : "";
            line += String.format("%s%s%s%c", prefix, exportName, suffix, separator);
        }
        return line;
    }

    @Override
    public final String toString()
    {
        // Open columns print as "name open"; full specs print all fields plus the data type, which
        // reads unknown when none was given.
        if (!valid)
            return "";
        if (maxColumn || missing)
            return String.format("%s %d", name, firstValue);
        if (open)
            return name + " open";
        return String.format("%s %d %d %d %s %s", name, firstValue, secondValue, count, format, dataType.name());
    }
}
