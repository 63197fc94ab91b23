/*
 * Captures the generic List of Coordinates type that AsciiDataConverter hands to Gson when reading
 * plot data.
 */
package quabedex.base;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import quabedex.base.json.model.Coordinates;

final class CoordinatesListType3 extends TypeToken<List<Coordinates>> {

    CoordinatesListType3(AsciiDataConverter s) {
    }
}
