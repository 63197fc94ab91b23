package quabedex.html.server;

import java.util.List;

/**
 * token class for generic type List<String>
 * this is used by gson library to properly serialize List<String>.
 *
 */

final class StringListTypeToken extends com.google.gson.reflect.TypeToken<List<String>> 
{
	/**
	 * Subclassing keeps List<String> in the type signature, where gson can read it at runtime.
	 */
	StringListTypeToken(SurveyRequestHandler handler) 
	{
		super();
	}
}
