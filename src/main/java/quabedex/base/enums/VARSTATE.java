package quabedex.base.enums;

/**
 * State of a value: set, or missing.
 */
public enum VARSTATE {set, missing}
