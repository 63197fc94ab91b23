/*
 * Combines a message sink with abstract hooks: messages go to the TextPrinter given at
 * construction, error-level ones are counted, and subclasses supply the builders that turn
 * questions, tokens and screen definitions into Screen2 and ScreenPart objects and write screens
 * out. The counter only grows, so once error(), errorAt(), report() or debug() has printed an
 * error, hasErrors() stays true for the logger's lifetime. detectCharset is a standalone static
 * helper built on ICU's CharsetDetector.
 */
package quabedex.base;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;

import quabedex.base.json.export.ElementList;
import quabedex.base.tokenizer.Token;

public abstract class Logger {
	/**
	 * Receives every line this logger prints; it is set only in the constructor.
	 */
	private TextPrinter printer;
	/**
	 * Incremented by error() and errorAt(); warning(), print() and println() leave it unchanged.
	 */
	private int errorCount;
	
	public Logger(TextPrinter printer) {
		this.printer=printer;
	}

    /**
     * Detect the charset of a file.
     * 
     * @param file
     * @return string containing the charset. When the charset could not be recognized, null is returned.
     */
    public static String detectCharset(File file) {
    	// Returns null for directories and missing paths without reading anything.
    	if (file.isFile() && file.exists()) {
    		 CharsetDetector detector = new CharsetDetector();
    		 CharsetMatch match = null;
    		 
    		 InputStream is = null;
    		 try {
    			 is = new BufferedInputStream(new FileInputStream(file));
                 detector.setText(is);
                 match = detector.detect();
             } catch (Exception e) {
                 // Any read or detection failure leaves match null, so the method ends up
                 // returning null.
                 e.printStackTrace();
             } finally {
                 if (is != null) {
                     try {
                         is.close();
                     } catch (IOException e) {
                         e.printStackTrace();
                     }
                 }
             }
    		
    		 // ICU rates confidence from 0 to 100; a best guess rated below 10, such as 7, is
    		 // treated as unrecognized and yields null.
    		 if (match != null && match.getConfidence() >= 10) {
    			 return match.getName();
    		 }
    	}
         return null;
    }
	
	/**
	 * Subclasses override this to enable debug() output and the extra checks that other classes
	 * run when it returns true.
	 */
	public boolean isDebug() {
		return false;
	}

	/**
	 * Whether problems found in a script are reported; true for the script check.
	 */
	public boolean isEnabled() {
		return false;
	}

	/**
	 * @return true once an error has been reported through this logger
	 */
	public final boolean hasErrors() {
		return errorCount > 0;
	}

	public final void print(Object object) {
		// The object must be non-null, since its toString() is called directly.
		printer.print(object.toString());
	}

	public final void println(Object object) {
		printer.println(object.toString());
	}

	/**
	 * Every call counts toward hasErrors(), even when the same text is reported more than once.
	 */
	public final void error(String text) {
		errorCount++;
		printer.println("Error: " + text);
	}

	public final void report(Exception e) {
		error(e.toString());
	}

	/**
	 * @return the error line that error() prints, for writing it to another output
	 */
	public final String formatError(String text) {
		// Builds the same prefixed line as error() without printing it or changing the error
		// count.
		return "Error: " + text;
	}

	public final void debug(String text) {
		// Debug text is routed through error(), so in debug mode it carries the Error prefix and
		// also raises the error count.
		if (isDebug()) {
			error(text);
		}
	}

	public final void errorAt(String text, String filename, int linenr) {
		// For example, errorAt("unknown variable", "main.q", 12) prints "Error: unknown variable
		// (main.q:12)" and counts as one error.
		String result = String.format("%s: %s (%s:%d)", "Error", text, filename, linenr);
		errorCount++;
		printer.println(result);
	}

	public final void warning(String text) {
		// Warnings are printed but not counted, so they never make hasErrors() true.
		printer.println("Warning: " + text);
	}

	public final TextPrinter getPrinter() {
		return(printer);
	}
	
	public abstract Screen2 createScreen(String id,QuestionDefinition qDef,Token[] tokens,Map<String,AbstractQuestion2> qMap,SurveyInterview interview,RessourceAccess ra,ScreenDefinition sDef);
	
	public abstract Screen2 createQuestionScreen(AbstractQuestion2 q,SurveyInterview interview);
	
	public abstract ScreenPart parseScreenPart(Screen2 parent,Token[] tokens,Map<String,AbstractQuestion2> qMap, ScreenDefinition sDef,ElementList list);
	
	public abstract ScreenPart parseScreenPartAlt(Screen2 parent,Token[] tokens,Map<String,AbstractQuestion2> qMap, ScreenDefinition sDef,ElementList list);
	
	public abstract ScreenPart parseSingle(SingleQuestion q,ScreenDefinition screenDef,SurveyInterview interview);
	
	public abstract ScreenPart parseMulti(QuestionMulti q,ScreenDefinition sDef,SurveyInterview interview);
	
	public abstract ScreenPart parseOpen(OpenQuestion q,ScreenDefinition sDef);
	
	public abstract ScreenPart parseStem(StemQuestion q,ScreenDefinition sDef);
	
	public abstract ScreenPart parseNum(NumQuestion q,ScreenDefinition sDef,SurveyInterview interview);
	
	public abstract ScreenPart parseSingleGrid(SingleGridQuestion q,ScreenDefinition screenDef,SurveyInterview interview);
	
	public abstract ScreenPart parseMultiGrid(QuestionMultiGrid q,ScreenDefinition screenDef,SurveyInterview interview);
	
    public abstract ScreenPart parseOpenText(OpenTextQuestion q,ScreenDefinition screenDef);
    
    public abstract ScreenPart parseList(ListQuestion q,ScreenDefinition screenDef);
    
	public abstract void writeScreen(Screen2 scr, PrintWriter pw, String tokenId, String surveyTitle, String interNum,ForwardEntity msgBag,int curPos);
	
	public abstract String convertText(String text);

	/**
	 * Frames an already rendered page for the client; an HTML page goes out as it is.
	 */
	public String toFrameJson(String page) {
		// The default returns the page unchanged; subclasses may override it to wrap the page in
		// another form.
		return page;
	}
}
