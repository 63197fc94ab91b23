package quabedex.base.enums;

/**
 * Text fields of a question; the names are script keywords, custom stands for a literal text.
 */
public enum TEXTFIELD {custom, text, title, prehelptext, posthelptext, preinterviewerhelptext, postinterviewerhelptext, htmlpretext, htmlposttext}
