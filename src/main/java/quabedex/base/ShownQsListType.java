/*
 * Gson type token for the list of shown question names when it is read back from JSON.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

final class ShownQsListType extends TypeToken<List<String>>{

	ShownQsListType(SurveyState state) {
	}
	
}
