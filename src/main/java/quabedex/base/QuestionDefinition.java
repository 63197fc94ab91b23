/*
 * Builds one question's settings from a sequence of script command lines and then hands them out
 * to the rest of the survey. The constructor reads token lines from the script while it reports an
 * answer, dispatches on the first token's command name, and fills the matching field. The first
 * command it does not accept clears the script's answer and ends parsing, so that line stays with
 * the caller. After the loop, any filters stacked on the survey are merged with the question's own
 * flt condition. Most accessors return fields unchanged; a few add defaults or wrap content, such
 * as the qualified function names, the style and script tags, and the upload limits.
 */
package quabedex.base;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.enums.TEXTFIELD;
import quabedex.base.json.model.Datalist;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import quabedex.base.tokenizer.TokenizerException;

/**
 * question definition parsed from the script. This class accesses other classes in the survey
 */
public final class QuestionDefinition  {

	/**
	 * Taken from the survey in the constructor; most warnings below are only written when it
	 * reports itself enabled.
	 */
	private Logger logger;
	private QTYPE type;
    /**
     * Owning survey; used for command lookup, text elements, function names, the filter stack and
     * the missing text.
     */
    private SurveyInterview survey;
    /**
     * Screen definition passed in as sourceList; stored and returned unchanged.
     */
    private ScreenDefinition dataSource;
    /**
     * number of generated assertions
     */
    private int assertCount = 1;
    /**
     * question ID
     */
    private String name;

    /**
     * survey ID
     */
    private String surveyId;

    /**
     * Raw arguments of the sortid and sortorder commands, kept unparsed.
     */
    private String sortId;
    private String sortOrder;
    /**
     * For the custom type, the text of these specs is registered as a survey text element, and the
     * spec is then set to the value that registration returns.
     */
    private TextFieldSpec exportText;
    private TextFieldSpec exportTitle;

    /**
     * question text
     */
    private String text;
    /**
     * Set by the title command; a second title logs an override warning and replaces the first.
     */
    private String title;

    /**
     * Set by screentext; unlike text and title, a repeated command replaces it without a warning.
     */
    private String screenText;

    /**
     * filter: render question dependent of other variables
     */
    private FilterCondition filter;

    /**
     * assertion statements of the question
     */
    private LinkedList<BaseStatement> assertions;

    /**
     * labels for a question
     */
    private LinkedList<ElementGroup> gridLabels;

    /**
     * list of items for grid questions
     */
    private ElementGroup gridItems;

    /**
     * additional list of labels for an existing question
     */
    private ElementGroup addLabels;

    /**
     * key = start label value, value = element group
     */
    private Map<Integer, ElementGroup> labels;

    /**
     * parameter for alternating display of grid labels
     */
    private int labelRepeat;
    
    /**
     * Copied from defaultRepeat in the constructor; no command changes it.
     */
    private int index;
    
    /**
     * Next suffix for gridlabels group names, starting at 1, so the groups are named <name>_gl1,
     * <name>_gl2 and so on.
     */
    private int gridLabelCount;
    
    /**
     * Set by oversizearray; stays 0 when the command is absent.
     */
    private int oversizeLimit;
    /**
     * Boxed so that null can mean not set; getMaxFileSize then returns its default, and
     * warnIfOverridden only fires on a real second definition.
     */
    private Integer maxFileSize;
    /**
     * Null until the first valid extension is seen; each entry is lowercase with a leading dot,
     * such as ".pdf".
     */
    private List<String> extensions;
    /**
     * Null means unset, in which case getFileViolationMessage supplies a fixed default text.
     */
    private String fileViolationMessage;

    /**
     * Starts at defaultNoMissing and can be changed by the nomissing command in either direction.
     */
    private boolean noMissing;
    
    /**
     * No script command sets this; only setSkipped changes it.
     */
    private boolean skipped;
    
    /**
     * flags
     */
    private boolean bipolar;
    /**
     * Like bipolar, each of these flags is set only by its bare command, given with no arguments.
     */
    private boolean transpose;
    private boolean showAllErrors;
    
    /**
     * Set by repeatgridanchor and posteditable; each is accepted only without arguments.
     */
    private boolean repeatGridAnchor;
    private boolean postEditable;
    
    /**
     * Written by both restrict and griditemrestrict, so whichever comes later in the script wins.
     */
    private FilterCondition restriction;

    /**
     * list of label restriction tokens
     */
    private Token[] gridLabelRestrict;
    
    /**
     * loaded text sources
     */
    private LineBuffer source1;
    /**
     * Filled by the src2 to src4 commands through this survey's label resources.
     */
    private LineBuffer source2;
    private LineBuffer source3;
    private LineBuffer source4;
    
    /**
     * name of pre function
     */
    private String preFunction;
    /**
     * Unqualified function name; getProceedRequestFunction prefixes it with the survey's function
     * name.
     */
    private String proceedRequestFunction;

