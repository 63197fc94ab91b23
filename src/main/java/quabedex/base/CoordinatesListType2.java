/*
 * Gson type token for a list of Coordinates, used to deserialize JSON arrays into typed elements.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.Coordinates;

final class CoordinatesListType2 extends TypeToken<List<Coordinates>> {

		CoordinatesListType2(NumCoordsCompute numCoordsCompute) {}
}
