/*
 * Captures the type List<ListData> for Gson; TextStore uses it when parsing datalists.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.ListData;

final class ListDataTypeToken extends TypeToken<List<ListData>> 
{
	ListDataTypeToken(TextStore store)
	{
		super();
	}
}
