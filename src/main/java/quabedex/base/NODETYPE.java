package quabedex.base;

/**
 * Enum für Angaben zum Typ des Nodes im Baum der
 * Varinc-Struktur im Bereich des Exports.
 */
public enum NODETYPE
{
    /**
     * NODE is a filter container with children; QUESTION stands for one question.
     */
    NODE,
    QUESTION;
}
