package quabedex.base.enums;

/**
 * Ordering of the children of a block; the names are script keywords.
 */
public enum NODE_POSITIONING {fixed, random, sorted, unspecified}
