package quabedex.base;

/**
 * interface for objects that have some integer value.
 */
public interface Valued
   {
   /**
    * get the value.
    *
    * @return the value
    */
   public int getValue();
   }
