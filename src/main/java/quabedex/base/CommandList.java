/*
 * Compiles tokenized script commands into an ordered list of Action objects and later runs them.
 * The constructor walks the top-level tokens and hands each TokenList of type 1 to compile.
 * compile reads the first token's lower-cased text as an action keyword, checks the shape of the
 * remaining tokens and appends a matching Action to m_commands. Accepted forms are a keyword plus
 * one argument token, or the control forms if, if-else, while, for and foreach. execute then calls
 * prepare on every stored action with the interview, and finish calls execute on each, both in the
 * order the actions were compiled.
 */
package quabedex.base;

import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * The action list is the only state, so several compile calls can fill one instance; each call
 * appends and none clears the list.
 */
final class CommandList {
  /**
   * Insertion order is the run order for both passes, so compiling the same command twice adds two
   * entries and both run.
   */
  private LinkedList<Action> m_commands = new LinkedList<Action>();

  /**
   * Each top-level token of type 1 is compiled as one command, so three such tokens yield up to
   * three actions. Any other token type adds nothing and is only logged when logging is enabled.
   */
  CommandList(Token[] tokens, SurveyInterview interview) {
    Logger logger = interview.getLogger();

    for (int index = 0; index < tokens.length; index++) {
      if (tokens[index].getType() == 1) {
        compile(((TokenList) tokens[index]).toArray(), interview);
      } else {
        // An invalid token does not stop the loop; later tokens are still compiled.
        if (logger.isEnabled())
          logger.error("invalid action command");
      }
    }
  }

  /**
   * Leaves the list empty; callers fill it through compile.
   */
  CommandList() {
  }

