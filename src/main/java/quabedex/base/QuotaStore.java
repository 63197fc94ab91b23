/*
 * Keeps per-survey quota state in text files under basePath/surveyId. quotavars.lst holds one
 * "name current target" line per quota, qdesc.lst maps names to quoted descriptions, and qsr.lst
 * maps names to rule tokens. Every public method is synchronized on the store, and each edit loads
 * a whole file into a line buffer, rewrites the matching lines, deletes the file and writes the
 * buffer back. loadQuotas joins the three files into quota entities, optionally narrowed by
 * quotafilter.json, while the count, save, filter and reset methods rewrite quotavars.lst in
 * place.
 */
package quabedex.base;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.base.enums.COUNT_DIRECTION;
import quabedex.base.json.model.QuotaFilter;
import quabedex.base.tokenizer.Token;

final class QuotaStore {

    private RessourceAccess resources;
    private Logger settings;
    private TextPrinter database;
    private String basePath;
       
    QuotaStore(String basePath,RessourceAccess p,Logger settings){
        this.resources = p;
        this.settings = settings;
        // The logger's printer is the error handler for every file load and write in this class.
        this.database = this.settings.getPrinter();
        this.basePath = basePath;                
    }
    
    /**
     * Rebuilds current counts from stored interviews: each record adds one to every quota name in
     * its getCQuota list, so records with [A, B] and [A] give A=2 and B=1.
     */
    public synchronized void recalculateCounts(String surveyId){

        Map<String,Integer> temp= new HashMap<String,Integer>();
        SurveyState surveyValues;

        // listAllIdentifiers supplies the records, and findSurveyById loads the state of each one.
        LinkedList<DataIdentifier> dataset = resources.listAllIdentifiers(surveyId);
        for (DataIdentifier record : dataset) {
            surveyValues = resources.findSurveyById(surveyId, record);
            for (String quotaName:surveyValues.getCQuota()) {
                int c=0;
                if (temp.containsKey(quotaName)) {
                    c = temp.get(quotaName);
                }
                temp.put(quotaName, ++c);
            }
        }        
        // The reset comes first because updateQuotaCounts only rewrites names present in the map,
        // so quotas with no counted record end at 0; the reset also drops lines that do not have
        // three tokens.
        this.resetQuotaCounts(surveyId);
        this.updateQuotaCounts(surveyId,temp);
    }

    /**
     * increase / decrease the count of a simple quota
     *
     */
    
    public synchronized void countQuota(String surveyId, String name, COUNT_DIRECTION mode, boolean overquota) {

        // Returns without any change when the survey has no quotavars.lst.
        File f = RessourceAccessImpl.buildPath(new String[]{basePath,surveyId,"quotavars.lst"});
        if (!f.exists()) {
            return;
        }
        
        LineBuffer lb = new LineBuffer(),result;
        lb.loadFileWithHandler(f.getAbsolutePath(),null,database);
        lb.rewind();
        result = new LineBuffer();
        
        while (lb.hasNext()) {
            String line=lb.nextLine();
            // Only lines with exactly three space-separated tokens whose first token matches name
            // are changed; all other lines are copied as they are.
            Token[] tokens=Token.split(line, ' ');
            if (tokens.length==3) {
                if (tokens[0].hasText(name)) {
                    int counter,limit;
                    // For "q 5 10": INC without overquota sets limit to 6, so the counter becomes
                    // 6; INC with overquota sets limit to the target 10, so 5 becomes 6 but 10
                    // stays 10; DEC always subtracts one.
                    counter=limit=ComputeParser.parseIntOrZero(tokens[1].getText());
                    if (mode == COUNT_DIRECTION.INC) {
                        limit++;
                        if (overquota) {
                            limit = ComputeParser.parseIntOrZero(tokens[2].getText());
                        }
                        if (counter < limit) {
                            counter++;
                        }
                    } else {
                        counter--;
                    }
                    
                    // The target column is written back as it was read.
                    line = tokens[0].getText()+" "+counter+" "+tokens[2].getText();
                }                
            }
            result.addLine(line);
        }
        
        f.delete();
        result.writeFileWithHandler(f.getAbsolutePath(),database);
    }

    /**
     * Column 1 of the matching quotavars.lst line; 0 when the file or the quota is missing.
     */
    public synchronized int getCurrentCount(String surveyId, String s) {
        return readQuotaValue(surveyId,s,1);    
    }

    /**
     * Column 2, the target, under the same rules.
     */
    public synchronized int getTargetCount(String surveyId, String s) {
        return readQuotaValue(surveyId,s,2);    
    }
      
