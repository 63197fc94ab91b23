/*
 * Gson type token that keeps the generic type of a list of next-screen jumps, so a saved JSON list
 * can be read back with typed elements.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.NextScreenJump;

final class NextScreenJumpListType extends TypeToken<List<NextScreenJump>>{

	NextScreenJumpListType(SurveyState state) {
	}
	
}
