package quabedex.base;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * common base class for filtered statements like LFT and IF..
 */
public final class BaseFilteredStatement extends BaseStatement
   {
   /**
    * tokens for debugging and logging purposes.
    */
   private Token [] tokens;

   /**
    * the filter condition.
    */
   private FilterCondition condition;

   /**
    * ctor.
    *
    * @param type the statement type
    * @param tokens the statement tokens
    * @param shell the runtime shell
    */
   BaseFilteredStatement(String type, Token[] tokens, SurveyInterview shell, int lineNumber, String file, int statementIndex)
      {
      super();

      // tokens[0] is statement name
      // tokens[1] is filter condition
      // splice most statement tokens
      Token [] statement = Token.subArrayAfter(tokens, 2);
      // tokens[1] must be a TokenList, otherwise a ClassCastException is thrown. Statement tokens
      // start after index 2.
      this.initialize(type, ((TokenList)tokens[1]).toArray(), statement, shell, lineNumber, file, 2);
      }

   /**
    * ctor.
    *
    * @param type the statement type
    * @param tokens the statement tokens (for debugging purposes only)
    * @param iffun the filter function from the legacy LFT/IF statement
    * @param statementText the statement text from the legacy LFT/IF statement
    * @param shell the runtime shell
    */
   BaseFilteredStatement(
               String type, 
               Token[] tokens, 
               String iffun, 
               String statementText,
               SurveyInterview shell,
               int lineNumber, 
               String file, 
               int statementIndex)
      {
      super();

      // tokens[0] is statement name
      // splice most statement tokens
      Token [] statement = Token.parse(iffun + " \"" + statementText + "\"");
      // The legacy form is rebuilt as: iffun "statementText". The line number is passed as 1, not
      // lineNumber.
      this.initialize(type, tokens, statement, shell, 1, file, 1);
      }

   /**
    * ctor.
    *
    * type the statement type
    * tokens the statement tokens (for debugging purposes only)
    * statement the extracted or fallback statement
    * shell the runtime shell
    */
   private void initialize(String type, Token[] tokens, Token [] statement, SurveyInterview shell, int lineNumber, String file, int statementIndex)
      {
      this.tokens = tokens;
      this.condition = new FilterCondition(this.tokens);

      this.parse(type, statement, shell, lineNumber, file, statementIndex);
      }

   /**
    * test if the base condition applies, and if so, if the containing 
    * statements also apply.
    *
    * @param env the context passed on to the base statement
    * @return true if the condition does not apply, else the result of the base statement.
    */
   @Override
   public final boolean evaluate(CheckResult env)
      {
      // When the filter is false the statement counts as matched, i.e. true.
      boolean ok = true;

      if(condition.evaluate())
         {
         ok = super.evaluate(env); 
         }

      return ok;
      }

   
   /**
    * perform initialization immediately before survey starts.
    * 
    * @param shell The runtime shell.
    */
   @Override
   public final void bindContext(SurveyInterview shell)
      {
      // The base statement is initialised before the filter condition.
      super.bindContext(shell);

      if(condition != null)
         condition.init(shell);
      }
   
   public final FilterCondition getCondition()
      {
      return condition;
      }
   }