    /**
     * Scans lines in order and returns the chosen column of the first three-token line whose first
     * token matches name; empty lines are skipped.
     */
    private int readQuotaValue(String surveyId,String name,int column) {
        int result=0;
        
        String quotafile = basePath+"/"+surveyId+"/quotavars.lst";
        File f = new File(quotafile);
        
        if (f.exists()) {
            LineBuffer lb = new LineBuffer();
            lb.loadFileWithHandler(quotafile,null,database);
            lb.rewind();
            while (lb.hasNext()) {
                String line = lb.nextLine();
                if (line.length()>0) {
                    Token[] tokens = Token.split(line,' ');
                    if (tokens.length==3) {
                        if (tokens[0].hasText(name)) {
                            result = ComputeParser.parseIntOrZero(tokens[column].getText());
                            break;
                        }
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Builds one QuotaEntity for each three-token quotavars.lst line, adding the description from
     * qdesc.lst ("" if there is none) and the rule tokens from qsr.lst (null if there are none).
     */
    public synchronized LinkedList<QuotaEntity> loadQuotas(String surveyId, String userToken) {

        LinkedList<QuotaEntity> result = new LinkedList<QuotaEntity>();
        // Null means no filtering. It stays null when there is no token, no filter file or no
        // filter carrying the token, and then every quota is returned.
        List<String> allowedQuotas=null; 
        
        File json = RessourceAccessImpl.buildPath(new String[]{basePath,surveyId,"quotafilter.json"});
        // Filters are read only when a user token is given and quotafilter.json exists.
        if (userToken!=null){
            if (json.exists()) {
                Reader file = null;
                try {
                    file = new BufferedReader(new FileReader(json));               
                    Type collectionType = new QuotaFilterListType().getType();
                    List<QuotaFilter> filters = new Gson().fromJson(file, collectionType);
                    if (filters!=null) {
                        for (QuotaFilter f:filters) {
                            // When several filters share the token, the last one wins. A read or
                            // parse error leaves no quota allowed.
                            if (userToken.equals(f.getToken())) {
                                allowedQuotas = f.getQuotas();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    allowedQuotas = new LinkedList<String>();
                } finally {
                    if (file!=null) {
                        try {
                            file.close();
                        } catch (IOException ex) {}
                    }
                }
            }                        
        }
        //we will filter if there is a token and this token is in quotafilter.json
        
        NameTree quotalabels = new NameTree();
        File f = null;
        String filename = basePath+"/"+surveyId+"/qdesc.lst";
        f = new File(filename);
        if (f.exists()) {
            LineBuffer qdesc = new LineBuffer();
            qdesc.loadFileWithHandler(filename,null,database);
            qdesc.rewind();
            
            while (qdesc.hasNext()) {
                Token[] tokens = Token.parse(qdesc.nextLine());
                if (tokens.length==2) {
                    // Only lines with exactly two tokens count as descriptions.
                    quotalabels.add(new DataEntity(tokens[0].getText(),tokens[1].getText()));
                }
            }
        }
        
        TreeMap<String,Token[]> quotarules = new TreeMap<String, Token[]>();
        filename = basePath+"/"+surveyId+"/qsr.lst";
        f = new File(filename);
        if (f.exists()) {
            LineBuffer qsr = new LineBuffer();
            qsr.loadFileWithHandler(filename,null,database);
            qsr.rewind();
            
            while (qsr.hasNext()) {
                Token[] tokens = Token.parse(qsr.nextLine());
                if (tokens.length>1) {
                    // A later rule line for the same name replaces the earlier one; a line with
                    // only a name is ignored.
                    quotarules.put(tokens[0].getText(), tokens);
                }
            }            
        }
    
        
        filename = basePath+"/"+surveyId+"/quotavars.lst";
        f = new File(filename);
        if (f.exists()) {            
            LineBuffer quotavars = new LineBuffer();
            quotavars.loadFileWithHandler(filename,null,database);
            quotavars.rewind();
            while (quotavars.hasNext()) {
                Token[] tokens = Token.parse(quotavars.nextLine());
                if (tokens.length==3) {
                    String qname = tokens[0].getText();
                    // When a filter applies, only quotas named in its list are kept.
                    if (allowedQuotas!=null) {
                        if (!allowedQuotas.contains(qname)) {
                            continue;
                        }
                    }
                    String qlabel = "";
                    {
                        DataEntity de = (DataEntity) quotalabels.get(qname);
                        if (de!=null) {
                            qlabel=de.getValue();
                        }
                    }             
                    Token[] rules=null;
                    {
                        Token[] rulesBackbone = quotarules.get(qname);
                        if (rulesBackbone!=null) {
                            // Passes index 0, the position of the quota name, to
                            // Token.subArrayAfter to get the rule part.
                            rules = Token.subArrayAfter(rulesBackbone, 0);
                        }
                    }
                    // Current and target come from columns 1 and 2 of the quotavars.lst line.
                    QuotaEntity qe = new QuotaEntity(qname,ComputeParser.parseIntOrZero(tokens[1].getText()),ComputeParser.parseIntOrZero(tokens[2].getText()),qlabel,rules);
                    result.add(qe);
                }
            }
        }
        return result;
    }

    /***
      private updateQuotaCounts
      writes the given counts into quotavars.lst,
      the targets remain unchanged
     */
    
    private void updateQuotaCounts(String surveyId,Map<String,Integer> temp) {
        //rewrite quotavars.lst
        File qvars = null;
        
        String filename = basePath+"/"+surveyId+"/quotavars.lst";
        qvars = new File(filename);
        // Nothing is written when quotavars.lst is missing.
        if (qvars.exists()) {
            LineBuffer result = new LineBuffer();
            LineBuffer quotavars = new LineBuffer();
            quotavars.loadFileWithHandler(filename,null,database);            
            
            quotavars.rewind();
            String line,left="",count="",right;
            while (quotavars.hasNext()) {
                Token[] tokens = Token.parse(line = quotavars.nextLine());
                // Lines that do not have three tokens, and quotas absent from the map, are copied
                // as they are.
                if (tokens.length==3) {
                    left = tokens[0].getText();
                    right = tokens[2].getText();
                    if (temp.containsKey(left)) {
                        count = "" + temp.get(left);
                        line = left+" "+count+" "+right;
                    }
                }
                result.addLine(line);
            }
            qvars.delete();
            result.writeFileWithHandler(filename,database);
        }        
    }
    

    /***
       public saveQuotas
       writes current and target counts of the given quotas into quotavars.lst
       and their descriptions into qdesc.lst
     */

    public synchronized void saveQuotas(String surveyId,Map<String,QuotaEntity> map) {
        //rewrite quotavars.lst        
        File f;
        
        String filename = basePath+"/"+surveyId+"/quotavars.lst";
        f = new File(filename);
        // Only quotas already listed in quotavars.lst are updated; map entries with no line there
        // are not added to it, unlike in qdesc.lst.
        if (f.exists()) {
            LineBuffer result = new LineBuffer();
            LineBuffer quotavars = new LineBuffer();
            quotavars.loadFileWithHandler(filename,null,database);            
            
            quotavars.rewind();
            String line,left;
            QuotaEntity qe; 
            while (quotavars.hasNext()) {
                Token[] tokens = Token.parse(line = quotavars.nextLine());
                if (tokens.length==3) {
                    left = tokens[0].getText();
                    if ((qe=map.get(left)) != null) {
                        line = left+" "+qe.current+" "+qe.target;                        
                    }
                }
                result.addLine(line);
            }
            f.delete();
            result.writeFileWithHandler(filename,database);
        }
        
        //rewrite qdesc.lst
        //quota names missing in qdesc.lst are added at its end
        Set<String> done = new HashSet<String>();
        filename = basePath+"/"+surveyId+"/qdesc.lst";
        f = new File(filename);
        LineBuffer result;
          
        LineBuffer qdesc = new LineBuffer();
        // When qdesc.lst is missing, the empty buffer leaves only the appended lines.
        if (f.exists()) {
            qdesc.loadFileWithHandler(filename,null,database); 
            f.delete();
            qdesc.rewind();
        }
        result = new LineBuffer();
        
        String line,qname;
        QuotaEntity qe;
        
        while (qdesc.hasNext()) {            
            line = qdesc.nextLine();
            // The quota name is the text before the first whitespace character; blank lines and
            // lines whose name is not in the map pass through unchanged.
            qname = line.split("\\s")[0];
            if (!qname.isEmpty()) {
                qe = map.get(qname);
                if (qe!=null) {
                    // Replaces the whole line, so name q1 with description Age gives: q1 "Age".
                    line = String.format("%s \"%s\"", qname,qe.desc);
                    done.add(qname);
                }
            }
            result.addLine(line);
        }
        // Appended entries follow the map's key iteration order.
        for (String key:map.keySet()) {
            if (!done.contains(key)) {    
                qe = map.get(key);
                line = String.format("%s \"%s\"",qe.name,qe.desc); 
                result.addLine(line);
            }
        }        
        // qdesc.lst is written even when it did not exist before.
        result.writeFileWithHandler(filename, database);
    }

    /**
     * Each call returns a new QuotaEntityList for the survey.
     */
    public synchronized QuotaEntityList openQuotaStore(String surveyId) {
        return new QuotaEntityList(surveyId);
    }

    /**
      public saveQuotaList
      appends the given quotas to quotavars.lst, qdesc.lst and qsr.lst
     */

    public synchronized void saveQuotaList(String surveyId,LinkedList<QuotaEntity> quotaList) {
        File vars,desc,rules;
        LineBuffer quotavars=new LineBuffer();
        LineBuffer qdesc=new LineBuffer();
        LineBuffer qsr=new LineBuffer();
        
        String filename = basePath+"/"+surveyId+"/quotavars.lst";
        vars = new File(filename);
        // Existing files are read into buffers and deleted, so the new quotas are added after the
        // lines those files already held.
        if (vars.exists()) {
            quotavars.loadFileWithHandler(filename,null,database);           
            vars.delete();
        }

        filename = basePath+"/"+surveyId+"/qdesc.lst";
        desc = new File(filename);
        if (desc.exists()) {
            qdesc.loadFileWithHandler(filename,null,database);           
            desc.delete();
        }

        filename = basePath+"/"+surveyId+"/qsr.lst";
        rules = new File(filename);
        if (rules.exists()) {
            qsr.loadFileWithHandler(filename,null,database);           
            rules.delete();
        }

        String line;
        for (QuotaEntity q:quotaList) {
            line = q.name +" "+ q.current +" "+ q.target;            
            quotavars.addLine(line);
            
            String label = q.desc;
            // A description line is added only for a non-null, non-empty description, and a
            // qsr.lst line only when joinUsers yields non-empty text.
            if (label!=null) {
                if (label.length()>0) {
                    line = q.getName() + " \""+ label+"\"";
                    qdesc.addLine(line);
                }
            }
            
            String users = q.joinUsers();
            if (users!=null) {
                if (users.length()>0) {
                    line = q.getName() + " "+users;
                    qsr.addLine(line);
                }
            }
        }
        // quotavars.lst is always rewritten, even when the old file and the list were both empty.
        quotavars.writeFileWithHandler(basePath+"/"+surveyId+"/quotavars.lst",database);
        // qdesc.lst and qsr.lst were already deleted above, so each one is written again only when
        // skipAll on its buffer returns a positive number.
        if (qdesc.skipAll()>0) {
            qdesc.writeFileWithHandler(basePath+"/"+surveyId+"/qdesc.lst",database);            
        }
        if (qsr.skipAll()>0) {
            qsr.writeFileWithHandler(basePath+"/"+surveyId+"/qsr.lst",database);
        }
    }

    /**
     * Rewrites quotavars.lst without the quotas whose names lb3.containsLine reports; blank lines
     * are dropped as well.
     */
    public synchronized void filterQuotas(String surveyId,LineBuffer lb3) {        
        
        String filename = basePath+"/"+surveyId+"/quotavars.lst";
        File f = new File(filename);
        
        if (f.exists()) {
            LineBuffer lb = new LineBuffer();
            lb.loadFileWithHandler(filename,null,database);
            f.delete();
            LineBuffer result = new LineBuffer();
            lb.rewind();
            while (lb.hasNext()) {
                String qname,line=lb.nextLine();
                boolean allowed=true;
                Token[] tokens = Token.parse(line);
                if (tokens.length==0) {
                    continue;
                }
                qname = tokens[0].getText();                
                // quotas listed in lb3 are removed
                if (lb3.containsLine(qname)) {
                    allowed=false;
                }
                if (allowed) {
                    result.addLine(line);
                }
            }            
            result.writeFileWithHandler(filename,database);
        }
    }

    /**
     * Sets every current count to 0 and keeps the targets, so "q 7 10" becomes "q 0 10"; lines
     * without exactly three tokens are removed.
     */
    public synchronized void resetQuotaCounts(String surveyId) {
        
        String filename = basePath+"/"+surveyId+"/quotavars.lst";
        File f = new File(filename);
        if (f.exists()) {
            LineBuffer result = new LineBuffer();
            LineBuffer quotavars = new LineBuffer();
            quotavars.loadFileWithHandler(filename,null,database);            
            quotavars.rewind();

            while (quotavars.hasNext()) {
                String line = quotavars.nextLine();
                Token[] tokens = Token.parse(line);
                if (tokens.length==3) {
                    line = tokens[0].getText()+" 0 "+tokens[2].getText();
                    result.addLine(line);
                }
            }
            f.delete();
            result.writeFileWithHandler(filename,database);
        }        
    }

        
}
