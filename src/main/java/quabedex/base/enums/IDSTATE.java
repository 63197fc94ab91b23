package quabedex.base.enums;

/**
 * States of a respondent id; the names are written to and read from the id lists.
 */
public enum IDSTATE {undef, fresh, active, cancelled, finished}
