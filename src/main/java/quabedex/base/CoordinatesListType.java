/*
 * Gson type token for a List of Coordinates, so fromJson can build a typed list despite erasure.
 */
package quabedex.base;

import quabedex.base.json.model.Coordinates;

/**
 * @see Coordinates
 */
final class CoordinatesListType extends
		com.google.gson.reflect.TypeToken<java.util.List<Coordinates>> {

	CoordinatesListType(final OpenQIndexedVariable openQIndexedVariable) {
	}	
}
