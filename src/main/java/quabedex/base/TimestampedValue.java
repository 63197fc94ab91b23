/*
 * Date variable whose setToday stores the current time as milliseconds since the epoch.
 */
package quabedex.base;

import java.util.Date;

final class TimestampedValue extends DateVariable2
{
	TimestampedValue(String name, boolean stop, SurveyInterview runtime)
	{
		super(name, true, runtime);
		setFormat(new VariableDefinition(1,15,"0"));
	}
	
	@Override
	protected final void setToday()
	{dateValue = new Date().getTime();}
	
	}
