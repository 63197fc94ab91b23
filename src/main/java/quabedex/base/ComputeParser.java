package quabedex.base;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;

import quabedex.base.enums.COMPUTE_ACTION;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import quabedex.base.tokenizer.WordToken;

/**
 * Static helpers that turn compute definitions, copy actions and small argument forms into runtime
 * objects; an instance only appends to a project action log.
 */
public class ComputeParser {

	private String basePath;
	private Logger logger;

	ComputeParser(String basePath, Logger logger) {

		this.basePath = basePath;
		this.logger = logger;
	}

	/**
	 * Synchronized so concurrent appends to the same log file do not interleave; opens in append
	 * mode and adds a newline after each message.
	 */
	public final synchronized void appendLog(String project, String msg) {

		File writeIt = RessourceAccessImpl.buildPath(new String[] { this.basePath, project, "text", "actionlog.txt" });
		FileWriter writer = null;

		try {

			writer = new FileWriter(writeIt,true);
			writer.write(msg);
			writer.write("\n");

		} catch (IOException ioe) {
			logger.report(ioe);
		} finally {

			// Close in finally so the file handle is released even when the write fails.
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * evaluate a compute definition that is given as plain text
	 * @param definition
	 * @param context
	 * @return
	 */
	public static Variable parseDefinition(String definition, SurveyInterview context) {

		// The whole text is wrapped as one word token, so parseCompute receives a single token and
		// must split or resolve it itself.
		Token[] defArray = new Token[1];
		defArray[0] = new WordToken(definition);
		return parseCompute(defArray,context);
	}

	/**
	 * recursive function to produce the variable instance
	 * 
	 * @param tokens
	 * 	the definition currently in processing
	 * @param context
	 * @return
	 */
	public static Variable parseCompute(Token[] tokens, SurveyInterview context) {

		Variable result = null;
		Logger logger = context.getLogger();
		Token[] definition = tokens;

		// A single list token (type 4) is unwrapped so a parenthesised definition is parsed by its
		// contents.
		if(tokens.length == 1 && tokens[0].getType() == 4) {
			tokens = ((TokenList)tokens[0]).toArray();
		}

		// Two-token input is normalized first; the result may have a different length, so the
		// branches below test the normalized array.
		if(tokens.length == 2) {
			tokens = Token.mergeNegatives(tokens);
		}

		if( tokens.length  == 1) {

			// variable or const val
			String value = tokens[0].getText();

			// Anything Double.parseDouble accepts becomes a constant; every other single word is
			// looked up as a variable and may yield null.
			if(isNumeric(value)) {
				result = new ConstVariable(new Value(value),context);
			}
			else {

				result = context.getVariable(value);
			}

		} else if (tokens.length == 2) {

			// it's an exec
			if(tokens[1].getType() == 5) {

				String qName = tokens[0].getText();
				QuestionVariable question = context.findVariable(qName);
				Token[] args = ((TokenList)tokens[1]).toArray();

				if(question != null) {

					if(question.isArray()) {
						result = new ArrayElement((RenderableItem)question,args,context);
					} else {

						if(logger.isEnabled()) logger.error("Invalid array access, variable is not an array:" + question.getName());
					}
				}
				else {

					// try global array
					VariableArray ar = context.getVarArray(tokens[0].getText());
					if(ar != null) {
						result = new IndexedVariable(ar,args,context);
					}
					else if (logger.isEnabled()) {
						logger.error("Invalid definition: " + Token.join(tokens));
					}
				}

			} else if (tokens[1].getType() == 4){

				String actionKey = tokens[0].getText().toLowerCase();
				COMPUTE_ACTION action = null;
				try {
					// Unknown function names map to COMPUTE_ACTION.unknown instead of throwing, so
					// they fall through to a null result.
					action = COMPUTE_ACTION.valueOf(actionKey);
				}catch(Exception e) {
					action = COMPUTE_ACTION.unknown;
				}

				Token[] params = ((TokenList)tokens[1]).toArray();

				// These three functions accept any parameter count; the switches below only apply
				// when this one produced nothing.
				switch (action) {

				case tomillis:
					result = new ToMillisVariable(params, context);
					break;
				case regexp:
					result = new RegExpVariable(params, context);
					break;
				case strcmp:
					result = new StrCmpVariable(params, context);
					break;
				default:
					// nothing to do
					break;
				}

				if(result == null) {

					if(params.length == 1 || params.length == 2) {

						switch (action) {

						case timessent:
							result = new TimesSentVariable(params, context);
							break;
						case round:
							result = new RoundVariable(params, context);
							break;
						case hasmediaupload:
							result = new MediaExistsCheck(params, context);
							break;
						case target:
							result = new ArgValueVariable(params, context);
							break;
						case num:
							result = new ArrayLengthCompute(params, context);
							break;
						case size:
							result = new LengthVariable(params,context);
							break;
						case hasduplicatevalues:
							result = new DuplicateValueCheck(params, context);
							break;
						case strlen:
							result = new StrLenVariable(params, context);
							break;
						case numcoords:
							result = new NumCoordsCompute(params, context);
							break;
						case max:

							result = new MaxOperation(params, context);
							break;
						default:
							break;
						}
					}
					else if(params.length == 3) {
						switch (action) {
						// Unreachable for regexp and strcmp, since the first switch already built
						// them for every parameter count.
						case regexp:
							result = new RegExpVariable(params, context);
							break;
						case count:
							result = new ArrayDefinition(params, context);
							break;
						case strcmp:
							result = new StrCmpVariable(params, context);
							break;
						case pow:
							result = new PowVariable(params, context);
							break;
						case xcoord:
							result = new XCoordVariable(params, context);
							break;
						case ycoord:
							result = new YCoordVariable(params, context);
							break;
						default:
							break;
						}
					}
				}
			}
		}
		else {

			// mathematical term
			int last = tokens.length - 1;
			// search for the rightmost add, subtract
			for(int i = last;i>=0;i--) {

				if(!tokens[i].hasText("+") && !tokens[i].hasText("-")) {
					continue;
				}

				if(tokens[i].hasText("+")) {

					result = new AddVariable(Token.head(tokens,i),Token.subArrayAfter(tokens,i),context);
				} else if(tokens[i].hasText("-")) {

					result = new SubtractOperation(Token.head(tokens,i),Token.subArrayAfter(tokens,i),context);
				}
				break;
			}

			// search for multiply or division
			if(result == null) {
				for(int i = last;i>=0;i--) {

					if(!tokens[i].hasText("*") && !tokens[i].hasText("/") && !tokens[i].hasText("%")) continue;

					if(tokens[i].hasText("*")) {

						result = new MultiplyOperation(Token.head(tokens,i),Token.subArrayAfter(tokens,i),context);
					}
					if(tokens[i].hasText("/")) {

						result = new DivideOperation(Token.head(tokens,i),Token.subArrayAfter(tokens,i),context);
					}
					if(tokens[i].hasText("%")) {

						result = new ModuloOperation(Token.head(tokens,i),Token.subArrayAfter(tokens,i),context);
					}
					break;
				}
			}

		}

		if(logger.isEnabled()) {
			if(result == null) {

				logger.error("invalid compute defintion: " + Token.join(definition));
			}
		}


		return result;
	}
	
	
	/**
	 * The splitChar argument is ignored; text is always split on '\n'. The first pass counts
	 * breaks to size the array, so "a\nb\n" gives three entries with an empty last one.
	 */
	public static String[] splitLines(String text, char splitChar) {

		int textLen = text.length();
		int splitCount = 0;
		for(int sPos = 0 ; sPos < textLen ; sPos++) {

			if(text.charAt(sPos) == '\n')
				splitCount += 1;
		}


		String[] result = new String[splitCount + 1];
		int current = 0;
		int start = 0;


		for(int sPos = 0 ; sPos < textLen ; sPos++) {

			if(text.charAt(sPos) == '\n') {

				result[current] = text.substring(start, sPos);
				current += 1;
				start = sPos + 1;
			}
		}

		result[current] = text.substring(start, textLen);

		return result;
	}

	/**
	 * @param textLines
	 * @param context
	 * @return 2d array of parsed compute lines
	 */
	public static List<Variable[]> parseLines(LineBuffer textLines, SurveyInterview context) {

		List<Variable[]> result = new LinkedList<>();

		// Rewinds first so the whole buffer is parsed regardless of an earlier read position.
		textLines.rewind();

		while(textLines.hasNext()) {

			String line = textLines.nextLine();
			// Only the first colon splits the line; any later colons stay in the value part.
			int delim = line.indexOf(':');

			if(delim >= 0) {

				// delimiter exists => two variable set
				String nPart = line.substring(0,delim);
				String vPart = line.substring(delim+1);

				Variable[] oneLine = new Variable[2];
				oneLine[0] = parseDefinition(nPart,context);
				oneLine[1] = parseDefinition(vPart,context);

				result.add( oneLine );

			} else {

				// one variable set
				Variable[] oneLine = new Variable[1];
				oneLine[0] = parseDefinition(line,context);

				result.add( oneLine );
			}

		}

		return result;
	}

	/**
	 * build an element group from copy action with a separate label name,
	 * does NOT set a flag to hide it when NULL
	 * @param tokens
	 * @param targetName
	 * @param labelName
	 * @param interview
	 * @return
	 */
	public static ElementGroup buildCopyDefinitionNamed(Token[] tokens, String targetName, String labelName, SurveyInterview interview) {

		return buildCopy(tokens, targetName, labelName, interview, false);
	}

	/**
	 * build an element group from copy action but does NOT set a flag to hide it when NULL
	 * @param tokens
	 * @param targetName
	 * @param interview
	 * @return
	 */
	public static ElementGroup buildCopyDefinitionNoNull(Token[] tokens, String targetName, SurveyInterview interview) {

       return buildCopy(tokens, targetName, targetName, interview, false);
	}

	public static ElementGroup buildCopyDefinition(Token[] tokens, String targetName, SurveyInterview interview) {

	   return buildCopy(tokens, targetName, targetName, interview, true);
	}

	/**
	 * build an element group from copy action
	 * @param tokens
	 * @param targetName
	 * @param labelName
	 * @param interview
	 * @param autohide
	 * @return
	 */
	private static ElementGroup buildCopy(Token[] tokens, String targetName, String labelName, SurveyInterview interview, boolean autohide) {

		ElementGroup result = null;
		Logger logger = interview.getLogger();

		// Token 1 of type 8 introduces an inline element list taken from token 2 on; otherwise the
		// form must be exactly "name copy question".
		if(tokens[1].getType() == 8) {

			Token[] arrayTokens = Token.subArrayAfter(tokens,1);
			result = new ElementGroup(labelName,arrayTokens, targetName, interview, null, autohide);
		} else {

			Token kWord = tokens[1];
			if(kWord.getText().toLowerCase().equals("copy")) {

				if(tokens.length == 3) {

					Question question = (Question)interview.getQuestions().get(tokens[2].getText());
					if(question != null) {

						result = new ElementGroup(labelName, question.getLabels(), targetName, null, interview, autohide);
					} else {
						if(logger.isEnabled()) logger.error("question " + tokens[2].getText() + " not found");
					}
				} else {
					if(logger.isEnabled()) logger.error("invalid syntax: " + Token.join(tokens));
				}
			} else {

				// Only the first token is logged here, not the whole definition.
				if(logger.isEnabled()) logger.error(tokens[0].getText());
			}
		}

		return result;
	}


	public static String parseStringArg(Token[] params, Logger logger) {

		String result = null;
		boolean ok = false;

		// Expects exactly three tokens with the middle of type 8; the third token's text is
		// returned.
		if(params.length == 3 && params[1].getType() == 8) {

			result = params[2].getText();
			ok = true;
		}
		
		if(logger.isEnabled() && !ok) {
			logger.error(params[0].getText());
		}
		
		return result;
	}

	public static String parseQuestionName(Token[] defToken, Logger logger) {

		String result = null;

		if(defToken.length == 2) {

			result = defToken[1].getText();
		}
		else if(logger.isEnabled()) {
			logger.error("invalid question definition: " +  Token.join(defToken));
		}

		return result;
	}

	/**
	 * 
	 * @param arg
	 * 		"yes" or "no"
	 * @param logger
	 * @return true for "yes", false for "no", true otherwise
	 */
	public static boolean parseYesNo(String arg,Logger logger) {

		// Null returns true without logging; any word other than "yes" or "no" is logged and also
		// yields true.
		boolean result = true;
		boolean ok = false;
		
		if(arg != null) {

			if(arg.equals("yes")) {

				result = true;
				ok = true;
			} else if(arg.equals("no")) {

				result = false;
				ok = true;
			}
			if(logger.isEnabled()) {
				if(!ok) {

					logger.error(arg);
				}
			}
		}

		return result;
	}

	/**
	 * try converting a string to int, if that does not work, return -1.
	 * 
	 * @param str
	 * @return
	 */
	public static int parseIntSafe(String str) {
		// -1 is also a valid parsed result, so callers cannot tell it apart from a failure.
		int result = -1;
		try {
			result = Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			// not handled
		}

		return result;
	}
	
	public static String leadingWhitespace(String text) {
		
		String result = "";
		
		for(int i=0;i<text.length();i++) {
			
			String nextChar = text.substring(i, i +1);
			
			if(nextChar.matches("\\s")) {
				result = result.concat(nextChar);
			} else {
				// Setting i past the end stops the loop at the first non-whitespace character.
				i = text.length();
			}
		}
		
		return result;
	}
	/**
	 * try to parse the int in the string, return zero if fails
	 * @param arg
	 * @return
	 */
	public static int parseIntOrZero(String arg) {


		int result = 0;
		// An empty string returns 0 without attempting to parse; a null argument throws.
		if(arg.length() > 0) {
			try {
				result = new Integer(arg);
			} catch (Exception e) {
				// damit kommt man klar
			}
		}
		return result;
	}

	public static long parseLong(String arg) {
		return new Long(arg);
	}
	/**
	 * return an int between min and max
	 * @param min
	 * @param max
	 * @return
	 */
	public static int randomInt(int min, int max) {

		// Both bounds are inclusive: for min 97, max 122 the double lies in [97, 123) and
		// truncates to 97..122. Assumes min <= max.
		double ran = Math.random() * (max - min + 1) + min;
		int result = (int)ran;

		return result;
	}

	/**
	 * create a expression that can produce text
	 * @param interview
	 * @param tokens
	 * @return
	 */
	public static Placeholder createExpression(SurveyInterview interview, Token... tokens) {
		
		Placeholder result = null;
		
		if(tokens != null && tokens.length != 0) {

			// not a variable ref? regard as plain text!
			if(tokens.length == 1 ) {
				
				Token word = tokens[0];
				String value = word.getText();
				
				// Only type 3 is literal text; every other single token or longer sequence becomes
				// a variable expression.
				if(word.getType() == 3) {
					
					result = new LiteralText(value);
					
				} else {
					// it is variable ref..
					result = new VariableExpression(tokens,interview);
				}
			} else {
				// more complex 
				result = new VariableExpression(tokens,interview);
			}
			
		}

		return result;
	}
	
	public static String sanitizeText(String text) {
		
		String result = text.replaceAll("[\\r\\n]"," ");
		// Line breaks become spaces, then double quotes, non-breaking spaces and &quot; become
		// single quotes.
		return result.replaceAll("\"|\u00a0|&quot;", "'");
	}
	
	public static String extractText(String text) {
		
		String result = null;
		
		if(text != null) {
			
			// Jsoup's text() drops leading whitespace, so it is captured from the raw input and
			// prepended.
			result = leadingWhitespace(text) + Jsoup.parse(text).text();
		}
		
		return result;
	}

	/**
	 * exactly consists only of digits 0-9
	 * @param value
	 * @return
	 */
	public static boolean isDigits(String value) {

		boolean result = false;

		int vLen = value.length();

		if(vLen > 0) {

			result = true;
			for(int i=0;i<vLen;i++) {

				char c = value.charAt(i);

				if(c < '0' || c > '9') {

					result = false;
					break;
				}
			}

		}

		return result;
	}

	/**
	 * valid decimal number (digit . digit)
	 * @param value
	 * @return
	 */
	public static boolean isNumeric(String value) {

		// Accepts anything Double.parseDouble does, including signs, exponents and surrounding
		// whitespace; null is reported as false.
		boolean result = true;

		try {

			Double.parseDouble(value);
		} catch(Exception e) {

			result = false;
		}
		
		return result;
	}
	
	public static void deleteRecursive(String pathDir) {
		
		File dir = new File(pathDir);
		if (!dir.exists()) return;
		
		if (dir.isDirectory()) {

			String[] children = dir.list();
			// Files are deleted before their directory, since a non-empty directory cannot be
			// deleted. A plain file path is left untouched.
			for (int i = 0; i < children.length; i++) {
				String childName = pathDir + "/" + children[i];
				File child = new File(childName);
				
				if (child.isDirectory()) {
					
					deleteRecursive(childName);
				} else {
					child.delete();
				}
			}
			dir.delete();
		}		
	}
	
	/**
	 * Creates a String with random letters(-> a-z)
	 * @param length not used, the result always has 20 letters
	 * @return String of letters
	 */
	public static String randomLetters(int length) {
		
		String result = "";
		int i = 0;
		
		while (i < 20) {
			
			result = result + (char)randomInt(97, 122);
			
			i++;
		}
		
		return result;
	}

	/**
	 * is as simple as using Double.parseDouble
	 * @param str
	 * @return
	 */
	public static double parseDouble(String str) {

		return new Double(str);
	}
	
	
	/**
	 * parse parameters of an array reference
	 * 
	 * @param params
	 * @param interview
	 * @return
	 */
	public static ActionWrapper parseArrayRef(Token[] params,SurveyInterview interview) {

		ActionWrapper result = null;

		if(params.length == 3 && params[1].getType() == 8) {

			// target can be either an action or array itself
			
			if(params[2].getType() == 2){
				// array
				result = interview.getActionBlock( params[2].getText() );
			} else if(params[2].getType() == 6) {
				result = new ActionWrapper(((TokenList)params[2]).toArray(),interview);
			}
			
		}

		return result;
	}


	public static String sha1Hex(String what) {

		String result = null;

		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");
			// The length passed is the character count, matching the byte count because ISO-8859-1
			// encodes one byte per character.
			md.update(what.getBytes("iso-8859-1"), 0, what.length());
			byte[] sha1hash = md.digest();

			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < sha1hash.length; ++i) {
				// Each byte yields two lowercase hex digits, high nibble first, so a 20-byte
				// digest gives 40 characters. Any exception leaves the result null.
				int halfbyte = (sha1hash[i] >>> 4) & 0x0F;
				int two_halfs = 0;
				do {
					if ((0 <= halfbyte) && (halfbyte <= 9))
						buf.append((char) ('0' + halfbyte));
					else
						buf.append((char) ('a' + (halfbyte - 10)));
					halfbyte = sha1hash[i] & 0x0F;
				} while(two_halfs++ < 1);
			}
			result = buf.toString();
		} catch (Exception e) {

		}
		
		return result;
	}
	
