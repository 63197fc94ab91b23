package quabedex.base;

import quabedex.base.json.QJSONDataParser;

/**
 * action to load JSON data through the resource access
 *
 */
final class DatabaseDataLoader extends FileDataLoader {

	DatabaseDataLoader(String s) {
		super(s);
	}
	
    @Override
	public final void execute() {
		try{
			final String ID = source.toString();
			LineBuffer b=context.getResources().loadByKeys(context.getSurveyName(), ID,"UTF-8");
			// An empty result loads nothing; every exception, including a null buffer, is ignored
			// without a trace.
			if( b.isEmpty() ) return;
			// Data is parsed with parseData here, while the file loader uses parseVariables.
			QJSONDataParser.parseData(b.toString(), context);
		}catch(Exception e){
			// errors are ignored
		}
	}
}
