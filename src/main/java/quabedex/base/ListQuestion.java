/*
 * Builds an open question for file uploads: the constructor parses its list screen part through
 * the logger and keeps the size limit, allowed extensions and violation message from the
 * definition, and init() registers a string variable under the question name that this question
 * listens to.
 */
package quabedex.base;

import java.util.List;

/**
 * Open question with file upload function
 *
 */
public final class ListQuestion extends OpenQuestion {
	private int maxFileSize;
	private List<String> extensions;
	private Expression fileViolationMessage;
	
	public ListQuestion(QuestionDefinition qDef) {
		super(qDef);
		table=context.getLogger().parseList(this,qDef.getDataSource());
		this.maxFileSize=qDef.getMaxFileSize();
		this.extensions=qDef.getExtensions();
		// The message is registered as a text element named after the question, so a question q7
		// gets the element q7_fileviolation.
		this.fileViolationMessage=context.addTextElement(getName() + "_fileviolation", qDef.getFileViolationMessage());
	}
	
	@Override
	public final void init(QuestionDefinition qDef) {
		String varName=getName();
		
		if (qDef.isNoMissing()) {
			String condition=String.format("(num(%s) ge 1 AND hasMediaUpload(%s) eq 1) \"%s\"",varName,varName,qDef.getMissingText());
			// Placed first among the items; for a question q7 the condition requires num(q7) to be
			// at least 1 and hasMediaUpload(q7) to equal 1, with the missing text as the message.
			items.addFirst(new BaseStatement(varName + "_assrt_nomiss",condition,context,1,varName,1));
		}
		
		question=new StringQuestion(varName,context);
		question.setListener(this);
		context.addVariable(question,true);
	}
	
	public final Expression getFileViolationMessage() {
		return fileViolationMessage;
	}

	public final int getMaxFileSize() {
		return maxFileSize;
	}

	public final List<String> getExtensions() {
		return extensions;
	}

	
}
