/*
 * Abstract hook that maps one string to another.
 */
package quabedex.base;

abstract class StringTransform {
    public abstract String transform(String item);
}
