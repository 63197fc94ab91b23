package quabedex.base;

final class LiteralText extends Placeholder
   {
   /**
    * the simple literal text
    */
   private String text;

   /**
    * create a new literal text fragment.
    * @param func the literal text of the fragment
    */
   LiteralText(String func)
      {
      super();
      // The text may be null, in which case toString returns null.
      this.text = func;
      }

   /**
    * get the literal text.
    * @return the literal text
    */
   @Override
   public final String toString()
      {
      return this.text;
      }
   }
