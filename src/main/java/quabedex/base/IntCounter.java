package quabedex.base;

/**
 * class implements a not very interesting counter variable datatype.
 */
public final class IntCounter extends QuestionVariable
   {
   /**
    * the current count.
    */
   private int count;

   /**
    * ctor.
    *
    * @param identifier the name of the variable.
    * @param env the quabedex runtime shell.
    */
   IntCounter(String identifier, SurveyInterview env)
      {
      super(identifier, env);

      this.setFormat((VariableDefinition)null);
      this.setListener((QuestionRenderer)null);
      }

   /**
    * get the current variable value.
    *
    * @return the value
    */
   @Override
   public final Value getValue()
      {
      return new Value(this.count);
      }

   /**
    * get the current variable value as text.
    *
    * @return the value as a string
    */
   @Override
   public final String getText()
      {
      return decimalFormat.format(this.count);
      }

   /**
    * set the current variable from text.
    *
    * @param strVal the string replacement value
    */
   @Override
   public final void setValue(String strVal)
      {
      // Text that cannot be parsed sets the count to 0.
      this.count = ComputeParser.parseIntOrZero(strVal);
      }

   /**
    * reset the value(s) stored with the variable. for catually storeable 
    * variables, this will remove any stored data.
    */
   @Override
   public final void reset()
      {
      this.count = 0;
      }

   /**
    * increment the counter. 
    */
   public final void increment()
      {
      this.count++;
      }

   /**
    * set the counter.
    * @param cnt the new count
    */
   public final void setCount(int cnt)
      {
      this.count = cnt;
      }
   }
