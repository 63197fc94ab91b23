package quabedex.base;

/**
 * The lines of a script as the preprocessor hands them on (RessourceAccess.createListing).
 */
public abstract class ScriptListing extends TextSource
{
}
