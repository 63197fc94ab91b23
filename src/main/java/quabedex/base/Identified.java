package quabedex.base;

/**
 * Anything with a name that can describe itself.
 */
public interface Identified extends Named, Described
{
}
