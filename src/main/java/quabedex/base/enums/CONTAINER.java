package quabedex.base.enums;

/**
 * Kinds of layout containers on a screen.
 */
public enum CONTAINER {column, row}
