/*
 * Checks whether a variable's current code belongs to a named level of the survey's language
 * resources.
 */
package quabedex.base;

final class LrsCheckCondition extends Condition
{
    private RessourceAccess resources;
    private Variable variable;
    private String levelName;
    private String surveyName;

    LrsCheckCondition(String varName, String levelName, SurveyInterview context)
    {
        super();
        resources = context.getResources();
        variable = context.getVariable(varName);
        this.levelName = levelName;
        surveyName = context.getSurveyName();
    }

    @Override
    public final boolean evaluate()
    {
        if (variable == null || !variable.getValue().isSet())
            return false;
        // The cast to int truncates a fractional value before the lookup.
        int code = (int) variable.getValue().value;
        return resources.hasLevel(surveyName, levelName, code);
    }
}
