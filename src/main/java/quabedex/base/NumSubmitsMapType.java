/*
 * Gson type token for the map from question name to integer submit count when it is read back from
 * JSON.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class NumSubmitsMapType extends TypeToken<Map<String, Integer>>{

	NumSubmitsMapType(SurveyState state) {
	}
	
}
