/*
 * Wraps a TextElement2 as a label entity whose type is marked as text.
 */
package quabedex.base.json.export;

import quabedex.base.TextElement2;
import quabedex.base.enums.LABELTYPE;

/**
 * Label for textelements
 *
 */
public class JsonTextLabel extends JsonLabelEntity {

	public JsonTextLabel(TextElement2 L, boolean set) {
		super(L, set);
		type = LABELTYPE.text;
	}

}
