package quabedex.base.enums;

/**
 * Kinds of script elements; the names are the script keywords.
 */
public enum QTYPE {array, block, compute, group, multigridq, multiq, numq, openq, passwordq, screen, singlegridq, singleq, textelement, textq, uploadq}
