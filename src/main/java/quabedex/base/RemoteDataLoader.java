/*
 * Fetches text from a URL during the interview and loads the JSON reply into the interview's
 * variables. prepare must run first: it keeps the interview and builds text elements from the url
 * and data parameters, and execute then connects, optionally posts the data, reads the whole reply
 * and hands it to QJSONDataParser.
 */
package quabedex.base;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import quabedex.base.json.QJSONDataParser;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

final class RemoteDataLoader implements Action
{
    private Expression url;
    private Expression postData;

    private Token []parameters;

    private SurveyInterview listener;

    @Override
    public final void execute() 
    {
        StringBuilder result=new StringBuilder();            
            
	// Any exception, from a malformed URL to a parse error, ends the action without any report.
	try         
	{
	    URL url=new URL(this.url.toString());

	    URLConnection c=url.openConnection();
        
        OutputStreamWriter wr=null;
	    
	    if (this.postData!=null)
	    {
		c.setDoOutput(true);
		
		wr =	new OutputStreamWriter(c.getOutputStream(), java.nio.charset.Charset.forName("UTF-8"));
		
		// The whole data text is URL-encoded as a single value, so any '=' or '&' in it is sent
		// encoded.
		wr.write(URLEncoder.encode(this.postData.toString(), "UTF-8"));
		wr.flush();
	    };

	    BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), java.nio.charset.Charset.forName("UTF-8")));
	    String line;
            
            // readLine strips line ends, so lines are rejoined with '\n' and no trailing newline.
            String sep="";
	    
	    while ((line = reader.readLine()) != null)
            {
                result.append(sep).append(line);
                sep="\n";
            }
            
	    if (wr!=null)
		wr.close();
	    
	    reader.close();

	    SurveyInterview s=this.listener;

            QJSONDataParser.parseVariables(result.toString(), s);
	}
	catch (Exception e)
        {
	    return;
	};
    }

    RemoteDataLoader (Token [] parameters)
    {
	this.parameters=parameters;
    }
    
    @Override
    public final void prepare(SurveyInterview survey) 
    {          
	this.listener=survey;	 
	int maxLine = this.parameters.length;
	
	for (int i = 0; i < maxLine; i++)
        {
            TokenList l=(TokenList)this.parameters[i];
            Token []tab=l.toArray();
       
	    // expects: name, comparison token (8), string token (3)
	    if (tab.length==3 && tab [1].getType()==8 && tab[2].getType()==3)
	    {
		String s=tab[0].getText().toLowerCase();		
		
		if (s.equals("url")) 
		{                  
		    this.url=this.listener.addTextElement(null, tab[2].getText());	
		    this.url.prepare(survey);
		}
		else if (s.equals("data"))
		{	  
		    this.postData=this.listener.addTextElement(null, tab[2].getText());	
		    
                    
                    this.postData.prepare(survey);
		};		
	    };
	};
    }    
}
