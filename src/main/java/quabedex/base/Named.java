/*
 * Lets NameTree and NameTreeNode order and find elements by name.
 */
package quabedex.base;

public interface Named {

public abstract String getName();

}