  /**
   * Failure is reported only through the log. An unknown keyword or a wrong token shape adds
   * nothing and writes an error with the joined tokens if logging is enabled. An empty array, or a
   * first token not of type 2, fails the same way.
   */
  public final void compile(Token[] tokens, SurveyInterview interview) {
    // Resources are read up front because print, printtext, readdatafile and the if-else and while
    // forms hand them to their actions.
    RessourceAccess res = interview.getResources();

    boolean success = false;
    if ((tokens.length > 0) && (tokens[0].getType() == 2)) {
      Logger logger = interview.getLogger();
      // Keyword text is lower-cased before lookup, so the case of the keyword in the script does
      // not matter.
      String actionString = tokens[0].getText().toLowerCase();
      SCRIPT_ACTION action = SurveyInterview.getActionEnum(actionString);
      // A keyword with a single argument token goes here. A type 4 argument goes through the
      // keyword switch below; a type 6 argument is only accepted for performhttprequest.
      if (tokens.length == 2) {
        if (tokens[1].getType() == 4) {
          // Keywords with no case here, including the control keywords, leave success false and
          // fall through to the second switch.
          switch (action) {
            case fromdb: {
              Token[] aba1 = (((TokenList) tokens[1]).toArray());
              // The three-token form uses the texts at positions 0 and 2, and the five-token form
              // also passes position 4. Type 7 tokens at odd positions are matched but never read,
              // and any other shape adds nothing.
              if (Token.matchesTypes(aba1, 2, 7, 3)) {
                DbBackedVariable dbcmd = new DbBackedVariable(aba1[0].getText(), aba1[2].getText());
                addCommand(dbcmd);
                success = true;
              } else if (Token.matchesTypes(aba1, 2, 7, 3, 7, 3)) {
                DbBackedVariable dbcmd = new DbBackedVariable(aba1[0].getText(), aba1[2].getText(), aba1[4].getText());
                addCommand(dbcmd);
                success = true;
              }
            }
            break;
            // For this and most following keywords the argument array goes to the action's
            // constructor without a shape check here, and success is set as soon as the action is
            // added.
            case set: {
              SetAction action2 = new SetAction((((TokenList) tokens[1]).toArray()));
              addCommand(action2);
              success = true;
            }
            break;
            case inc: {
              IncrementAction action2 = new IncrementAction((((TokenList) tokens[1]).toArray()), interview);
              addCommand(action2);
              success = true;
            }
            break;
            case dec: {
              DecAction action2 = new DecAction((((TokenList) tokens[1]).toArray()), interview);
              addCommand(action2);
              success = true;
            }
            break;
            case incquota: {
              IncQuotaAction action2 = new IncQuotaAction((((TokenList) tokens[1]).toArray()), interview);
              addCommand(action2);
              success = true;
            }
            break;
            case decquota: {
              DecQuotaAction action2 = new DecQuotaAction((((TokenList) tokens[1]).toArray()), interview);
              addCommand(action2);
              success = true;
            }
            break;
            case add: {
              AddActionCommand action2 = new quabedex.base.AddActionCommand(((TokenList) tokens[1]).toArray());
              addCommand(action2);
              success = true;
            }
            break;
            case remove: {
              ArrayParamAssignment action2 = new ArrayParamAssignment(actionString, (((TokenList) tokens[1]).toArray()), interview);

              addCommand(action2);
              success = true;
            }
            break;
            case removeduplicates: {
              ArrayClearStatement action2 = new ArrayClearStatement(actionString, (((TokenList) tokens[1]).toArray()), interview);
              addCommand(action2);
              success = true;
            }
            break;
            // This action receives the TokenList itself rather than its array.
            case replaceall: {
              ((TokenList) tokens[1]).toArray();
              ReplaceAll action2 = new ReplaceAll(((TokenList) tokens[1]), interview);
              addCommand(action2);
              success = true;
            }
            break;
            case clear: {
              FlushStatement action2 = new FlushStatement(actionString, (((TokenList) tokens[1]).toArray()), interview);
              addCommand(action2);
              success = true;
            }
            break;
            case loadarray: {
              ArrayListAssignment action2 = new ArrayListAssignment(actionString, (((TokenList) tokens[1]).toArray()), interview);
              addCommand(action2);
              success = true;
            }
            break;
            case lalign: {
              // lalign and ralign use the same ArrayResizeStatement class and differ only in the
              // last argument: 1 here and 2 for ralign.
              ArrayResizeStatement action2 = new ArrayResizeStatement(actionString, (((TokenList) tokens[1]).toArray()), interview, 1);
              addCommand(action2);
              success = true;
            }
            break;
            case ralign: {
              ArrayResizeStatement action2 = new ArrayResizeStatement(actionString, (((TokenList) tokens[1]).toArray()), interview, 2);
              addCommand(action2);
              success = true;
            }
            break;
            case shuffle: {
              ArrayResetStatement action2 = new ArrayResetStatement(actionString, (((TokenList) tokens[1]).toArray()), interview);

              addCommand(action2);
              success = true;
            }
            break;
            case findminvalindex: {
              ArraySecondValueStatement action2 = new ArraySecondValueStatement(actionString, (((TokenList) tokens[1]).toArray()), interview);

              addCommand(action2);

              success = true;
            }
            break;
            case findmaxvalindex: {
              ArrayDestStatement action2 = new ArrayDestStatement(actionString, (((TokenList) tokens[1]).toArray()), interview);

              addCommand(action2);

              success = true;
            }
            break;
            case rotateleft: {
              ArrayOffsetStatement action2 = new ArrayOffsetStatement(actionString, (((TokenList) tokens[1]).toArray()), interview);

              addCommand(action2);

              success = true;
            }
            break;
            case getcountvalue: {
              GetCountValueStatement action2 = new GetCountValueStatement((((TokenList) tokens[1]).toArray()), interview);
              addCommand(action2);

              success = true;
            }
            break;
            case strcutleft: {
              Token[] abc = ((TokenList) tokens[1]).toArray();
              // Needs five tokens of types 2,7,2,7,2 and digits at position 4. For a count text of
              // "3", leftCut is 3 and the action gets the texts at positions 0 and 2. A non-digit
              // count such as "x" adds nothing and leaves success false.
              if (Token.matchesTypes(abc, 2, 7, 2, 7, 2)) {
                if (ComputeParser.isDigits(abc[4].getText())) {
                  int leftCut = ComputeParser.parseIntOrZero(abc[4].getText());
                  DropPrefix  dropPrefix = new DropPrefix(abc[0].getText(), abc[2].getText(), leftCut);
                  addCommand(dropPrefix);
                  success = true;
                }
              }
            }
            break;
            case strcutright: {
              Token[] abc = ((TokenList) tokens[1]).toArray();
              // Same shape and digit check as strcutleft, but it builds a suffix-dropping action
              // instead.
              if (Token.matchesTypes(abc, 2, 7, 2, 7, 2)) {
                if (ComputeParser.isDigits(abc[4].getText())) {
                  int rightCut = ComputeParser.parseIntOrZero(abc[4].getText());
                  DropSuffix  dropSuffix = new DropSuffix(abc[0].getText(), abc[2].getText(), rightCut);
                  addCommand(dropSuffix);
                  success = true;
                }
              }
            }
            break;
            case loadarrayex: {
              ArrayFlagStatement action2 = new ArrayFlagStatement(actionString, (((TokenList) tokens[1]).toArray()), interview);
              addCommand(action2);
              success = true;
            }
            break;
            case syncsort: {
              ArraySortCommand cmd = new ArraySortCommand(((TokenList) tokens[1]).toArray(), interview);
              addCommand(cmd);
              success = true;
            }
            break;
            case changepbar: {
              Token[] params = ((TokenList) tokens[1]).toArray();
              // Takes exactly two parameters. The first must be a TokenList, and its array is
              // passed on; the second's text goes through parseIntOrZero. The action also receives
              // the interview's progress counter.
              if (params.length == 2) {
                int maxval = ComputeParser.parseIntOrZero(params[1].getText());
                addCommand(new CounterItem(((TokenList) params[0]).toArray(), maxval, interview.getProgressCounter()));
                success = true;
              }
            }
            break;
            case print: {
              Token[] aba1 = (((TokenList) tokens[1]).toArray());
              // An empty argument list is rejected, so a print action always gets at least one
              // token.
              if (aba1.length > 0) {
                VariablePrintAction action2 = new VariablePrintAction(aba1, interview, res);
                addCommand(action2);
                success = true;
              }
            }
            break;
            case printtext: {
              // Uses the whole second token's text instead of unpacking it into an array.
              String s = tokens[1].getText();
              LiteralPrintAction action2 = new LiteralPrintAction(s, interview, res);
              addCommand(action2);
              success = true;
            }
            break;
            case exit: {
              ExitCommand action2 = new quabedex.base.ExitCommand(((TokenList) tokens[1]).toArray(), interview);
              addCommand(action2);
              success = true;
            }
            break;
            case load: {
              quabedex.base.LoadCommand l = new quabedex.base.LoadCommand(((TokenList) tokens[1]).toArray(), interview);
              addCommand(l);
              success = true;
            }
            break;
            case setcurrentscreen: {
              SetCurrentScreenAction action2 = new SetCurrentScreenAction(((TokenList) tokens[1]).toArray(), interview);
              addCommand(action2);
              success = true;
            }
            break;
            case setnextscreen: {
              SetNextScreenAction action2 = new SetNextScreenAction(((TokenList) tokens[1]).toArray(), interview);
              addCommand(action2);
              success = true;
            }
            break;
            case settext: {
              SetTextAction action2 = new SetTextAction(((TokenList) tokens[1]).toArray());
              addCommand(action2);
              success = true;
            }
            break;
            case setdecimalseparator: {
              SetDecimalSeparatorAction action2 = new SetDecimalSeparatorAction((((TokenList) tokens[1]).toArray()));
              addCommand(action2);
              success = true;
            }
            break;
            case appendtext: {
              AppendTextCommand action2 = new AppendTextCommand(((TokenList) tokens[1]).toArray());
              addCommand(action2);
              success = true;
            }
            break;
            case setgroupingseparator: {
              SetGroupingSeparatorAction action2 = new SetGroupingSeparatorAction((((TokenList) tokens[1]).toArray()));
              addCommand(action2);
              success = true;
            }
            break;
            case readdatafile: {
              Token[] mytokens = (((TokenList) tokens[1]).toArray());
              // Needs exactly prefix, separator and field. The description comes from the current
              // survey name, not from the script.
              if (mytokens.length == 3) {
                if (mytokens[1].getType() == 7) {
                  String prefix = mytokens[0].getText();
                  String field = mytokens[2].getText();
                  String description = interview.getSurveyName();

                  success = true;
                  VariableTextSetter action2 = new VariableTextSetter(description, prefix, field, res, interview);
                  addCommand(action2);
                }
              }
            }
            break;
            case readrawjsondatafile: {
              Token[] jsontokens = (((TokenList) tokens[1]).toArray());
              // The single token's text is passed as is, unlike readjsondatafile, which prefixes
              // the data directory.
              if (jsontokens.length == 1) {
                String file = jsontokens[0].getText();
                DatabaseDataLoader action2 = new DatabaseDataLoader(file);
                addCommand(action2);
                success = true;
              }
            }
            break;
            case readtextressource: {
              Token[] jsontokens = (((TokenList) tokens[1]).toArray());
              if (jsontokens.length == 1) {
                String file = jsontokens[0].getText();
                ReadTextResourceCommand cmd = new ReadTextResourceCommand(file, interview);
                addCommand(cmd);
                success = true;
              }
            }
            break;
            case readjsondatafile: {
              Token[] jsontokens = (((TokenList) tokens[1]).toArray());
              if (jsontokens.length == 1) {
                // The path is built as data directory, slash, token text: a directory of data and
                // a token of a.json give data/a.json.
                String file = interview.surveyContext.getDataDirectory() + "/" + jsontokens[0].getText();
                FileDataLoader action2 = new FileDataLoader(file);
                addCommand(action2);
                success = true;
              }
            }
            break;
            case writejsontosurvey: {
              Token[] mytokens = ((TokenList) tokens[1]).toArray();
              // Shape 2,7,3,7,4: the name is at position 0, the template at position 2, and
              // position 4 holds a nested list whose tokens become the exported variables.
              if (Token.matchesTypes(mytokens, 2, 7, 3, 7, 4)) {
                String fname = mytokens[0].getText();
                String template = mytokens[2].getText();
                Token[] vars = ((TokenList) mytokens[4]).toArray();
                JsonExport action2 = new JsonExport(fname, template, vars);
                addCommand(action2);
                success = true;
              }
            }
            break;
            case todb: {
              Token[] aba1 = (((TokenList) tokens[1]).toArray());
              if (Token.matchesTypes(aba1, 2, 7, 3)) {
                DatabaseCommand dbcmd = new DatabaseCommand(aba1[0].getText(), aba1[2].getText());
                addCommand(dbcmd);
                success = true;
              } else if (Token.matchesTypes(aba1, 2, 7, 3, 7, 3)) {
                DatabaseCommand dbcmd = new DatabaseCommand(aba1[0].getText(), aba1[2].getText(), aba1[4].getText());
                addCommand(dbcmd);
                success = true;
              }
            }
            break;
            case script: {
              ScriptExecutor script = new ScriptExecutor(((TokenList) tokens[1]).toArray(), interview);
              addCommand(script);
              success = true;
            }
            break;
            case sendmail: {
              Token[] aba1 = (((TokenList) tokens[1]).toArray());
              // Nine tokens alternate with type 7 ones, and the five texts at even positions go to
              // the mail action in order.
              if (Token.matchesTypes(aba1, 2, 7, 2, 7, 3, 7, 3, 7, 3)) {
                SendMailCommand script = new SendMailCommand(aba1[0].getText(), aba1[2].getText(), aba1[4].getText(), aba1[6].getText(), aba1[8].getText());
                addCommand(script);
                success = true;
              }
            }
            break;
            case dialerplaybackon: {
              {
                // Like printtext, this passes the argument's raw text without unpacking it.
                DialerPlaybackOn2 on = new DialerPlaybackOn2(tokens[1].getText());
                addCommand(on);
                success = true;
              }
            }
            break;
            case insertlabels: {
              Token[] aba1 = ((TokenList) tokens[1]).toArray();
              {
                LabelInserter on = new LabelInserter(aba1);
                addCommand(on);
                success = true;
              }
            }
            break;
            case dialerrecordon: {
              {
                DialerRecordOn2 on = new DialerRecordOn2(tokens[1].getText());
                addCommand(on);
                success = true;
              }
            }
            break;
            // dialerrecordoff and dialerplaybackoff ignore the argument's content; they only need
            // a second token of type 4.
            case dialerrecordoff: {
              DialerRecordOff2 off = new DialerRecordOff2();
              addCommand(off);
              success = true;
            }
            break;
            case dialerplaybackoff: {
              WebCatiExporter off = new WebCatiExporter();
              addCommand(off);
              success = true;
            }
            break;
          }
        } else if (tokens[1].getType() == 6 && action == SCRIPT_ACTION.performhttprequest) {
          RemoteDataLoader request = new RemoteDataLoader(((TokenList) tokens[1]).toArray());
          addCommand(request);
          success = true;
        }
      }
      // This switch runs after the first one for every keyword, whatever the token count. It only
      // acts on the control keywords, which need three or five tokens, so a two-token command
      // never gets a second action here.
      switch (action) {
        case if_: {
          // A condition of type 4 followed by a body of type 6 gives a plain branch.
          if (tokens.length == 3) {
            if ((tokens[1].getType() == 4) && (tokens[2].getType() == 6)) {
              BranchAction bra = new BranchAction(((TokenList) tokens[1]).toArray(), ((TokenList) tokens[2]).toArray(), interview);
              addCommand(bra);
              success = true;
            }
          } else if ((tokens.length == 5) && (tokens[1].getType() == 4) && (tokens[2].getType() == 6) && (tokens[3].getType() == 2)) {
            Token nametoken = tokens[3];
            if (nametoken.getText().toLowerCase().equals("else")) {
              if (tokens[4].getType() == 6) {
                success = true;
                Token[] condition = ((TokenList) tokens[1]).toArray();
                // The condition, then-body and else-body go to one CommandBlock together with the
                // resources.
                CommandBlock ca = new CommandBlock(condition, ((TokenList) tokens[2]).toArray(), ((TokenList) tokens[4]).toArray(), interview, res);
                addCommand(ca);
              }
            }
          }
        }
        break;
        case while_: {
          if (tokens.length == 3) {
            if ((tokens[1].getType() == 4) && (tokens[2].getType() == 6)) {
              // The condition and body are passed as arrays, and the loop also gets the resources.
              WhileAction wa = new WhileAction(((TokenList) tokens[1]).toArray(), ((TokenList) tokens[2]).toArray(), interview, res);
              addCommand(wa);
              success = true;
            }
          }
        }
        break;
        case for_: {
          if ((tokens.length == 3) && tokens[1].getType() == 4 && tokens[2].getType() == 6) {
            Token[] banana = ((TokenList) tokens[1]).toArray();
            // expected form: name = start to end
            if (banana.length == 5 && banana[0].getType() == 2 && banana[1].getType() == 8 && banana[2].getType() == 2 && banana[3].hasText("to") && banana[4].getType() == 2) {
              String varname = banana[0].getText();
              // Start and end are kept as text and given to the loop unconverted.
              String start = banana[2].getText();
              String end = banana[4].getText();
              // These checks only log. An existing variable with the same name, or start text
              // equal to end text such as 1 to 1, still builds the loop. With logging off the
              // variable lookup is skipped entirely.
              if (logger.isEnabled()) {
                QuestionVariable variable = interview.findVariable(varname);
                if (variable != null) {
                  logger.error("Variable " + varname + " already exists");
                }
                if (end.equals(start)) {
                  logger.error("Identical start and end in for-loop");
                }
              }
              RangeLoop loop = new RangeLoop(varname, start, end, ((TokenList) tokens[2]).toArray(), interview);
              addCommand(loop);
              success = true;
            }
          }
        }
        break;
        case foreach_: {
          if ((tokens.length == 3) && tokens[1].getType() == 4 && tokens[2].getType() == 6) {
            Token[] banana = ((TokenList) tokens[1]).toArray();
            // Only the first two tokens are checked: a type 2 name, then a type 8 token, and at
            // least one more token must follow. The whole array, those two included, is handed to
            // ListLoop.
            if (banana.length > 2 && banana[0].getType() == 2 && banana[1].getType() == 8) {
              success = true;

              ListLoop listLoop = new ListLoop(banana, ((TokenList) tokens[2]).toArray(), interview);
              addCommand(listLoop);
            }
          }
        }
        break;
      }
    }

    // This final check covers every failing path above, including known keywords whose token shape
    // was rejected.
    if ((!success) && interview.getLogger().isEnabled()) {
      interview.getLogger().error("invalid action command: " + (Token.join(tokens)));
    }
  }

  /**
   * All compiled actions are stored through this single method.
   */
  private void addCommand(Action action) {
    if (m_commands != null) {
      m_commands.add(action);
    }
  }

  /**
   * Despite its name, this only calls prepare on each action with the interview; the actions' own
   * execute runs later in finish.
   */
  public final void execute(SurveyInterview interview) {
    for (Iterator it = m_commands.iterator(); it.hasNext(); ) {
      Action action = (Action) it.next();
      action.prepare(interview);
    }
  }

  /**
   * Calls each action's execute in compile order and, unlike the method above, passes no
   * interview.
   */
  public final void finish() {
    for (Iterator it = m_commands.iterator(); it.hasNext(); ) {
      Action action = (Action) it.next();
      action.execute();
    }
  }
}
