package quabedex.base.enums;

/**
 * Data types of export columns; the names are read from column specifications.
 */
public enum DATATYPE {m, s, t, unknown}
