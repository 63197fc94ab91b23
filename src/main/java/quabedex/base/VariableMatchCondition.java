/*
 * Checks whether a variable's value equals, or falls within, any of a list of values and ranges.
 * The constructor parses one or two parameter tokens into the variable and the left token into
 * lines of bounds. A wrong parameter count or an unknown variable leaves the sets null, and the
 * condition then evaluates to false.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

final class VariableMatchCondition extends Condition
{

    private Variable variable;
    private List<Variable[]> variableSets;

    VariableMatchCondition(Token leftToken, Token[] pars, SurveyInterview context)
    {
        super();
        String rightSide = "";
        for (int i = 0; i < pars.length; i++)
            rightSide += pars[i].getText();
        Logger errorLog = context.getLogger();
        if ((pars.length != 1) && (pars.length != 2))
        {
            if (errorLog.isEnabled())
                errorLog.warning("invalid variable specification: " + rightSide);
        }
        else
        {
            variable = ComputeParser.parseCompute(pars, context);
            if (variable != null)
            {
                LineBuffer lines = new LineBuffer();
                // A type 5 token is a list whose elements each become one line, and a type 2 token
                // is a single line; any other type warns and leaves the buffer empty.
                if (leftToken.getType() == 5)
                {
                    Token[] toks = ((TokenList) leftToken).toArray();
                    for (int i = 0; i < toks.length; i++)
                        lines.addLine(toks[i].getText());
                }
                else if (leftToken.getType() == 2)
                    lines.addLine(leftToken.getText());
                else
                {
                    if (errorLog.isEnabled())
                        errorLog.warning("invalid condition");
                }
                variableSets = ComputeParser.parseLines(lines, context);
            }
            else
            {
                if (errorLog.isEnabled())
                    errorLog.warning("unknown variable: " + rightSide);
            }
        }
    }

    @Override
    public final boolean evaluate()
    {
        boolean result = false;
        if (variableSets == null)
            return result;
        for (Variable[] varBounds : variableSets)
        {
            // A one-element set is one value used as both from and to, and two elements give an
            // inclusive range; with sets [1] and [3,5] and value 4, the first fails and the second
            // matches.
            if (varBounds.length > 0)
            {
                Variable varFrom = varBounds[0];
                Variable varTo = varBounds[0];
                if (varBounds.length == 2)
                    varTo = varBounds[1];
                Value valueFrom = varFrom.getValue();
                Value valueTo = varTo.getValue();
                result = result || variable.matchesRange(valueFrom, valueTo);
            }
            if (result)
                break;
        }
        return result;
    }
}
