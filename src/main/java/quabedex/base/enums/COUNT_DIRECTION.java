package quabedex.base.enums;

/**
 * Direction of a quota or count change.
 */
public enum COUNT_DIRECTION {INC, DEC}
