/*
 * Names the configurable settings of graphical questions: answer limits, row classes, grid
 * highlighting, mouse event and button states.
 */
package quabedex.html.qview.graphical;

public enum HTMLGProperties {
    MINNUMANSWERS,
    MAXNUMANSWERS,
    NUMROWCLASSES,
    GRIDHIGHLIGHTING,
    MOUSEEVENT,
    MULTI_BUTTON_UNCHECKED,
    MULTI_BUTTON_CHECKED,
    MULTI_BUTTON_INACTIV,
    BUTTON_UNCHECKED,
    BUTTON_CHECKED,
    BUTTON_INACTIV,
    BUTTON_PREVIEW;
}
