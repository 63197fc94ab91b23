/*
 * Marker element with type code 4 that carries no label or key.
 */
package quabedex.base;

import java.util.LinkedList;

public final class SplitColumn extends SurveyElement {

    
    SplitColumn() {
        type= 4; // split column
    }

    @Override
    public final void collectLabels(LinkedList<LabelledText> lst) {}

    @Override
    protected final String getKey2() {
        return null;
    }

}