	private static VarIncExportNode buildExportNode(Block block, VarIncExportNode parent) {
		
		VarIncExportNode result = null;
		
		String filter = null;
		String ruleCode = null;
		FilterCondition condition = block.getFilter();
		
		if(condition != null) {
			
			if(condition.isExported()) {
				filter  = condition.getAdjustedExpression();
				ruleCode = condition.getFilterText();
			} 
		}
		
		result = new VarIncExportNode(parent,block.getName(), filter);
		result.setText(ruleCode);
		
		// A block with a screen becomes a node for that screen, replacing the block node, with one
		// child per question; otherwise children are built recursively.
		if(!block.isFinal()) {
			for(Block b : block.getChildren()) {
				result.addChild(buildExportNode(b,result));
			}
		} else {
			
			Screen2 screen = block.getQuestion();

			filter = null;
			ruleCode = null;
			condition = screen.getRules();
			if(condition != null) {

				if(condition.isExported()) {
					filter  = condition.getAdjustedExpression();
					ruleCode = condition.getFilterText();
				} 
			}
	
			result = new VarIncExportNode(parent,screen.getName(), filter);
			result.setText(ruleCode);
			
			for(AbstractQuestion2 question : screen.getQuestions()) {
				result.addChild(new VarIncExportNode(result, question));
			}
		}
		
		
		return result;
	}
	
