/*
 * Wraps a filter expression given as tokens and, on the first call to init, turns it into a
 * Condition that evaluate, evaluateWithValue and evaluateWithValues delegate to; before init, or
 * when nothing is recognised, those methods return false. For FLT statements, init first strips
 * the filter text, the noexport flag and a changepbar clause with its count from the tokens. It
 * then unwraps a lone nested list and tries intrinsic functions and single names. After that it
 * splits at the first top-level and, or or xor, then tries not, then comparison keywords, in that
 * order. The expression getters read the stored tokens, which the FLT pass replaces with the
 * stripped list.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import quabedex.base.tokenizer.TokenStream;

/**
 * implementation of a generalized filter condition.
 */
public final class FilterCondition
   {
   /**
    * the token strings from the FLT/LFT statement.
    */
   private Token [] tokens;

   /**
    * the optional filter text (FLT statement).
    */
   private String filterText;

   /**
    * if true, the variable will not be exported (FLT statement).
    */
   private boolean noExport;

   /**
    * true if initialized.
    */
   private boolean initialized;
   
   /**
    * the actual condition around which this facade is built.
    */
   private Condition condition = null;
   
   /**
    * optional progress bar counter.
    */
   private CounterItem progressBar;

   /**
    * ctor.
    * @param tokens the token text from the FLT/LFT statement
    */
   public FilterCondition(Token [] tokens)
      {
      // Only stores the tokens; no condition exists until init is called with a shell.
      this.tokens = tokens;
      initialized = false;
      }

   /**
    * ctor.
    * @param tokens the token text from the FLT/LFT statement
    */
   public FilterCondition(String tokens)
      {
      // Same as the array constructor, but tokenizes the expression text first.
      this.tokens = Token.parse(tokens);
      initialized = false;
      }

   /**
    * intialize this condition object.
    * @param env the run-time shell
    */
   public final void init(SurveyInterview env)
      {
      // The flag is set before any parsing, so init does its work once; later calls, even with
      // another shell or after an exception, change nothing.
      if(!initialized)
         {
         initialized = true;
         Logger log = env.getLogger();
         ProgressCounter counters = env.getProgressCounter();
         if(log.isEnabled())
            log.debug("Init condition: " + this.getExpression());
         // A local copy is used because the unwrapping steps below shrink it without touching the
         // field that getExpression reads.
         Token [] tokens = this.tokens;
         condition = null;

         // An empty token array leaves condition null, which makes the warning below fire and
         // evaluate return false.
         if(tokens.length > 0)
            {
            progressBar = null;
            filterText = null;
            noExport = false;
            // (FLT) der Sonderfall: Es hat eine Token-Bearbeitung. 
            // Es reicht nicht, nur die ersten n Tokens zu benutzen!
            if(tokens.length >= 3 && tokens[0].getType() == 2 && tokens[0].getText().toLowerCase().equals("flt"))
               {
               List<Token> tokenlist = new LinkedList<Token>();
               // Starts at index 2, so the "flt" keyword and the token after it are never copied
               // into the stripped expression.
               for(int n=2; n<tokens.length; n++)
                  {
                  boolean skip = false;
                  switch(tokens[n].getType())
                     {
                     case 3:
                        // A type-3 token becomes the filter text and is removed from the
                        // expression; with logging enabled, a repeated one is only warned about
                        // and stays in the expression.
                        if(filterText != null && log.isEnabled())
                           {
                           log.warning("filter text defined several times");
                           }
                        else
                           {
                           filterText = tokens[n].getText();
                           skip = true;
                           }
                        break;
                     case 2:
                        {
                        // noexport is always removed from the expression, whether or not it is a
                        // repeat.
                        if(tokens[n].getText().toLowerCase().equals("noexport"))
                           {
                           skip = true;
                           if(noExport && log.isEnabled())
                              {
                              log.warning("noexport defined several times");
                              }
                           else
                              {
                              noExport = true;
                              }
                           }

                        // reine Fortschrittskontrolle fuer alle fltfunktionen bei tatsaechlichem eval
                        else if(tokens[n].getText().toLowerCase().equals("changepbar"))
                           {
                           skip = true;
                           if(progressBar != null && log.isEnabled())
                              {
                              log.warning("changepbar defined several times");
                              }
                           else
                              {
                              boolean ok = false;
                              Token [] args;
                              try
                                 {
                                 // The argument must be a type-4 token list that reduces to a
                                 // single token after negatives are merged; an out-of-range index,
                                 // a failed cast or a failed parse all land in the empty catch and
                                 // leave ok false.
                                 if(
                                          tokens[n+1].getType() == 4
                                    &&    Token.mergeNegatives(args = ((TokenList)tokens[n+1]).toArray()).length == 1
                                   )
                                    {
                                    // Spaces are stripped from the joined text so that a sign
                                    // split from its digits, such as "- 5", parses as -5.
                                    int val = Integer.parseInt(Token.join(args).replaceAll(" ", ""));
                                    // The counter item gets a constant "true" condition, so its
                                    // step applies whenever it is executed.
                                    TokenStream ts = new TokenStream("true", null);
                                    progressBar = new CounterItem(ts.nextTokens(), val, counters);
                                    progressBar.prepare(env);
                                    ok = true;
                                    }
                                 }
                              catch(Exception e)
                                 {
                                 }
                              if(!ok)
                                 {
                                 if(log.isEnabled())
                                 log.warning("invalid changepbar statement");
                                 }
                              // The argument token is skipped even when it was invalid; if
                              // changepbar was the last token, this just ends the loop.
                              ++n;
                              } // 2. changepbar
                           }    // 1. changepbar
                        } // identifier
                     } // switch typ

                  if(!skip)
                     tokenlist.add(tokens[n]);
                  }
               // The field is updated so getExpression and getTokens later show the stripped form;
               // the local gets its own array for the parsing below.
               this.tokens = tokenlist.toArray(new Token[0]);
               tokens = tokenlist.toArray(new Token[0]);
               }

            // Peels away lone nested lists, so a single list wrapping a list wrapping "a eq 1"
            // becomes the three tokens a, eq, 1.
            while(tokens.length == 1 && tokens[0].getType() == 4)
               tokens = ((TokenList)tokens[0]).toArray();

            // intrinsische funktionen
            if(tokens.length == 2)
               {
               // Intrinsic functions need exactly a name plus one token list; if the second token
               // is not a list, condition stays null and the operator search below runs instead.
               String funname = tokens[0].getText().toLowerCase();

               if(funname.equals("containstext"))
                  {
                  if(tokens[1].getType() == 4)
                     condition = new ContainsTextCondition(((TokenList)tokens[1]).toArray(), env);
                  }
               else if(funname.equals("exists"))
                  {
                  if(tokens[1].getType() == 4)
                     condition = new ExistsCondition(((TokenList)tokens[1]).toArray(), env);
                  }
               else if(funname.equals("haslabel"))
                  {
                  if(tokens[1].getType() == 4)
                     condition = new HasLabelCondition(((TokenList)tokens[1]).toArray(), env);
                  }
               }

            if(tokens.length == 1)
               {
               // Literals and validquotavars are checked first, then quota group names before
               // variable names, so a quota group wins when both share a name.
               String funname = tokens[0].getText().toLowerCase();
               if(funname.equals("true"))
                  condition = new TrueCondition();
               else if(funname.equals("false"))
                  condition = new FalseCondition();
               else if(funname.equals("validquotavars"))
                  {
                  condition = new QuotaConsistencyCheck();
                  // This branch is the only one that calls initialize on the new condition here.
                  condition.initialize(env);
                  }
               else 
                  {
                  String name = tokens[0].getText();
                  VariableGroup datafile = env.getQuotaGroup(name);
                  if(datafile != null)
                     {
                     condition = datafile;
                     }
                  else
                     {
                     QuestionVariable var = env.findVariable(name);
                     if(var != null)
                        condition = new VariableCondition(var);
                     }
                  }
               }

            // Verknuepfung: AND
            if(condition == null)
               {
               while(tokens.length == 1 && tokens[0].getType() == 4)
                  tokens = ((TokenList)tokens[0]).toArray();

               // Only top-level type-2 tokens are scanned, so keywords inside nested lists are not
               // seen. Because and is searched before or and xor, it is split first and binds
               // loosest: "a eq 1 and b eq 2 or c eq 3" gives the left side "a eq 1" and the right
               // side "b eq 2 or c eq 3".
               for(int n=0; n<tokens.length; n++)
                  {
                  if(tokens[n].getType() == 2)
                     {
                     String str = tokens[n].getText().toLowerCase(); 
                     if(str.equals("and"))
                        {
                        Token [] t0 = Token.head(tokens, n);
                        Token [] t1 = Token.subArrayAfter(tokens, n);
                        condition = new AndCondition(t0, t1, env);
                        break;
                        }
                     }
                  }

               // Verknuepfung: OR
               if(condition == null)
                  {
                  // Reached only when no top-level and exists; splits at the first or, so or binds
                  // looser than xor.
                  for(int n=0; n<tokens.length; n++)
                     {
                     if(tokens[n].getType() == 2)
                        {
                        String str = tokens[n].getText().toLowerCase(); 
                        if(str.equals("or"))
                           {
                           Token [] t0 = Token.head(tokens, n);
                           Token [] t1 = Token.subArrayAfter(tokens, n);
                           condition = new OrCondition(t0, t1, env);
                           break;
                           }
                        }
                     }

                  // Verknuepfung: XOR
                  if(condition == null)
                     {
                     // Reached only when neither and nor or appears at the top level.
                     for(int n=0; n<tokens.length; n++)
                        {
                        if(tokens[n].getType() == 2)
                           {
                           String str = tokens[n].getText().toLowerCase(); 
                           if(str.equals("xor"))
                              {
                              Token [] t0 = Token.head(tokens, n);
                              Token [] t1 = Token.subArrayAfter(tokens, n);
                              condition = new XorCondition(t0, t1, env);
                              break;
                              }
                           }
                        }

                     // Negation: NOT
                     if(condition == null)
                        {
                        // Negation needs exactly two tokens, "not" followed by a token list.
                        if(tokens.length == 2)
                           {
                           String funname = tokens[0].getText().toLowerCase();
                           if(funname.equals("not"))
                              {
                              if(tokens[1].getType() == 4)
                                 condition = new NegatedCondition(((TokenList)tokens[1]).toArray(), env);
                              }
                           }

                        // Vergleichsoperatoren
                        if(condition == null)
                           {
                           // The first comparison keyword found from the left decides the
                           // operator; everything before it is the left operand and everything
                           // after it the right.
                           for(int n=0; n<tokens.length; n++)
                              {
                              if(tokens[n].getType() == 2)
                                 {
                                 String str = tokens[n].getText().toLowerCase();
                                 if(str.equals("eq"))
                                    {
                                    Token [] t0 = Token.head(tokens, n);
                                    Token [] t1 = Token.subArrayAfter(tokens, n);
                                    condition = new EqualsCondition(t0, t1, env);
                                    break;
                                    }
                                 else if(str.equals("ne"))
                                    {
                                    Token [] t0 = Token.head(tokens, n);
                                    Token [] t1 = Token.subArrayAfter(tokens, n);
                                    condition = new NotEqualsCondition(t0, t1, env);
                                    break;
                                    }
                                 else if(str.equals("le"))
                                    {
                                    Token [] t0 = Token.head(tokens, n);
                                    Token [] t1 = Token.subArrayAfter(tokens, n);
                                    condition = new LessEqualCondition(t0, t1, env);
                                    break;
                                    }
                                 else if(str.equals("lt"))
                                    {
                                    Token [] t0 = Token.head(tokens, n);
                                    Token [] t1 = Token.subArrayAfter(tokens, n);
                                    condition = new LessThanCondition(t0, t1, env);
                                    break;
                                    }
                                 else if(str.equals("ge"))
                                    {
                                    Token [] t0 = Token.head(tokens, n);
                                    Token [] t1 = Token.subArrayAfter(tokens, n);
                                    condition = new GreaterOrEqualCondition(t0, t1, env);
                                    break;
                                    }
                                 else if(str.equals("gt"))
                                    {
                                    Token [] t0 = Token.head(tokens, n);
                                    Token [] t1 = Token.subArrayAfter(tokens, n);
                                    condition = new GreaterThanCondition(t0, t1, env);
                                    break;
                                    }
                                 else if(str.equals("in"))
                                    {
                                    Token [] t0;
                                    // in needs three or four tokens and exactly one token before
                                    // it, so the keyword must sit at index 1; otherwise the scan
                                    // goes on to later tokens without a break.
                                    if(
                                          (tokens.length == 3 || tokens.length == 4)
                                       && (t0 = Token.head(tokens, n)).length == 1
                                      )
                                       {
                                       Token [] t1 = Token.subArrayAfter(tokens, n);
                                       condition = new VariableMatchCondition(tokens[0], t1, env);
                                       break;
                                       }
                                    }
                                 else if(str.equals("inlistfile"))
                                    {
                                    // With exactly three tokens, tokens[0] is taken as the name
                                    // and tokens[2] as the file.
                                    if(tokens.length == 3)
                                       {
                                       String name = tokens[0].getText();
                                       String file = tokens[2].getText();
                                       condition = new LrsCheckCondition(name, file, env);
                                       break;
                                       }
                                    }
                                 }
                              } // for
                           } // Vergleichsoperatoren
                        } // Negation
                     } // xor
                  } // or
               } // and
            } // ungleich 0 tokens
         // Any path that leaves condition null, including an unknown single name or an empty
         // expression, ends here.
         if(log.isEnabled() && condition == null)
            log.warning("Invalid condition: " + this.getExpression());
         } // !initialized
      }

   /**
    * check if a statement has not been "hidden" with NOEXPORT.
    * @return true if the statement should be included in export files.
    */
   public final boolean isExported()
      {
      // noExport is only ever set by the FLT pass in init, so other expressions count as exported.
      return !noExport;
      }

   /**
    * check if a statement should be executed.
    * @return true if the statement ist true and should be executed
    */
   public final boolean evaluate()
      {
      boolean success = false;

      // A missing condition counts as false.
      if(condition != null)
         success = condition.evaluate();
      // The progress bar step runs only when the filter does not pass, including when there is no
      // condition.
      if(progressBar != null && !success)
         progressBar.execute();

      return success;
      }

   /**
    * check if a variable has some desired value.
    * @param val the value that needs to be precisely matched
    * @return true if the variable contains the desired value
    */
   public final boolean evaluateWithValue(Value val)
      {
      boolean success = false;

      // Delegates to the condition's matches; false when init built no condition.
      if(condition != null)
         success = condition.matches(val);

      return success;
      }

   /**
    * check if a variable range has an overlap with the allowed range
    * @param min the start of the variable range
    * @param max the end of the variable range
    * @return true if the allowed and expected ranges overlap.
    */
   public final boolean evaluateWithValues(Value min, Value max)
      {
      boolean success = false;

      // Same fallback as evaluateWithValue: no condition means no overlap is reported.
      if(condition != null)
         success = condition.matchesRange(min, max);

      return success;
      }

   /** 
    * get the expression of the condition.
    * @return the filter expression 
    */
   public final String getExpression()
      {
      // Null only if the object was built with a null token array.
      if(tokens == null)
         return null;
      return Token.join(tokens);
      }

   public final String getFilterText()
      {
      // Null unless init found a filter text in an FLT expression.
      return filterText;
      }

   /**
    * the tokens of the condition (without flt, filter text, noexport and changepbar once
    * initialised).
    */
   final Token [] getTokens()
      {
      return tokens;
      }

   /** 
    * get the expression or index of the condition.
    * @return the filter expression or vector of the variable
    */
   public final String getAdjustedExpression()
      {
      // remove optional progress bar expression if present
      String ret = this.getExpression();
      // Cuts from the character before "changepbar" onward, which drops the separator; n > 0
      // leaves an expression that starts with it untouched. After init this only matters for
      // non-FLT expressions, since the FLT pass already removed the clause.
      int n = ret.indexOf("changepbar");
      if(n > 0)
         ret = ret.substring(0, n-1);

      // adjust array notation for vector in @myvar [1] to "myvar $1"
      String s2 = ret.replaceAll("([^\\s\\(\\)]+)\\s*\\[\\s*(\\d+)\\s*\\]", "\"$1 \\$$2\"");
      return s2;
      }

   /** 
    * get the expression of the condition without the `changepbar` part.
    * @return the expression (changepbar has been removed)
    */
   public final String getBaseExpression()
      {
      String ret = this.getExpression();
      // Same cut as in getAdjustedExpression, without the index rewrite.
      int n = ret.indexOf("changepbar");
      if(n > 0)
         ret = ret.substring(0, n-1);
      return ret;
      }
   
   public final CounterItem getProgressBar()
      {
      // Non-null only after init found a changepbar clause with a parsable argument.
      return progressBar;
      }
   }