    /**
     * Raw argument of the label command; a repeated command replaces it without a warning.
     */
    private String label;

    /**
     * Raw argument of sharelabels, stored unparsed.
     */
    private String shareLabels;

    /**
     * Set by showmaxlabels; stays 0 when the command is absent.
     */
    private int maxLabels;
    
    /**
     * additional HTML elements for grid question display
     */
    private String htmlPreLabels;
    /**
     * Set by htmlpostlabels, htmlpretext and htmlposttext; each logs a warning when defined twice.
     */
    private String htmlPostLabels;
    private String htmlPreText;
    private String htmlPostText;
    
    /**
     * Raw content; getCss and getJavascript add the HTML wrapper except in JSON builds.
     */
    private String css;
    private String javascript;
    /**
     * Raw JSON string; it is checked to parse as a map when set, but it is kept even if the check
     * fails.
     */
    private String json;
    /**
     * Parsed from the datalist argument with Gson; only numq questions accept it.
     */
    private Datalist datalist;
    
    /**
     * Help texts for respondent and interviewer, each set by its own command with an override
     * warning.
     */
    private String preHelpText;
    private String postHelpText;
    private String preInterviewerHelpText;
    private String postInterviewerHelpText;
    
    /**
     * Group built by htmllabels with the sublist name <name>_html_ and then renamed to the
     * question name.
     */
    private ElementGroup htmlLabels;

    /**
     * source text replacement map
     */
    private EntityMap replaceMap;

    /**
     * Holds one line per element of the token list given to gridlabelheader or gridlabelfooter.
     */
    private LineBuffer gridLabelHeader;
    private LineBuffer gridLabelFooter;
    /**
     * Set by anchortext with an override warning.
     */
    private String anchorText;
    
    /**
     * Action blocks resolved by ComputeParser.parseArrayRef; a null result is still stored, and
     * the command then counts as not accepted, which ends parsing.
     */
    private ActionWrapper preAssertionAction;
    private ActionWrapper initAction;
    private ActionWrapper continueAction;
    
    /**
     * Raw argument of jshandler.
     */
    private String jsHandler;
    
    /**
     * Set by the coordinates command for openq only; the size defaults to 30, and an argument such
     * as coordinates(40) replaces it.
     */
    private boolean coordinatesEnabled;
    private int coordinateSize;

