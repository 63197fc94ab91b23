/*
 * Counts the coordinates stored as a JSON list in an open question's answer text. The constructor
 * resolves the question once from a single type-2 name token. getValue parses the current answer
 * with Gson on each call.
 */
package quabedex.base;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.QTYPE;
import quabedex.base.json.model.Coordinates;
import quabedex.base.tokenizer.Token;

final class NumCoordsCompute extends ComputeFunction {

	private OpenQuestion openQuestion;
	
	NumCoordsCompute(Token[] params, SurveyInterview context) {
		super(params, context);
		
		Logger logger = context.getLogger();
		boolean doLog = logger.isEnabled();
		
		if(params.length == 1 && params[0].getType() == 2) {
			
			// Only the part before the first dot names the question, so a name such as "q1.x"
			// looks up "q1".
			String qName = params[0].getText().split("\\.")[0];
			AbstractQuestion2 question = context.getQuestion(qName);

			if(question != null) {
				
				if(question.getType() == QTYPE.openq) {
					
					this.openQuestion = (OpenQuestion)question;
				}
			}
			
			if(this.openQuestion == null) {
				
				if(doLog) logger.error("numCoords() unknown OpenQ: " + qName);
			}
		} else if(doLog){
			logger.error("numCoords(OPENQ) bad syntax");
		}
	}

	
	/**
	 * The question is already resolved in the constructor, so the base preparation is replaced by
	 * nothing.
	 */
	@Override
	public final void prepare() {
		// nothing here to do
	}

	
	@Override
	public final Value getValue() {
		
		int count = 0;
		
		// A missing question or unparsable JSON yields 0 as a double value, while a parsed list
		// yields an int count.
		if(this.openQuestion == null) return new Value(0D);
		
		String json = this.openQuestion.getAnswerText();
		
		List<Coordinates> list = new LinkedList<Coordinates>();
		
		try {
			list = new Gson().fromJson(json, new CoordinatesListType2(this).getType());

		} catch(Exception e) {
			return new Value(0D);
		}
		
		
		// Gson returns null for null or empty input, which counts as zero.
		if (list != null) {
			count = list.size();
		}

		return new Value(count);
	}
}
