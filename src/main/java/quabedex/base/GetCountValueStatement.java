package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * implementation of the getCountValue statement action.
 */
final class GetCountValueStatement implements Action
   {
   /**
    * the runtime access for statements
    */
   private RessourceAccess resource;

   /**
    * the tokens of the string of the statement.
    */
   private Token[] tokens;

   /**
    * the variable to be set.
    */
   private Variable variable;

   /**
    * the name of the count value to be read.
    */
   private String variableName;

   /**
    * the survey name of the interview.
    */
   private String surveyName;

   /**
    * ctor.
    *
    * @param tokens the tokens of the computation
    * @param env the runtime shell
    */
   GetCountValueStatement(Token[] tokens, SurveyInterview env)
      {
      super();

      this.tokens = tokens; 
      this.resource = env.getResources();
      }

   /**
    * prepare for running the statement before execution: resolve the target
    * variable, the count value name and the survey name.
    *
    * @param env the runtime shell
    */
   @Override
   public final void prepare(SurveyInterview env)
      {
      // expected form: variable = name
      if(tokens.length == 3 && tokens[1].getType() == 7)
         {
         // A statement must have exactly 3 tokens with type 7 in the middle; otherwise the
         // variable stays null.
         variable = env.getVariable(tokens[0].getText());
         if(variable != null)
            this.variableName = tokens[2].getText();
         this.surveyName = env.getSurveyName();
         }

      if(variable == null && env.getLogger().isEnabled())
         env.getLogger().warning("invalid getCountValue statement");
      }

   /**
    * perform the computation. assumes that the prepare() method has been called
    * previously.
    */
   @Override
   public final void execute()
      {
      // Does nothing if prepare() found no variable.
      if (this.variable == null)
         return;
      this.variable.setValue(new Value(this.resource.compareItems(this.variableName, this.surveyName)));
      }
   }
