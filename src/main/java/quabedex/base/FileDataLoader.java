package quabedex.base;

import java.io.File;

import quabedex.base.json.QJSONDataParser;

/**
 * action to load JSON data from a file
 * into the calling context
 *
 */
class FileDataLoader implements Action{

	private String path;
	
	/**the saved context of this definition */
	protected SurveyInterview context;

	protected Expression source;
	
	FileDataLoader(final String path){
		this.path=path;
	}
	
	@Override
	public void execute() {
		try{
			final String fName = source.toString();
			File f=new File(fName);
			// A missing file is silently skipped; other errors are only printed.
			if( !f.exists() ) return;
			LineBuffer b=new LineBuffer();
			b.loadFile(fName,"UTF-8");
			QJSONDataParser.parseVariables(b.toString(), context);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public final void prepare(SurveyInterview context){
		this.context=context;
		// The path is treated as dynamic text, so it is resolved again at each execute; prepare
		// must run before execute.
		source = new DynamicText(null, path, this.context);
		source.prepare(this.context);
	}

}