    /**
     * create question definition from script commands
     */
    public QuestionDefinition(String questionName, QTYPE type, Resettable script, SurveyInterview survey, ScreenDefinition sourceList, 
    		boolean defaultNoMissing, int defaultNumq, int defaultRepeat) {
        
        // The survey must be assigned first, because the logger, the label resources and the
        // survey name are all read from it below.
        this.survey = survey;
        name = questionName;
        this.type = type;
        logger = this.survey.getLogger();

        // Label resources used by the src1 to src4 commands and for logging the datalist file.
        RessourceAccess access = this.survey.surveyContext.getLabelResources();
    	
        surveyId = this.survey.getSurveyName();

        // These containers always exist after construction, even with no matching command, so the
        // getters for assertions, grid labels and the replace map never return null.
        assertions = new LinkedList<BaseStatement>();
        dataSource = sourceList;
        noMissing = defaultNoMissing;

        index = defaultRepeat;
        
        gridLabels = new LinkedList<ElementGroup>();
        replaceMap = new EntityMap();

        // Suffix counter for gridlabels starts at 1; assertCount gets its start value at its
        // declaration.
        gridLabelCount = 1;
        
        // Default size used when coordinates is given without a numeric argument.
        coordinateSize = 30;

        
        
        // Each pass reads one script line; the loop runs until the script reports no answer or a
        // command is rejected.
        while (script.isAnswered()){
        	Token[] tokens = null;
        	try {
				// A tokenizer failure is logged and the line skipped; parsing goes on with the
				// next line.
				tokens = script.getTextToken().toArray();
			} catch (TokenizerException ex) {
				if (logger.isEnabled()) {
					String message = String.format("question definition %s: %s", name, ex.getMessage());
	                logger.warning(message);
				}
			}
        	
        	if (tokens == null) {
        		continue;
        	}
        	
        	// Only accepted commands set this to true; it decides below whether the loop
        	// continues.
        	boolean parsed = false;
            
            // An empty token array neither sets nor rejects anything, so the loop simply moves on.
            if (tokens.length > 0) {
                Token token = tokens[0];
                // Commands are matched case-insensitively by lowering the first token before the
                // lookup.
                String commandName = token.getText().toLowerCase();
                SCRIPT_COMMAND command = SurveyInterview.getCommandEnum(commandName);

                switch (command) {
                    case assert_: {
                        //is an assert statement
                        String countName = name + "_assrt_" + assertCount;
                        // The counter grows before the length check, so every assert line uses up
                        // a number even when it is too short; for question q5 the first two
                        // asserts become q5_assrt_1 and q5_assrt_2.
                        assertCount++;

                        // Needs more than two tokens; the statement is built from the tokens after
                        // the command word.
                        if (tokens.length > 2) {
                            Token[] subTokens = Token.subArrayAfter(tokens, 0);
                            assertions.add(new BaseStatement(
                                    countName, subTokens, 
                                    survey, defaultNumq, name, 2));
                            
                            parsed = true;
                        }

                        break;
                    }
                    case if_: {
                        //is an "if(...) assert ..." statement
                        String countName = name + "_assrt_" + assertCount;
                        // Shares its counter with plain asserts, so the numbering runs on across
                        // both forms.
                        assertCount++;

                        // Accepted only with more than four tokens and with assert, in any case,
                        // as the third token; the full token array, including the leading if, goes
                        // to BaseFilteredStatement.
                        if (tokens.length > 4) {
                            Token cmd = tokens[2];
                            if (cmd.getText().toLowerCase().equals("assert")) {
                                assertions.add(new BaseFilteredStatement(
                                        countName, 
                                        tokens, 
                                        survey, 
                                        defaultNumq,
                                        name, 2));
                                
                                parsed = true;
                            }
                        }
                        break;
                    }
                    case labelrepeat: {
                        // labelrepeat takes one argument, parsed as an integer; the command always
                        // counts as accepted.
                        labelRepeat = ComputeParser.parseIntOrZero(ComputeParser.parseStringArg(tokens, logger));
                        parsed = true;
						break;
                    } case flt: {
                    	// In set-filter-only mode the flt line is consumed but ignored, so it
                    	// neither replaces the filter nor ends the loop.
                    	if (survey.isSetFilterOnly()) {
                    		if (logger.isEnabled()) {
                    			logger.warning("screen/question " + name + ": Flt statement ignored due to setfilteronly=yes;");
                    		}
                    		
                        	parsed = true; // -> anyway, mark as parsed
                    	}
                    	else if (tokens.length > 2) {
                            Token secondToken = tokens[1];
                            // Besides the length check, the second token must have type 8 before
                            // the whole token array becomes the filter condition.
                            if (secondToken.getType() == 8) {
                                QuestionDefinition.warnIfOverridden(logger, commandName, this.filter);
                                filter = new FilterCondition(tokens);
                                parsed = true;
                            }
                        }
                    	
                        break;
                    }
                    case restrict: {
                    	// A null argument leaves the command rejected, which ends parsing.
                    	String rawText = ComputeParser.parseStringArg(tokens, logger);
                    	if (rawText != null) {
                    		restriction = new FilterCondition(rawText);
                    		parsed = true;
                    	}
                    	break;
                    }
                    case preassertionactionblock: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, this.preAssertionAction);
                    	// The old value is overwritten even when the new result is null.
                    	preAssertionAction = ComputeParser.parseArrayRef(tokens, survey);
                    	if (preAssertionAction != null) {
                    		parsed = true;
                    	}
                    	
                    	break;
                    }
                    case initactionblock: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, this.initAction);
                    	initAction = ComputeParser.parseArrayRef(tokens, survey);
                    	if (initAction != null) {
                    		parsed = true;
                    	}
                    	break;
                    }
                    case continueactionblock: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, this.continueAction);
                    	continueAction = ComputeParser.parseArrayRef(tokens, survey);
                    	if (continueAction != null) {
                    		parsed = true;
                    	}
                    	break;
                    }
                    case bipolar: {
                        if (tokens.length == 1) {
                            bipolar = true;
                            parsed = true;
                        }
                        break;
                    }
                    case oversizearray: {
                        // Accepts only a single all-digit element inside one token list; for
                        // oversizearray(12) the limit becomes 12.
                        if (tokens.length == 2 && tokens[1].getType() == 4) {
                            Token[] subTokens = ((TokenList)tokens[1]).toArray();
                            if (subTokens.length == 1   // oversizearray(<number>)
                                    && ComputeParser.isDigits(subTokens[0].getText())) {
                                
                                oversizeLimit = ComputeParser.parseIntOrZero(subTokens[0].getText());
                                parsed = true;
                            }
                        }
                        break;
                    }
                    case maxfilesize: {
						QuestionDefinition.warnIfOverridden(logger, commandName, this.maxFileSize);
						// Only upload questions accept it, and the number must be in the third
						// token; for any other question type the command is rejected.
						if (type == QTYPE.uploadq && Token.matchesTypes(tokens, 2, 8, 2)) {
							String text = tokens[2].getText();
							if (ComputeParser.isDigits(text)) {
								maxFileSize = ComputeParser.parseIntOrZero(text);
								parsed = true;
							}
						}

						break;
					}
                    case extensions: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, this.extensions);
                    	if (type == QTYPE.uploadq && Token.matchesTypes(tokens, 2, 8, 3)) {
                    		// The argument is lowercased and split on whitespace, and each part
                    		// must be letters only; for "PDF jpg tar.gz" the list gets .pdf and
                    		// .jpg, and a warning names tar.gz.
                    		String[] parts = tokens[2].getText().toLowerCase().split("\\s");
                    		for (String extension : parts) {
                    			if (extension.matches("^[a-z]+$")) {
                    				// The list is created when first needed and never reset, so a
                    				// second extensions command adds to the first after its
                    				// override warning.
                    				if (extensions == null) {
                    					extensions = new LinkedList<String>();
                    				}
                    				extensions.add("." + extension);
                    			} else {
                    				logger.warning("invalid extension: " + extension);
                    			}
                    		}
                    		parsed = true;
                    	}
                    	break;
                    }
                    case fileviolation: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, fileViolationMessage);
                    	// Rejected outside upload questions, though the override warning above
                    	// runs first.
                    	if (type == QTYPE.uploadq) {
                    		fileViolationMessage = ComputeParser.parseStringArg(tokens, logger);
                    		parsed = true;
                    	}
                    	break;
                    }
                    case javascript: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, this.javascript);
                    	javascript = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    }
                    case exporttext: {
                    	// No override check runs here, so a repeated exporttext replaces the spec
                    	// silently.
                    	exportText = TextFieldSpec.parse(tokens, logger);
                    	// Custom text is registered with the survey under <name>_exporttext, and
                    	// the spec is updated with the value addTextElement returns.
                    	if (exportText != null && exportText.getType() == TEXTFIELD.custom) {
                    		String varName = name + "_exporttext";
                    		String rawText = exportText.getText();
                    		exportText.setSpec(survey.addTextElement(varName, rawText));
                    	}
                    	parsed = true;
                    	break;
                    } case exporttitle: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, exportTitle);
                    	exportTitle = TextFieldSpec.parse(tokens, logger);
                    	
                    	// Same handling as exporttext, with the element name <name>_exporttitle.
                    	if (exportTitle != null && exportTitle.getType() == TEXTFIELD.custom) {
                    		String varName = name + "_exporttitle";
                    		String rawText = exportTitle.getText();
                    		exportTitle.setSpec(survey.addTextElement(varName, rawText));
                    	}
                    	parsed = true;
                    	break;
                    }
                    case gridlabelrestrict: {
                        // Needs exactly three tokens with a token list last; the list's elements
                        // are stored as the restriction tokens.
                        if (tokens.length == 3 &&
                                tokens[1].getType() == 8 &&       // key=
                                tokens[2].getType() == 4) {       // value is a token list

                            gridLabelRestrict = ((TokenList)tokens[2]).toArray();
                            parsed = true;
                        }
                        break;
                    }
                    case gridlabelfooter: {
                        if (tokens.length == 3 &&
                                tokens[1].getType() == 8 &&       // key=value
                                tokens[2].getType() == 4) {       // value is a token list

                            Token[] subTokens = ((TokenList)tokens[2]).toArray();
                            
                            // A fresh buffer replaces any earlier footer; the text of each element
                            // becomes one line.
                            gridLabelFooter = new LineBuffer();
                            
                            for (int i = 0; i < subTokens.length; i++) {
                            	gridLabelFooter.addLine(subTokens[i].getText());
                            }
                            
                            parsed = true;
                        }
                        
                        break;
                    }
                    case gridlabelheader: {
                        if (tokens.length == 3 &&
                                tokens[1].getType() == 8 &&         //key=value
                                tokens[2].getType() == 4) {         //value is a token list

                            Token[] subTokens = ((TokenList)tokens[2]).toArray();

                            // Same layout as the footer, with one line per list element.
                            gridLabelHeader = new LineBuffer();
                            for (int i = 0; i < subTokens.length; i++) {
                            	gridLabelHeader.addLine(subTokens[i].getText());
                            }

                            parsed = true;
                        }
                        break;
                    }
                    case label: {
                        label = ComputeParser.parseStringArg(tokens, logger);
                        parsed = true;
                        break;
                    } case sharelabels: {
                    	shareLabels = ComputeParser.parseStringArg(tokens, logger);
                        parsed = true;
                    	break;
                    }
                    case repeatgridanchor: {
                        if (tokens.length == 1) {
                            repeatGridAnchor = true;
                            parsed = true;
                        }
                        break;
                    }
                    case posteditable: {
                        if (tokens.length == 1) {
                            postEditable = true;
                            parsed = true;
                        }
                        break;
                    }
                    case transpose: {
                        if (tokens.length == 1) {
                            transpose = true;
                            parsed = true;
                        }
                        break;
                    }
                    case insertlabels: {
                    	// Its result decides whether the command is accepted; parseInsertLabels
                    	// describes the syntax.
                    	parsed = parseInsertLabels(tokens);
                    	break;
                    }
                    case showmaxlabels: {
                    	// Parsed the same way as labelrepeat.
                    	maxLabels = ComputeParser.parseIntOrZero(ComputeParser.parseStringArg(tokens, logger));
                    	parsed = true;
						
                    	break;
                    } case sortid: {
                        sortId = ComputeParser.parseStringArg(tokens, logger);
                        parsed = true;
                        
                        break;
                    } case sortorder: {
                    	sortOrder = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;

                    	break;
                    } case callprefunction: {
                        // Needs exactly two tokens with a token list second; its text is stored as
                        // the function name and is qualified only in the getter.
                        if (tokens.length == 2 && tokens[1].getType() == 4) {
                            preFunction = tokens[1].getText();
                            parsed = true;
                        }
                        break;
                    } case callproceedrequestfunction: {
                        if (tokens.length == 2 && tokens[1].getType() == 4) {
                            proceedRequestFunction = tokens[1].getText();
                            parsed = true;
                        }
                        break;
                    }
                    case coordinates: {
                    	// On a non-openq question the command is consumed with a warning and
                    	// changes nothing.
                    	if (type != QTYPE.openq) {
                    		logger.warning("coordinates works with OpenQ only");
                    	} else {
                    		// Enabled even without an argument, keeping the default size of 30.
                    		coordinatesEnabled = true;
                    		if (tokens.length == 2 && tokens[1].getType() == 4) {
                    			Token[] subTokens = ((TokenList)tokens[1]).toArray();
                    			if (subTokens.length == 1 && ComputeParser.isDigits(subTokens[0].getText())) {
                    				int argValue = ComputeParser.parseIntOrZero(subTokens[0].getText());
                    				coordinateSize = argValue;
                    			}
                    		}
                    	}
                    	parsed = true;
                    	break;
                    } case src1: {
                    	// The argument names what access.loadField reads for this survey.
                    	source1 = access.loadField(surveyId, ComputeParser.parseStringArg(tokens, logger));
                    	parsed = true;
                    	break;
                    } case src2: {
                    	source2 = access.loadField(surveyId, ComputeParser.parseStringArg(tokens, logger));
                    	parsed = true;
                    	break;
                    } case src3: {
                    	source3 = access.loadField(surveyId, ComputeParser.parseStringArg(tokens, logger));
                    	parsed = true;
                    	break;
                    } case src4: {
                    	source4 = access.loadField(surveyId, ComputeParser.parseStringArg(tokens, logger));
                    	parsed = true;
                    	break;
                    } case srcreplace: {
                    	// Needs exactly four tokens with a type 8 token in third place; the second
                    	// token becomes the key and the fourth its replacement in replaceMap.
                    	if (tokens.length == 4 &&
                                tokens[2].getType() == 8) {         //key=value
                    		
                    		String key = tokens[1].getText();
                    		String replace = tokens[3].getText();
                    		replaceMap.add(key, replace);
                    		parsed = true;
                    	}
                    	break;
                    } case anchortext: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, anchorText);
                    	anchorText = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    } case addlabels: {
                        // Accepted even when the group is null; a non-null group is renamed to the
                        // question's name.
                        addLabels = ComputeParser.buildCopyDefinitionNoNull(tokens, name, survey);
                        if (addLabels != null) {
                        	addLabels.setName(name);
                        }
                        parsed = true;
                        break;
                    } case griditemrestrict: {
                        String rawText = ComputeParser.parseStringArg(tokens, logger);
                        if (rawText != null) {
                            
                            // Shares the restriction field with restrict.
                            restriction = new FilterCondition(rawText);
                            parsed = true;
                        }
                        break;
                    } case htmllabels: {
                    	String sublist = name + "_html_";
                    	// The group is renamed to the question name right after it is built.
                    	htmlLabels = ComputeParser.buildCopyDefinitionNamed(tokens, name, sublist, survey);
                        htmlLabels.setName(name);
                        parsed = true;
                        break;
                    } case labels: {
                    	// labels and griditems both write gridItems; only labels renames the
                    	// group, and only when it is non-null.
                    	QuestionDefinition.warnIfOverridden(logger, commandName, gridItems);
                    	gridItems = ComputeParser.buildCopyDefinitionNoNull(tokens, name, survey);
                    	if (gridItems != null) {
                    		gridItems.setName(name);
                    	}
                    	parsed = true;
                        break;
                    } case postinterviewerhelptext: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, postInterviewerHelpText);
                    	postInterviewerHelpText = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    } case posthelptext: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, postHelpText);
                    	postHelpText = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    } case preinterviewerhelptext: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, preInterviewerHelpText);
                    	preInterviewerHelpText = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    } case prehelptext: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, preHelpText);
                    	preHelpText = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    } case jshandler: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, jsHandler);
                    	jsHandler = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    } case datalist: {
                    	// On a non-numq question the command is consumed with an error, and
                    	// nothing is parsed.
                    	if (type != QTYPE.numq) {
                    		if (logger.isEnabled()) {
                    			logger.error("datalist is applicable to GNumQ only");
                    		}
                    		parsed = true;
                    		break;
                    	}
                    	QuestionDefinition.warnIfOverridden(logger, commandName, datalist);
                    	String content = ComputeParser.parseStringArg(tokens, logger);
                    	
                    	try {
                    		// Gson maps the argument onto Datalist; on any exception only a
                    		// warning is logged, and the field keeps its previous value.
                    		Gson gson = new Gson();
                    		datalist = gson.fromJson(content, Datalist.class);
                    	} catch (Exception ex) {
                    		if (logger.isEnabled()) {
                    			logger.warning("Invalid datalist syntax: " + content);
                    		}
                    	}
                    	
                    	// When parsing succeeded and logging is on, the datalist file is reported
                    	// through the label resources.
                    	if (datalist != null && logger.isEnabled()) {
                    		access.logMessage(logger, surveyId, datalist.getFile());
                    	}
                    	
                    	parsed = true;
                    	break;
                    } case json: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, json);
                    	json = ComputeParser.parseStringArg(tokens, logger);
                    	
                    	// syntax check only
                    	try {
                    		Gson gson = new Gson();
                    		// The parsed map is discarded; this only checks that the text parses
                    		// as a JSON object, and the string is stored either way.
                    		gson.fromJson(json, Map.class);
                    	} catch (Exception ex) {
                    		if (logger.isEnabled()) {
                    			logger.error("Invalid Json content: " + json);
                    		}
                    	}
                    	
                    	parsed = true;
                    	break;
                    } case css: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, css);
                    	css = ComputeParser.parseStringArg(tokens, logger);
                    	
                    	parsed = true;
                    	break;
                    } case showallerrors: {
                    	if (tokens.length == 1) {
                    		showAllErrors = true;
                    		parsed = true;
                    	}
                    	break;
                    } case text: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, text);
                    	text = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    }
                    case title: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, title);
                    	title = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    }
                    case screentext: {
                    	screenText = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    }
                    case gridlabels: {
                        // Each gridlabels line adds a new group named with the current counter,
                        // for example q5_gl1 and then q5_gl2, instead of replacing the last one.
                        gridLabels.add(ComputeParser.buildCopyDefinitionNamed(tokens, name, 
                        		name + "_gl" + gridLabelCount, survey));
                        
                        gridLabelCount++;
                        parsed = true;
                        break;
                    } case htmlprelabels: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, htmlPreLabels);
                    	htmlPreLabels = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    } case htmlpostlabels: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, htmlPostLabels);
                    	htmlPostLabels = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    } case htmlpretext: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, htmlPreText);
                    	htmlPreText = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    } case htmlposttext: {
                    	QuestionDefinition.warnIfOverridden(logger, commandName, htmlPostText);
                    	htmlPostText = ComputeParser.parseStringArg(tokens, logger);
                    	parsed = true;
                    	break;
                    } case griditems: {
                        // Also overrides a gridItems value set by labels, and the group keeps the
                        // name buildCopyDefinition gives it.
                        QuestionDefinition.warnIfOverridden(logger, commandName, gridItems);
                        gridItems = ComputeParser.buildCopyDefinition(tokens, name, survey);
                        parsed = true;
                        break;
                    } case nomissing: {
                        // A bare nomissing sets the flag; an argument is read as yes or no, so a
                        // no argument can clear a true default.
                        if (tokens.length == 1) {
                            
                            noMissing = true;
                            parsed = true;
                            
                        } else {
                            
                            String value = ComputeParser.parseStringArg(tokens, logger);
                            noMissing = ComputeParser.parseYesNo(value, logger);
                            parsed = true;
                            
                        }
                        
                        
                        break; 
                    }
                    // Any command without a case here is rejected.
                    default:
                    	parsed = false;
                    	break;
                }//command switch
                
                // Every accepted command is printed as a plain line.
                if (parsed && logger.isEnabled()) {
                    logger.println((Object) ("   command:" + commandName));
                }
            
                if (!parsed) {
                	//abort in case of unknown command -> still available for second evaluation
                	script.clearAnswer();
                	break;
                }
            }//has tokens
        }
        
        // Filters stacked on the survey are combined with the question's own condition, which is
        // first initialised with the survey; when the stack is empty, the own condition is kept as
        // parsed and not initialised here.
        LinkedList<Filter> filterList = survey.getFilterStack(); 
        if (!filterList.isEmpty()) {
            if(filter != null) {
                filter.init(survey);
            }
            
            // buildFilter receives the survey's stack and the question's own filter, which may be
            // null.
            filter = Filter.buildFilter(filterList, filter);
        }
    }
    
    /**
     * Warns when the existing value is not null, so callers must pass the field before assigning
     * the new value; the first definition never warns.
     */
    public static void warnIfOverridden(Logger logger, String commandName, Object testObject) {
        if (logger.isEnabled() && testObject != null) {
            String message = String.format("%s [%s]", 
                    "Several overriding definitions", commandName);
            
            logger.warning(message);
        }
    }
    
    /**
     * @return global missing text of the survey
     */
    public final String getMissingText() {
    	// Delegates to the survey; the question keeps no missing text of its own.
    	return survey.getMissingText();
	}
    
    /**
     * @return qualified name of the pre function
     */
    public final String getPreFunction() {
        // Returns null when no callprefunction was given; otherwise it joins the survey's function
        // name and this name with @, such as srv@check for srv and check.
        if (preFunction == null) {
            return null;
        }
        
        return survey.getFunctionName() + "@" + preFunction;
    }

    public final String getProceedRequestFunction() {
    	// Uses the same qualification as getPreFunction, applied to the callproceedrequestfunction
    	// name.
    	if (proceedRequestFunction == null) {
            return null;
        }
        
        return survey.getFunctionName() + "@" + proceedRequestFunction;
	}

	/** 
     * parses insertLabels(<minvalue>,{<labels>},...)
     * @return false if the statement is invalid
     */
    private boolean parseInsertLabels(Token[] tokens) {
        // Starts true, so a statement that fails the shape check below still counts as accepted.
        boolean parsed = true;
        //key = start label value
        labels = new TreeMap<Integer, ElementGroup>();
        // The map is replaced on every call, and as a TreeMap it returns the blocks sorted by
        // start value, whatever their order in the script.
        if (tokens[1].getType() == 8 && tokens.length > 3) {
            int i = 2;
            // Stops one token short of the end, because each block needs a start value and a token
            // list after it.
            while (i < tokens.length - 1) {
                boolean blockFound = false;
                //token = start label value of the new label block
                if (tokens[i].getType() == 2 && ComputeParser.isDigits(tokens[i].getText())) {

                    // The start value must be a type 2 token made of digits; for 10 followed by a
                    // list, the list is stored under key 10.
                    String numValue = tokens[i].getText();
                    int intVal = ComputeParser.parseIntOrZero(numValue);
                    // A repeated start value ends parsing with a warning; blocks already stored
                    // remain, and the method returns true.
                    if (labels.get(new Integer(numValue)) != null) {

                    	if (survey.getLogger().isEnabled()) {
                    		String message = "error in insertLabels: duplicate start label value: " + intVal;
                    		survey.getLogger().warning(message);
                    	}
                        return parsed;
                    }

                    i++;
                    // The next token must be a token list; its elements become an ElementGroup
                    // named after the question.
                    if (tokens[i].getType() == 4) {

                        Token[] tokenList = ((TokenList)tokens[i]).toArray();
                        ElementGroup labelList = new ElementGroup(name, tokenList, name, survey, null, false);
                        labels.put(new Integer(intVal), labelList);
                        i++;
                        blockFound = true;
                    }
                }

                // A block without a digit start value and a following list makes the whole command
                // rejected, although earlier blocks remain in the map.
                if (!blockFound) {
                    parsed = false;

                    if (survey.getLogger().isEnabled()) {
                    	String message = name + ": invalid insertLabels statement";
                        survey.getLogger().warning(message);
                    }

                    break;
                }
            }
        }

        
        return parsed;
    }
    
    //getters
    
    public final String getName() {
    	return name;
    }
    
    public final String getText() {
    	return text;
    }
    
    public final String getTitle() {
		return title;
	}
    
    /**
     * Returns null when unset, the raw CSS in JSON builds, and otherwise the CSS inside a style
     * element.
     */
    public final String getCss() {
		if (css == null) {
			return null;
		}
		
		if (BuildFlags.isJsonBuild()) {
			return css;
		}
		
		return String.format("<style type='text/css'>%s</style>", css);
	}
    
    /**
     * Follows the same pattern as getCss, wrapping the code in a script element outside JSON
     * builds.
     */
    public final String getJavascript() {
		if (javascript == null) {
			return null;
		}
		
		if (BuildFlags.isJsonBuild()) {
			return javascript;
		}
		
		return String.format("<script type='text/javascript'>%s</script>", javascript);
	}
    
    public final String getJson() {
    	return json;
    }
    
    public final Datalist getDatalist() {
    	return datalist;
    }

    public final String getScreenText() {
        return screenText;
    }
    
    public final ElementGroup getGridItems() {
		return gridItems;
		
	}
    
    public final ElementGroup getAddLabels() {
    	return addLabels;
    }
    
    public final FilterCondition getFilter() {
        return filter;
    }
    
    /**
     * Returns the field's own list, so callers that change it change this question.
     */
    public final LinkedList<BaseStatement> getAssertions() {
        return assertions;
    }
    
    public final QTYPE getType() {
    	return type;
    }
    
    /**
     * @return list of enumerated list of labels
     */
    public final LinkedList<ElementGroup> getGridLabels() {
		return gridLabels;
	}
    
    /**
     * Null unless an insertlabels command was parsed; the keys come out in ascending order.
     */
    public final Map<Integer, ElementGroup> getLabels() {
    	return labels;
    }
    
    /**
     * Elements of the gridlabelrestrict token list, or null when that command is absent.
     */
    public final Token[] getGridLabelRestrict() {
		return gridLabelRestrict;
	}

    public final boolean isNoMissing() {
        return noMissing;
    }

    public final boolean isSkipped() {
		return skipped;
	}

    /**
     * The only writer of skipped.
     */
    public final void setSkipped(boolean value) {
        skipped = value;
    }
    
    public final FilterCondition getRestriction() {
		return restriction;
	}

    public final String getSortId() {
        return sortId;
    }
    
    public final String getSortOrder() {
        return sortOrder;
    }

    public final int getLabelRepeat() {
        return labelRepeat;
    }
    
    public final boolean isBipolar() {
		return bipolar;
	}
    
    public final boolean isTranspose() {
        return transpose;
    }
    
    public final LineBuffer getSource1() {
		return source1;
	}
    
    public final LineBuffer getSource2() {
		return source2;
	}
    
    public final LineBuffer getSource3() {
		return source3;
	}
    
    public final LineBuffer getSource4() {
		return source4;
	}

    public final String getLabel() {
    	return label;
    }
    
    public final String getHtmlPreLabels() {
		return htmlPreLabels;
	}
    
    public final String getHtmlPostLabels() {
		return htmlPostLabels;
	}
    
    public final String getHtmlPreText() {
		return htmlPreText;
	}
    
    public final String getPreHelpText() {
		return preHelpText;
	}
    
    public final String getPostHelpText() {
		return postHelpText;
	}
    
    public final String getPreInterviewerHelpText() {
		return preInterviewerHelpText;
	}
    
    public final String getPostInterviewerHelpText() {
		return postInterviewerHelpText;
	}

    public final String getHtmlPostText() {
		return htmlPostText;
	}

    public final ElementGroup getHtmlLabels() {
		return htmlLabels;
	}

    /**
     * The map filled by srcreplace; it is empty when no such command appeared.
     */
    public final EntityMap getReplaceMap() {
		return replaceMap;
	}

    public final int getMaxLabels() {
		return maxLabels;
	}

    public final SurveyInterview getSurvey() {
        return survey;
    }

    public final LineBuffer getGridLabelFooter() {
		return gridLabelFooter;
	}

    public final LineBuffer getGridLabelHeader() {
		return gridLabelHeader;
	}

    public final String getAnchorText() {
		return anchorText;
	}

    public final boolean isCoordinatesEnabled() {
		return coordinatesEnabled;
	}

    /**
     * 30 unless coordinates gave a numeric argument.
     */
    public final int getCoordinateSize() {
		return coordinateSize;
	}

    public final ActionWrapper getPreAssertionAction() {
		return preAssertionAction;
	}

    public final ActionWrapper getInitAction() {
		return initAction;
	}

    public final ActionWrapper getContinueAction() {
		return continueAction;
	}

    public final ScreenDefinition getDataSource() {
		return dataSource;
	}

    public final String getJsHandler() {
		return jsHandler;
	}

    public final boolean isShowAllErrors() {
		return showAllErrors;
	}

    public final boolean isPostEditable() {
		return postEditable;
	}

    public final boolean isRepeatGridAnchor() {
    	return repeatGridAnchor;
    }
    
    public final String getShareLabels() {
		return shareLabels;
	}
    
    /**
     * @return oversize limit
     */
	public final int getOversizeLimit() {
		return oversizeLimit;
	}

	/**
	 * The defaultRepeat value passed to the constructor.
	 */
	public final int getIndex() {
		return index;
	}

	public final TextFieldSpec getExportText() {
		return exportText;
	}

	public final TextFieldSpec getExportTitle() {
		return exportTitle;
	}

	public final int getMaxFileSize() {
		// Falls back to 256 when no maxfilesize command set a value.
		if (maxFileSize == null) {
			return 256;
		}
		
		return maxFileSize;
	}

	public final List<String> getExtensions() {
		// A new empty list is returned on each call when no extensions were set, so adding to it
		// does not change this question.
		if (extensions == null) {
			return new LinkedList<String>(); //note empty list is allowed
		}
		
		return extensions;
	}

	public final String getFileViolationMessage() {
		if (fileViolationMessage == null) {
			//note default message if statement is omitted
			return "Forbidden file type or maximum file size exceeded.";
		}
		
		return fileViolationMessage;
	}

}