	public static void writeExport(LineBuffer buffer, NameTree scope, Block fromBlock) {
		
		VarIncExportNode node = buildExportNode(fromBlock,null);
		buffer.addLines( node.exportLines("",scope));
	}
	
	/**
	 * write export data for a collection of question variables
	 * 
	 * @param collection
	 * @param buffer
	 * @param scope
	 */
	public static void writeCollection(Collection<QuestionVariable> collection, LineBuffer buffer, NameTree scope) {
		
		String qrName;
		int pos;
		List<String> writes = new LinkedList<String>();
		
		int lineCount;
		
		for(QuestionVariable qVar : collection){
			
			qrName = qVar.name;
			
			// Names like "q1.2" collapse to root "q1" so each root question is written only once;
			// open-label variables are skipped.
			if((pos=qVar.name.indexOf("."))>0) qrName = qrName.substring(0, pos);
			
			// multiples reference question root only once
			if(!writes.contains(qrName) && qVar.varType != Variable.VARTYPE.OPENLABEL) {

				// remember how many data lines we have in buffer
				lineCount = buffer.size();
				
				writes.add(qrName);
				qVar.writeSpec(buffer, scope,"", false);
				
				// A blank separator line is added only when the export actually wrote lines.
				if(buffer.size() > lineCount) {
					
					buffer.addLine("");
				}

			} 
		}
	}
}
