package quabedex.base.enums;

/**
 * Kinds of labels in the questionnaire JSON export.
 */
public enum LABELTYPE {group, text, value}
