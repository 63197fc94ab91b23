/*
 * Sets the date value to today as one integer whose digits read year, two-digit month and
 * two-digit day.
 */
package quabedex.base;

final class DateVariable extends DateVariable2
{
    DateVariable(String name, boolean editable, SurveyInterview context)
    {
        super(name, editable, context);
    }

    @Override
    protected final void setToday()
    {
        TimeStamp time = new TimeStamp();
        dateValue = time.getYear() * 10000 + time.getMonth() * 100 + time.getDay();
    }
}
