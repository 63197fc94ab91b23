/*
 * Manages each survey's "gtc" folder under the base path. It appends interview cases to the base
 * data files (.dat, .opn and .csv, each in a break-off and a complete variant), removes cases from
 * them, and copies them into temporary export files that are filtered by stored export tags and
 * extended with chosen variables. It also runs an external program on a tab file to produce HTML,
 * zipped HTML, PDF or SPSS results, and keeps small settings files, serialized case logs and
 * export tag lists next to the data. The usual order is: createBaseFiles prepares the files,
 * exportBaseData appends to them, and exportDataFile, publish*Tab and buildGtcResult read them
 * back. Every public method is synchronized on the instance, and the synchronized private helpers
 * simply re-enter the same lock, so one store serializes its own file work.
 */
package quabedex.base;

import com.opencsv.CSVReader;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.voting.state.ExportCollector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import quabedex.base.Ressources.DATAFILEFORMAT;
import quabedex.base.Ressources.DATAFILETYPE;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.filter.AcceptAllFilter;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.StreamPrinter;
import quabedex.base.misc.csvconverter.MediaConverter.RESULT_TYPE;
import quabedex.base.tokenizer.Token;
import quabedex.html.server.SurveyRequestHandler3;

final class GtcDataStore {

  /**
   * Used for loading fields, resolving temporary export targets, finding interview states and
   * reporting through deleteEntry.
   */
  private RessourceAccess ressourceAccess;
  /**
   * Root of all survey folders; every path here is built as basePath/survey/gtc/name through
   * buildPath.
   */
  private String basePath;
  private Logger errorlog;
  /**
   * Its absolute path is used as the command that runProcess starts, not as a working directory
   * for the process.
   */
  private File workDir;
  
  GtcDataStore( String baseFilePath, RessourceAccess ra, Logger log, File workDir ){
    ressourceAccess = ra;
    basePath = baseFilePath;
    this.errorlog = log;
    this.workDir = workDir;
  }
  
  /**
   * Copies the stream into gtc/fileName and then closes it. Returns false without closing the
   * stream if the name resolves outside the gtc folder or the folder can't be created.
   */
  public synchronized boolean storeStream( String survey, InputStream stream , String fileName ){
    boolean ok = true;
    File target = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , fileName );
    // Compares canonical paths, so a name such as "../colmap.lst", or one that resolves to the gtc
    // folder itself, is rejected.
    if( !isInsideFolder( RessourceAccessImpl.buildPath( basePath , survey , "gtc" ) , target ) )
      return false;
    if( !ensureGtcFolder( survey ) )
      return false;
    // The copy result decides the return value; the close below cannot change it.
    ok &= FileUtils.copyStreamWithLimit( target , stream , null );
    
    try{ stream.close(); } catch( IOException e1 ){}
    return ok;
  }

  /**
   * Appends cases to the three base files of one type. The converter fills a plus/minus buffer:
   * plus lines are appended to the .dat file and minus lines to the .opn file in UTF-8.
   * append2Ascii then renders each case as a semicolon CSV row. Problems go into errors or the
   * error log and are not thrown.
   */
  public synchronized void exportBaseData( String survey, List<DataIdentifier> cases, Colmap colmap, DATAFILETYPE type, Progress progression, List<String> errors ){
    // Any type other than BRK selects the complete-case file names.
    String filenameData = type == DATAFILETYPE.BRK ? "brk_base.dat" : "cmpl_base.dat"; 
    String filenameTab = type == DATAFILETYPE.BRK ? "brk_base.opn" : "cmpl_base.opn"; 
    String filenameAscii = type == DATAFILETYPE.BRK ? "brk_base.csv" : "cmpl_base.csv"; 
    ensureGtcFolder( survey );
    File outData = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , filenameData );
    File outTab = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , filenameTab );
    File outAscii = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , filenameAscii );
    PlusMinusBuffer plusMinusBuffer = new PlusMinusBuffer();
    ExportCollector collector = new ExportCollector( plusMinusBuffer );
    AsciiDataConverter converter = new AsciiDataConverter( ressourceAccess , colmap.toLineBuffer() );
    // An empty case list skips conversion, but append2Ascii still runs below, so a new CSV still
    // receives its header line.
    if( !cases.isEmpty() )
      converter.convert( survey , cases , collector , progression , errors );
    if( collector.hasErrors() ){
      // Collector errors are copied by casting each entry to String.
      for( Object obj : collector.getErrors().toArray() ){
        errors.add( (String)obj );
      }
    }
    // A write failure reaches only the error log, not errors, and the CSV append below runs
    // anyway.
    try{
      plusMinusBuffer.plusLines.appendToFile( outData , null );
      plusMinusBuffer.minusLines.appendToFile( outTab , "UTF-8" );
    } catch( Exception e ){
      errorlog.report( e );
    }
    append2Ascii( survey, cases, colmap, outAscii, errors, progression );
  }

  /**
   * Builds a download file for one format. It picks a gtc source by format and the complete flag,
   * copies it to a target resolved through the resource access, and then filters and extends it.
   * For complete exports, cases already stored under any of the given tags are removed. With
   * toOpenMedia, the processed complete cases not under those tags are stored as a new tag named
   * target, so a later export that passes this tag leaves them out. Returns null, with a message
   * in errors, for an unknown format or an I/O failure.
   */
  public synchronized File exportDataFile( SurveyInterview state, DATAFILEFORMAT format, boolean complete, boolean toOpenMedia, String target, String[] tags, String[] vars, List<String> errors ){
    File result = null;
    String survey = state.getSurveyName();
    File file = null, out = null;
    boolean mediaExport = false;
    MEDIA_TYPE mtype = MEDIA_TYPE.all;
    String inFile;
    // CSV and OPN both start from the .opn file; CSV is converted further down. SPSS skips all of
    // this and returns the resource bundle directly.
    switch( format ){
      case ASCII:
        inFile = complete ? "cmpl_base.dat" : "brk_base.dat";
        break;
      case AUDIO:
        mediaExport = true;
        mtype = MEDIA_TYPE.audio;
        inFile = complete ? "cmpl_audio.html" : "brk_audio.html";
        break;
      case CSV:
      case OPN:
        inFile = complete ? "cmpl_base.opn" : "brk_base.opn";
        break;
      case CSVGTC:
        inFile = complete ? "cmpl_base.csv" : "brk_base.csv";
        break;
      case MISC:
        mediaExport = true;
        mtype = MEDIA_TYPE.misc;
        inFile = complete ? "cmpl_misc.html" : "brk_misc.html";
        break;
      case PHOTO:
        mediaExport = true;
        mtype = MEDIA_TYPE.photo;
        inFile = complete ? "cmpl_image.html" : "brk_image.html";
        break;
      case SPSS:
        return ressourceAccess.bundleFiles( survey , errors );
      case VIDEO:
        mediaExport = true;
        mtype = MEDIA_TYPE.video;
        inFile = complete ? "cmpl_video.html" : "brk_video.html";
        break;
      default:
        errors.add( "Unknown data format requested." );
        return null;
    }
    file = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , inFile );
    // CSV writes to the .csv name for its .opn source (a complete CSV reads cmpl_base.opn and
    // writes cmpl_base.csv); every other format keeps the source name.
    out = ressourceAccess.resolveFile( format == DATAFILEFORMAT.CSV ? complete ? "cmpl_base.csv" : "brk_base.csv" : inFile );
    Set<Integer> cases = new HashSet<Integer>();
    try{
      // Media formats copy nothing, because convertMediaFiles writes their HTML into out further
      // down.
      if( !mediaExport )
        copyFile( file , out );
      // Only complete exports filter by tag. For break-offs the set stays empty, so no rows are
      // removed.
      if( complete )
        cases = collectExportCaseIds( survey, tags );
      switch( format ){
        // These return the plain copy with no filtering, no variables and no export tag recorded.
        case ASCII:
        case CSVGTC:
          return out;
        case AUDIO:
        case MISC:
        case PHOTO:
        case VIDEO:
          CapiActionHandler.convertMediaFiles( ressourceAccess.listMediaFiles( survey , mtype , complete ) , out , "UTF-8" , RESULT_TYPE.HTML , state );
          // The case ids left in the rewritten HTML decide which media files go into the zip.
          List<Integer> targetCases = rewriteHtmlFile( state , out , cases , vars );
          boolean zipped = zipExport( survey , out , targetCases , format );
          result = out;
          // After a successful zipExport, out holds zip content under its .html name, so it gets a
          // .zip name: cmpl_audio.html becomes cmpl_audio.zip, cutting at the last dot of the
          // absolute path.
          if( zipped ){
            String path = out.getAbsolutePath();
            path = path.substring( 0 , path.lastIndexOf( "." ) ) + ".zip";
            out.renameTo( new File( path ) );
            out.delete();
            result = new File( path );
          }
          break;
        case CSV:
          // convertOpn writes into temp.tmp; that content then replaces out before rows and
          // variables are rewritten.
          File temp = ressourceAccess.resolveFile( "temp.tmp" );
          CapiActionHandler.convertOpn( out , temp , "UTF-8" , state );
          out.delete();
          FileUtils.copyFile( temp , out );
          rewriteCsvFile( state , out , cases , vars );
          temp.delete();
          result = out;
          break;
        case OPN:
          rewriteTabFile( survey , out , cases , vars);
          result = out;
          break;
      }
    } catch( IOException e ){
      errors.add( e.getMessage() );
      return null;
    }
    // Reached only by the media, CSV and OPN branches, since ASCII and CSVGTC return early.
    if( complete && toOpenMedia ){
      // keySet is a view of the loaded map, so removeAll also drops those entries from it; the map
      // is not saved again here.
      Set<Integer> deletedCases = loadProcessedCases( survey , DATAFILETYPE.CMPL ).keySet();
      deletedCases.removeAll( cases );
      addExportTag( survey , deletedCases , target );
    }
    return result;
  }

  /**
   * Rewrites an .opn file in place. Lines whose case id is in removeList are dropped, and the
   * requested variables are inserted before the fifth field. Returns at once when both removeList
   * and vars are empty. Output goes to a copy_ file that replaces out only if no exception
   * occurred.
   */
  private void rewriteTabFile( String survey , File out , Set<Integer> removeList , String[] vars) {
    if(removeList == null || removeList.isEmpty()) {
      if(vars == null || vars.length == 0) {
        return;
      }
    }
    
    boolean removeLines = removeList != null && !removeList.isEmpty();
    boolean removeVariables = vars != null && vars.length > 0;
    SurveyState state;
    // Caches the rendered variable text by case id, so a case spread over several lines is looked
    // up only once.
    HashMap<Integer, String> foundSurveys = new HashMap<Integer, String>();
    /*
     * tab line: five tab separated fields, the second one holds the case id,
     * the variable values are inserted in front of the fifth one
     */
    File tmp = new File(out.getParent()+"/copy_"+out.getName());
    
    boolean changed = true;
    
    BufferedReader reader = null;
    BufferedWriter writer = null;
    try {
      reader = new BufferedReader( new InputStreamReader( new FileInputStream(out) , "UTF-8" ));
      writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(tmp) , "UTF-8" ));
      String line;
      while((line = reader.readLine()) != null) {
        String[] p = line.split("\\t", 5);
        // Lines with fewer than five fields are not written, so they vanish from the output.
        if(p.length!=5) {
          continue;
        }
        // A non-numeric id throws; the catch then discards the copy and out stays as it was.
        int caseID = Integer.parseInt(p[1]);
        if(removeLines && removeList.contains(caseID)) {
          continue;
        }
        if(!removeVariables) {
          writer.write(line);
          writer.newLine();
        } else {
          StringBuilder sb = new StringBuilder();
          sb.append(p[0]);sb.append('\t');
          sb.append(p[1]);sb.append('\t');
          sb.append(p[2]);sb.append('\t');
          sb.append(p[3]);sb.append('\t');
          if(!foundSurveys.containsKey(caseID)) {
            state = ressourceAccess.findSurvey( survey , String.valueOf( caseID ) );
            StringBuilder sb2 = new StringBuilder();
            for(String var : vars) {
              DataEntity v = state!=null?state.getVariable( var ):null;
              if(v!=null) {
                // With vars {"A","B"} and no variable B, the inserted text is "A:<value of
                // A>#B:[MISSING]#", placed directly in front of the fifth field.
                sb2.append(v.getName());sb2.append(":");sb2.append(v.getValue());sb2.append('#');
              } else {
                sb2.append(var);sb2.append(":[MISSING]");sb2.append('#');
              }
            }
            foundSurveys.put( caseID , sb2.toString() );
            sb.append(sb2);
          } else {
            sb.append(foundSurveys.get( caseID ));
          }
          sb.append(p[4]);
          writer.write(sb.toString());
          writer.newLine();
        }
      }
    } catch( Exception e ) {
      changed = false;
      e.printStackTrace();
    } finally {
      try{
        reader.close();
        writer.close();
      } catch( IOException e ){
        e.printStackTrace();
      }
    }
    
    // On failure only the partial copy is removed and out is left as it was.
    if(!changed) {
      tmp.delete();
      return;
    }
    
    // The copy sits in the same folder and takes out's place by delete-then-rename.
    out.delete();
    tmp.renameTo(out);
  }
  
  private void rewriteCsvFile( SurveyInterview state , File out , Set<Integer> removeList , String[] vars) {
    if(removeList == null || removeList.isEmpty()) {
      if(vars == null || vars.length == 0) {
        return;
      }
    }
    
    boolean removeLines = removeList != null && !removeList.isEmpty();
    boolean removeVariables = vars != null && vars.length > 0;
    SurveyState variableSource;
    String survey = state.getSurveyName();
    
    File tmp = new File(out.getParent()+"/copy_"+out.getName());
    
    boolean changed = true;
    
    BufferedReader reader = null;
    BufferedWriter writer = null;
    try {
      reader = new BufferedReader( new InputStreamReader( new FileInputStream(out) , "UTF-8" ));
      writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(tmp) , "UTF-8" ));
      String line;
      int nr = 0;
      while((line = reader.readLine()) != null) {
        nr++;
        // Lines without a semicolon are skipped and do not reach the output.
        String[] p = line.split(";",2);
        if(p.length!=2) {
          continue;
        }
        int caseID = 0;
        // Header lines keep caseID 0, so the findSurvey call below is made with "0" for them and
        // its result is not used.
        if(nr>2) {
          caseID = Integer.parseInt(p[0]);
        }
        if(nr>=3 && removeLines && removeList.contains(caseID)) {
          continue;
        }
        if(!removeVariables) {
          writer.write(line);
          writer.newLine();
        } else {
          StringBuilder sb = new StringBuilder();
          sb.append(p[0]);sb.append(';');
          // Looked up once per line, with no per-case cache as in rewriteTabFile.
          variableSource = ressourceAccess.findSurvey( survey , String.valueOf( caseID ) );
          for(String var : vars) {
            DataEntity v = variableSource!=null?variableSource.getVariable( var ):null;
            if(nr==1) {
              sb.append( "\"" + var + "\";" );
            } else if(nr==2) {
              // A dotted name such as "Q1.2" takes its label from question Q1. The label is the
              // question text plus the title text, with quotes doubled and line breaks turned into
              // spaces for CSV.
              AbstractQuestion2 q = state.getQuestion( var.contains(".") ? var.split("\\.")[0] : var );
              String label = "";
              if(q!=null) {
                if(q.getQuestionText()!=null)
                  label = ComputeParser.extractText( q.getQuestionText().toString() ).trim();
                if(q.getTitleText()!=null)
                  label += " " + ComputeParser.extractText( q.getTitleText().toString() ).trim();
                label = label.replaceAll( "\"" , "\"\"" ).replaceAll( "\n" , " " ).replaceAll( "\r" , " " );
              }
              sb.append( "\"" + label.trim() + "\";" );
            } else if(v!=null) {
              // Values are quoted with inner quotes doubled, so a"b is written as "a""b";.
              sb.append("\"" + String.valueOf( v.getValue() ).replace( "\"" , "\"\"" ) + "\";");
            } else {
              sb.append("\"[MISSING]\";");
            }
          }
          sb.append(p[1]);
          writer.write(sb.toString());
          writer.newLine();
        }
      }
    } catch( Exception e ) {
      changed = false;
      e.printStackTrace();
    } finally {
      try{
        reader.close();
        writer.close();
      } catch( IOException e ){
        e.printStackTrace();
      }
    }
    
    if(!changed) {
      tmp.delete();
      return;
    }
    
    out.delete();
    tmp.renameTo(out);
  }
  
  /**
   * Filters the media HTML table the same way and returns the case ids of the rows it kept. Only
   * lines containing </th> count as rows, and the first two such rows are the name and label
   * headers. Unlike the other rewrites, this one always runs, because the returned ids are needed
   * for zipping. On failure out stays unchanged and an empty list is returned, so no media files
   * are zipped.
   */
  private List<Integer> rewriteHtmlFile( SurveyInterview state , File out , Set<Integer> removeList , String[] vars) {
    List<Integer> foundCases = new LinkedList<Integer>();
    String survey = state.getSurveyName();
    
    boolean removeLines = removeList != null && !removeList.isEmpty();
    boolean removeVariables = vars != null && vars.length > 0;
    SurveyState variableSource;
    
    File tmp = new File(out.getParent()+"/copy_"+out.getName());
    
    boolean changed = true;
    
    BufferedReader reader = null;
    BufferedWriter writer = null;
    try {
      reader = new BufferedReader( new InputStreamReader( new FileInputStream(out) , "UTF-8" ));
      writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(tmp) , "UTF-8" ));
      String line;
      int nr = 0;
      while((line = reader.readLine()) != null) {
        String[] p = line.split("</th>",2);
        // Lines without </th> pass through unchanged; the next check then skips the rest of the
        // loop for them.
        if(p.length==1) {
          writer.write(line);
          writer.newLine();
        }
        if(p.length!=2) {
          continue;
        }
        nr++;
        int caseID = 0;
        if(nr>2) {
          // The id is the text between the first <th> and </th>: "<tr><th>17</th><td>..." gives
          // 17. A row without <th> throws and aborts the rewrite.
          caseID = Integer.parseInt(p[0].split("<th>",2)[1]);
        }
        if(nr>=3 && removeLines && removeList.contains(caseID)) {
          continue;
        }
        if(!removeVariables) {
          // foundCases is filled in both branches because zipExport needs the ids even when no
          // variables are added.
          if(nr>2) { foundCases.add(caseID); }
          writer.write(line);
          writer.newLine();
        } else {
          StringBuilder sb = new StringBuilder();
          sb.append(p[0]);sb.append("</th>");
          variableSource = ressourceAccess.findSurvey( survey , String.valueOf( caseID ) );
          for(String var : vars) {
            DataEntity v = variableSource!=null?variableSource.getVariable( var ):null;
            if(nr==1) {
              sb.append( "<th>" + var + "</th>" );
            } else if(nr==2) {
              AbstractQuestion2 q = state.getQuestion( var.contains(".") ? var.split("\\.")[0] : var );
              String label = "";
              if(q!=null) {
                if(q.getQuestionText()!=null)
                  label = ComputeParser.extractText( q.getQuestionText().toString() ).trim();
                if(q.getTitleText()!=null)
                  label += " " + ComputeParser.extractText( q.getTitleText().toString() ).trim();
                label = label.replaceAll( "\n" , " " ).replaceAll( "\r" , " " ).trim();
              }
              sb.append( "<th>" + label + "</th>" );
            } else if(v!=null) {
              // Cell values are HTML-escaped before insertion, and missing variables become
              // [MISSING] cells.
              sb.append("<td>" + SurveyRequestHandler3.escapeHtml( String.valueOf( v.getValue() ) ) + "</td>");
            } else {
              sb.append("<td>[MISSING]</td>");
            }
          }
          sb.append(p[1]);
          if(nr>2) { foundCases.add(caseID); }
          writer.write(sb.toString());
          writer.newLine();
        }
      }
    } catch( Exception e ) {
      changed = false;
      e.printStackTrace();
    } finally {
      try{
        reader.close();
        writer.close();
      } catch( IOException e ){
        e.printStackTrace();
      }
    }
    
    if(!changed) {
      tmp.delete();
      return new LinkedList<Integer>();
    }
    
    out.delete();
    tmp.renameTo(out);
    
    return foundCases;
  }
  
  /**
   * Unions the case ids of every stored export tag whose identifier is among tags; each tag is
   * itself a collection of case ids. A null tags array gives an empty set.
   */
  private Set<Integer> collectExportCaseIds( String survey, String[] tags ){
    Set<Integer> result = new HashSet<Integer>();
    List<String> tagNames = new LinkedList<String>();
    if( tags != null )
      for( String tag : tags )
        tagNames.add( tag );
    for( OpenMediaExportTag tag : loadExportTags( survey ) ){
      if( tagNames.contains( tag.getIdentifier() ))
        result.addAll( tag );
    }
    
    return result;
  }

  /**
   * Shared by the export and publish paths so that every copy runs under this store's lock.
   */
  private synchronized void copyFile( File in, File out ) throws IOException{
    FileUtils.copyFile( in , out );
  }

  /**
   * Copies the given tab to exportspss.tab only if that file doesn't exist yet, then copies the
   * base files to their *_tabs names. Does nothing when the survey folder is missing.
   */
  public synchronized void publishSpssTab(String surveyName, File inTab){
    File surveyFolder = RessourceAccessImpl.buildPath( basePath , surveyName );
    if(!surveyFolder.exists()) {
      return;
    }
    copySpssTab( surveyName , inTab );
    copyBaseToTabs( surveyName );
  }

  /**
   * Same as publishSpssTab, but for a.tab. An existing a.tab is kept, so the first published tab
   * stays in use.
   */
  public synchronized void publishAsciiTab( String survey , File inTab ){
    File surveyFolder = RessourceAccessImpl.buildPath( basePath , survey);
    if(!surveyFolder.exists()) {
      return;
    }
    copyAsciiTab( survey , inTab );
    copyBaseToTabs( survey );
  }
  
  /**
   * Maps a table id to a tab file name through table_id_assign.lst, whose lines hold two tokens:
   * id and file name. The gtc copy of the list is preferred; otherwise the list is loaded through
   * the resource access. An unknown id, a missing list or a failed read falls back to a.tab.
   */
  public synchronized File resolveTableFile( String survey, String id ){
    String result = "a.tab";
    LineBuffer data = new LineBuffer();
    
    File indexFile = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "table_id_assign.lst" );
    if( indexFile.exists() ){
      try {
        data.loadFile( indexFile.getAbsolutePath() , "UTF-8" );
      } catch( IOException e ) {
        // A read error counts as no list, so the lookup below is skipped and a.tab is returned.
        data = null;
      }
    } else
      data = ressourceAccess.loadField( survey , "table_id_assign.lst" );
    
    if( data != null ){
      data.rewind();
      while( data.hasNext() ){
        Token[] tokens = Token.parse( data.nextLine() );
        // Only lines with exactly two tokens are matched; the first match wins.
        if( tokens.length == 2 && tokens[0].getText().equals( id ) ){
          result = tokens[1].getText();
          break;
        }
      }
    }

    return RessourceAccessImpl.buildPath( basePath , survey , "gtc" , result );
  }

  /**
   * Reads the serialized map from case id to a long value for the given type. A null from
   * readObject2 becomes a new empty map, so callers always get a map they can change.
   */
  public synchronized HashMap<Integer, Long> loadProcessedCases(String survey, DATAFILETYPE type) {
    String filename = type==DATAFILETYPE.BRK?"cases_proc_brk.ser":"cases_proc_cmpl.ser"; 
    @SuppressWarnings("unchecked")
    HashMap<Integer, Long> map = (HashMap<Integer, Long>) FileUtils.readObject2( RessourceAccessImpl.buildPath( basePath , survey , "gtc" , filename ));
    if(map == null) {
      return new HashMap<Integer, Long>();
    }
    return map;
  }
  
  public synchronized List<File> listGtcFiles( String survey, FilenameFilter filter){
    List<File> result = new LinkedList<File>();
    File gtcPath = RessourceAccessImpl.buildPath( basePath , survey , "gtc" );
    if(!gtcPath.exists()) {
      return result;
    }
    File[] files;
    // A null filter lists every entry of the folder, subfolders included.
    if(filter == null) {
      files = gtcPath.listFiles();
    } else {
      files = gtcPath.listFiles( filter );
    }
    for(File file : files) {
      result.add( file );
    }
    return result;
  }

  /**
   * Copies the file to a target resolved by its bare name and returns that target even if the copy
   * failed; the failure is only passed to deleteEntry as a message.
   */
  public synchronized File copyToTempFile( File in ){
    File target = ressourceAccess.resolveFile( in.getName() );
    try{
      FileUtils.copyFile( in , target );
    } catch( IOException e ){
      ressourceAccess.deleteEntry("Couldn't copy "+in.getAbsolutePath()+" to DownloadTmpFile");
    }
    return target;
  }

  /**
   * Loads a gtc text file in the charset that Logger.detectCharset reports. Returns null if the
   * file is missing or can't be read.
   */
  private synchronized LineBuffer loadTextFile(String surveyName, String filename) {
    File target = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , filename );
    if( target == null )
      return null;

    if( target.exists() ){
      LineBuffer result = new LineBuffer();
      String encoding = Logger.detectCharset( target );
      try {
        result.loadFile( target.getAbsolutePath() , encoding );
      } catch( IOException e ) {
        e.printStackTrace();
        return null;
      }
      return result;
    }else
      return null;
  }
  
  /**
   * A colmap.lst that loadField finds wins. It is first saved into gtc (when it has lines) and
   * then passed to moveItem. Only when loadField returns null is the gtc copy read.
   */
  public synchronized LineBuffer loadColmap( String survey ){
    final String filename = "colmap.lst";
    LineBuffer result = ressourceAccess.loadField( survey , filename );
    if( result != null ){
      saveTextIfValid( result , survey , filename );
      ressourceAccess.moveItem( survey , filename );
      return result;
    }else
      return loadTextFile( survey, filename );
  }

  public synchronized LineBuffer loadVarInc( String survey ){
    return loadTextFile( survey, "var.inc" );
  }

  /**
   * A null from readObject2 becomes default settings, so callers never receive null.
   */
  public synchronized VarIncSettings loadVarIncSettings( String survey ){
    VarIncSettings result = (VarIncSettings) FileUtils.readObject2( RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "var.inc.ser" ));
    if( result == null )
      return new VarIncSettings();
    else
      return result;
  }
  
  /**
   * True only for paths strictly below the folder once "." and ".." segments are resolved. The
   * added separator stops a sibling such as gtc2 from matching gtc.
   */
  private static boolean isInsideFolder( File folder, File target ){
    try{
      String folderPath = folder.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      return targetPath.startsWith( folderPath + File.separator );
    } catch( IOException e ){
      return false;
    }
  }

  /**
   * True if the path exists or mkdirs created it; an existing plain file at that path also counts
   * as existing.
   */
  private boolean ensureGtcFolder( String survey ){
    boolean result = true;
    File target = RessourceAccessImpl.buildPath( basePath , survey , "gtc" );
    if( !target.exists() )
      result = target.mkdirs();
    return result;
  }

  /**
   * Appends one semicolon row per case, rendered in colmap order, with CRLF line ends. Rows are
   * written in chunks of 1000 to limit the buffered list. Progress is reported from 50 to 100
   * percent, continuing after the conversion step.
   */
  private void append2Ascii( String survey, List<DataIdentifier> cases, Colmap colmap, File outAscii, List<String> errors, Progress progression ) {
    int CHUNK_SIZE = 1000;
    
    List<String> outList = new LinkedList<String>();
    
    // an empty file (at most a byte order mark) gets the header line first
    if(outAscii.length() <= 3){
      Map<String,String> renameFields = new HashMap<String, String>();
      File mappings = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "mappings.json" ) ;
      if(mappings.exists()){
        try{
          // mappings.json maps field names to header names; if it can't be read, headers keep
          // their own names.
          renameFields = (Map<String, String>) FileUtils.readJson( mappings , Map.class );
        } catch( IOException e ){
          e.printStackTrace();
        }
      }
      StringBuilder buffer = new StringBuilder();
      for(ColumnSpec spec : colmap.values()){
        buffer.append( spec.renderMapped( renameFields , ';' ) );
      }
      buffer.append("\r\n");
      outList.add(buffer.toString());
    }
    
    if( cases != null && !cases.isEmpty() ){
      SurveyState source;
      double done = 0;
      for( DataIdentifier id : cases ){
        done += 1.;
        // With 200 cases, after the 100th the value is 50 + (int)(100 / 200 * 50) = 75. Null ids
        // still move the progress forward.
        progression.setPercent( 50 + (int) ( done / cases.size() * 50. ) );
        if( id == null )
          continue;
        source = ressourceAccess.findSurveyById( survey , id );
        // Cases that can't be found are reported through deleteEntry and skipped, so they get no
        // row.
        if(source == null){
          ressourceAccess.deleteEntry("ADD2CSV Case "+id.lfd+" missing ("+outAscii.getAbsolutePath()+")");
          continue;
        }
        StringBuilder buffer = new StringBuilder();
        for(ColumnSpec spec : colmap.values()){
          buffer.append( spec.renderValue( source , ';' ) );
        }
        buffer.append("\r\n");
        outList.add(buffer.toString());
        if(outList.size() >= CHUNK_SIZE) {
          FileUtils.appendLines( outAscii , outList , errors );
          outList.clear();
        }
      }
    }
    // Writes the remaining rows; with no cases, this is just the header of a new file.
    FileUtils.appendLines( outAscii , outList , errors );
  }

  /**
   * Creates any missing base files: the .dat files empty, the .opn and .csv files through
   * createWithBom. Existing files are left alone. An exception stops the remaining creations and
   * adds one generic message.
   */
  public synchronized void createBaseFiles( String survey, List<String> errors ){
    File brkDat = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "brk_base.dat" );
    File brkOpn = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "brk_base.opn" );
    File brkCsv = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "brk_base.csv" );
    File cmplDat = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "cmpl_base.dat" );
    File cmplOpn = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "cmpl_base.opn" );
    File cmplCsv = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "cmpl_base.csv" );
    if( !ensureGtcFolder( survey ) )
      errors.add( String.format( "%s (%s)" , "Couldn't create folder." , "export/gtc" ) );
    try{
      if( !brkDat.exists() )
        brkDat.createNewFile();
      if( !brkOpn.exists() )
        FileUtils.createWithBom( brkOpn );
      if( !brkCsv.exists() )
        FileUtils.createWithBom( brkCsv );
      if( !cmplDat.exists() )
        cmplDat.createNewFile();
      if( !cmplOpn.exists() )
        FileUtils.createWithBom( cmplOpn );
      if( !cmplCsv.exists() )
        FileUtils.createWithBom( cmplCsv );
    } catch( IOException e ){
      errors.add( String.format( "%s (%s)" , "Couldn't create file." , ".dat file in export/gtc folder" ) );
    }
  }

  /**
   * Resets a survey's export state. It deletes the six base files, both processed-case logs and
   * the export tag list, then recreates empty base files, so the next append writes a fresh CSV
   * header and no earlier tags filter exports.
   */
  public synchronized void deleteBaseFiles( String survey, List<String> errors ){
    File brkDat = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "brk_base.dat" );
    File brkOpn = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "brk_base.opn" );
    File brkCsv = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "brk_base.csv" );
    File brkLog = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "cases_proc_brk.ser" );
    File cmplDat = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "cmpl_base.dat" );
    File cmplOpn = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "cmpl_base.opn" );
    File cmplCsv = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "cmpl_base.csv" );
    File cmplLog = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "cases_proc_cmpl.ser" );
    if( brkDat.exists() )
      brkDat.delete();
    if( brkOpn.exists() )
      brkOpn.delete();
    if( brkCsv.exists() )
      brkCsv.delete();
    if( brkLog.exists() )
      brkLog.delete();
    if( cmplDat.exists() )
      cmplDat.delete();
    if( cmplOpn.exists() )
      cmplOpn.delete();
    if( cmplCsv.exists() )
      cmplCsv.delete();
    if( cmplLog.exists() )
      cmplLog.delete();
    File exportslog = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "exports.ser" );
    if( exportslog.exists() )
      exportslog.delete();
    createBaseFiles( survey , errors );
  }

  @SneakyThrows
  @SuppressWarnings("unchecked")
  public synchronized void removeCasesFromData( String survey , Set<Integer> removeList , DATAFILETYPE type, Colmap colmap) throws IOException{
    if( removeList.isEmpty() ) {
      return;
    }

    // datFile holds the .opn name and opnFile the .dat name, so the tab-field pass below works on
    // the .opn file and the fixed-width pass on the .dat file.
    String opnFile = type == DATAFILETYPE.BRK ? "brk_base.dat" : "cmpl_base.dat";
    String datFile = type == DATAFILETYPE.BRK ? "brk_base.opn" : "cmpl_base.opn";
    String csvFile = type == DATAFILETYPE.BRK ? "brk_base.csv" : "cmpl_base.csv";

    File fileDat, out;
    
    fileDat = RessourceAccessImpl.buildPath( basePath , survey , "gtc",  datFile );
    if(fileDat.exists()) {
      out = RessourceAccessImpl.buildPath( basePath , survey , "gtc",  datFile+".tmp" );

      BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream(fileDat) ) );
      OutputStreamWriter writer = new OutputStreamWriter( new FileOutputStream(out) );
      String line;
      boolean modified = false, keep;
      // Group 1 is the second tab field: "x\t42\trest" gives 42. Lines with fewer than two tabs
      // don't match and are left out of the rewritten file.
      Pattern p = Pattern.compile("[^\\t]*\\t([^\\t]*)\\t.*");
      Matcher m;
      while((line = reader.readLine()) != null) {
        if((m = p.matcher( line )).find()) {
          keep = true;
          try {
            // An id that doesn't parse keeps its line.
            keep = !removeList.contains( Integer.parseInt( m.group(1) ) );
          } catch(Exception e) {
            e.printStackTrace();
          }
          if(keep) {
            writer.write( line + '\n' );
          } else {
            modified = true;
          }
        }
      }
      reader.close();
      writer.close();
      
      if(!modified) {
        out.delete();
      } else {
        fileDat.delete();
        out.renameTo( fileDat );
      }
    }
    
    

    fileDat = RessourceAccessImpl.buildPath( basePath , survey , "gtc",  opnFile );
    if(fileDat.exists()) {
      out = RessourceAccessImpl.buildPath( basePath , survey , "gtc",  opnFile+".tmp" );

      ColumnSpec column;
      // The fixed-width pass needs the _caseid column, whose first value is the 1-based start and
      // second the width. Without that column the file is not touched.
      if( ( column = colmap.get( "_caseid" ) ) != null ){
        int start = column.getFirstValue(), width = column.getSecondValue();
      
        BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream(fileDat) ) );
        OutputStreamWriter writer = new OutputStreamWriter( new FileOutputStream(out) );
        String line;
        boolean modified = false, keep;
        while((line = reader.readLine()) != null) {
          // With start 5 and width 4, characters 5 to 8 are read as substring(4, 8). Shorter lines
          // are not written.
          if(line.length() >= start - 1 + width){
            String lfdString = line.substring( start-1 , start - 1 + width ).trim();
            keep = true;
            try {
              keep = !removeList.contains( Integer.parseInt( lfdString ) );
            } catch(Exception e) {
              e.printStackTrace();
            }
            if(keep) {
              writer.write( line + '\n' );
            } else {
              modified = true;
            }
          }
        }
        reader.close();
        writer.close();
        
        if(!modified) {
          out.delete();
        } else {
          fileDat.delete();
          out.renameTo( fileDat );
        }
      }
    }

    
    // The first CSV line is the header and is always kept.
    boolean deleteHeader = true;
    File fileCsv = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , csvFile );
    int lfdIndex = colmap.indexOfKey( "_caseid" );
    String removeString;
    if(fileCsv.exists() && lfdIndex>=0) {
      out = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , csvFile+".tmp"  );
      BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream(fileCsv) ) );
      OutputStreamWriter writer = new OutputStreamWriter( new FileOutputStream(out) );
      String line;
      CSVReader csv;
      boolean modified = false, keep;
      while((line = reader.readLine()) != null) {
        keep = true;
        if(deleteHeader) {
          deleteHeader = false;
        } else {
          // Each line is parsed alone with ';' as separator and '"' as quote, so a quoted id such
          // as "42" still parses as 42.
          csv = new CSVReader( new StringReader(line) , ';' , '"' );
          String[] r = csv.readNext();
          csv.close();
          if(r!=null) {
            if(r.length>lfdIndex) {
              removeString = r[lfdIndex];
              try {
                keep = !removeList.contains( Integer.parseInt( removeString ) );
              } catch(Exception e) {
                e.printStackTrace();
              }
            }
          } else {
            // A line the parser can't read is reported but still kept.
            ressourceAccess.deleteEntry("RemoveFromCSV: Could't read line '"+line+"' from "+fileCsv.getAbsolutePath());
          }
        }
        if(keep) {
          // Lines are written back with \n endings, since readLine has already stripped the
          // original line ends.
          writer.write( line + '\n' );
        } else {
          modified = true;
        }
      }
      reader.close();
      writer.close();
      
      if(!modified) {
        out.delete();
      } else {
        fileCsv.delete();
        out.renameTo( fileCsv );
      }
    }
  }

  /**
   * Replaces table_id_assign.lst in UTF-8; resolveTableFile prefers this copy. Failures are only
   * printed.
   */
  public synchronized void saveTableIdAssign(String survey, LineBuffer fileContent) {
    if(!ensureGtcFolder( survey )) {
      return;
    }
    File target;
    try {
      target = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "table_id_assign.lst"  );
      if(target.exists()) {
        target.delete();
      }
      fileContent.writeFileWithEncoding( target.getAbsolutePath() , "UTF-8" );
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * mkdir creates only the last folder level, so the survey folder must already exist for the gtc
   * folder to be made.
   */
  public synchronized void saveProcessedCases(String survey, DATAFILETYPE type, HashMap<Integer, Long> processed) {
    String filename = type == DATAFILETYPE.BRK?"cases_proc_brk.ser":"cases_proc_cmpl.ser"; 
    File oldLog = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , filename );
    if( !oldLog.getParentFile().exists() )
      oldLog.getParentFile().mkdir();
    FileUtils.writeObject2( processed , oldLog );
  }

  /**
   * Adds the tag only if the stored list holds no equal tag, then writes the whole list back.
   */
  private synchronized void addExportTag(String survey, Set<Integer> cases, String target) {
    List<OpenMediaExportTag> tags = loadExportTags( survey );
    OpenMediaExportTag tag = new OpenMediaExportTag( target , cases );
    if( !tags.contains( tag ) ){
      tags.add( tag );
      File file = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "exports.ser" );
      if( !file.getParentFile().exists() )
        file.getParentFile().mkdir();
      FileUtils.writeObject2( tags , file );
    }
  }

  @SuppressWarnings("unchecked")
  public synchronized List<OpenMediaExportTag> loadExportTags( String survey ){
    List<OpenMediaExportTag> result = (List<OpenMediaExportTag>) FileUtils.readObject2( RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "exports.ser" ));
    if( result == null )
      return new LinkedList<OpenMediaExportTag>();
    else
      return result;
  }

  /**
   * Builds target.zip from target plus every media file of the format's type whose name matches a
   * listed case, then puts the zip at target's own path. Returns false and leaves target as it was
   * if zipping throws.
   */
  private boolean zipExport( String surveyName, File target, List<Integer> cases, DATAFILEFORMAT format ){
    ZipOutputStream zos = null;
    FileOutputStream fBuf = null;
    boolean result = true;

    MEDIA_TYPE mediaType = MEDIA_TYPE.all;
    switch( format ){
      case AUDIO:
        mediaType = MEDIA_TYPE.audio;
        break;
      case MISC:
        mediaType = MEDIA_TYPE.misc;
        break;
      case PHOTO:
        mediaType = MEDIA_TYPE.photo;
        break;
      case VIDEO:
        mediaType = MEDIA_TYPE.video;
        break;
      default:
        break;
    }

    List<File> mediaFiles = new LinkedList<File>();
    for( Integer i : cases ){
      // Media files are looked up by the case id as text.
      mediaFiles.addAll( ressourceAccess.listMediaByName( surveyName , mediaType , i.toString() ) );
    }

    File zipTarget = new File( target.getAbsolutePath() + ".zip" );
    if( zipTarget.exists() )
      zipTarget.delete();

    try{
      fBuf = new FileOutputStream( zipTarget );
      zos = new ZipOutputStream( fBuf );
      FileUtils.addToZip( "" , target.getAbsolutePath() , zos , false , null );
      for( File file : mediaFiles )
        FileUtils.addToZip( "" , file.getAbsolutePath() , zos , false , null );
      zos.flush();

      // Closed here on success; the finally block closes again and also covers the failure path.
      zos.close();
      fBuf.close();
    } catch( Exception e ){
      e.printStackTrace();
      result = false;
    }finally{
      try{
        if( zos != null )
          zos.close();
        if( fBuf != null )
          fBuf.close();
      } catch(IOException e ){
        e.printStackTrace();
      }
    }
    if( !result ){
      return result;
    }

    // Delete-then-rename moves the zip to target's path; the trailing delete removes the zip only
    // if the rename left it behind.
    target.delete();
    zipTarget.renameTo( target );
    zipTarget.delete();

    return true;
  }

  /**
   * Writes content as UTF-8 into gtc, replacing any old file. Returns false, without writing, for
   * null content, content whose skipAll() returns 0, or an empty target name, and also when the
   * write fails.
   */
  private synchronized boolean saveTextIfValid( LineBuffer content , String survey , String targetName ){
    boolean result = false;
    if( content == null || content.skipAll() == 0 || CapiActionHandler.isNullOrEmpty( targetName ) )
      return result;

    File target = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , targetName );
    if( !target.getParentFile().exists() )
      target.getParentFile().mkdir();
    if( target.exists() ){
      target.delete();
    }
    
    try {
      content.writeFileWithEncoding( target.getAbsolutePath() , "UTF-8" );
    } catch( IOException e ) {
      return result;
    }

    return true;
  }
  
  public synchronized boolean saveColmap( LineBuffer content, String survey ){
    return saveTextIfValid( content , survey, "colmap.lst" );
  }
  
  /**
   * Replaces gtc/fileName with the stream's content and closes the stream afterwards; the copy
   * result is returned.
   */
  private synchronized boolean saveDataStream( String survey, InputStream stream, String fileName ){
    boolean result  = true;
    File target = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , fileName );
    if( !target.getParentFile().exists() )
      target.getParentFile().mkdir();
    if( target.exists() ){
      target.delete();
    }
    result &= FileUtils.copyStreamWithLimit( target , stream , null );
    
    try{ stream.close(); } catch( IOException eiGnore ){}
    return result;
  }
  
  public synchronized boolean saveColmapStream( String survey, InputStream stream ){
    return saveDataStream( survey , stream , "colmap.lst" );
  }
  
  /**
   * A null or empty mappings map keeps any existing mappings.json. The return value reflects only
   * the var.inc write, which needs non-empty content.
   */
  public synchronized boolean saveMappingsAndVarInc( LineBuffer content, String survey , Map<String,String> mappings ){
    if(mappings!=null && !mappings.isEmpty()) {
      File target = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "mappings.json" );
      if( target.exists() )
        target.delete();
      try {
        FileUtils.writeJson( target , mappings );
      } catch( IOException e ) {
        e.printStackTrace();
      }
    }
    return saveTextIfValid( content , survey, "var.inc" );
  }

  /**
   * mkdir creates only the gtc level, so the survey folder must already exist.
   */
  public synchronized void saveVarIncSettings( String survey, VarIncSettings settings ){
    File target = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "var.inc.ser" );
    if( !target.getParentFile().exists() )
      target.getParentFile().mkdir();
    FileUtils.writeObject2( settings , target );
  }

  private synchronized boolean fileExists( String surveyName , String filename ){
    File target = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , filename );
    if( target == null )
      return false;
    return target.exists();
  }

  public synchronized boolean hasVarInc( String survey ){
    return fileExists( survey, "var.inc" );
  }

  /**
   * Null when the file is missing; otherwise its last-modified time.
   */
  private synchronized Date fileDate( String survey, String filename ){
    File target = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , filename );
    if( target == null || !target.exists() )
      return null;
    return new Date(target.lastModified());
  }

  public synchronized Date colmapDate( String survey ){
    return fileDate( survey , "colmap.lst" );
  }

  public synchronized Date varIncDate( String survey ){
    return fileDate( survey , "var.inc" );
  }

  private synchronized void copyAsciiTab(String surveyName, File inTab) {
    File aTab = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "a.tab" );
    if(!aTab.exists() && inTab.exists()) {
      try {
        copyFile( inTab , aTab );
      } catch( IOException e ) {
        e.printStackTrace();
      }
    }
  }

  /**
   * An existing exportspss.tab is never overwritten by a later publish.
   */
  private synchronized void copySpssTab(String surveyName, File inTab) {
    File target = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "exportspss.tab" );
    if(!target.exists() && inTab.exists()) {
      try {
        copyFile( inTab , target );
      } catch( IOException e ) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Copies each existing base file and var.inc to its *_tabs counterpart. Each copy is tried
   * independently, so one failure is printed and the rest still run.
   */
  private synchronized void copyBaseToTabs(String surveyName) {
    File cmplDat = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "cmpl_base.dat" );
    File cmplDatOut = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "cmpl_tabs.dat" );
    if(cmplDat.exists()) { try {
      copyFile( cmplDat , cmplDatOut );
    } catch( IOException e ) {
      e.printStackTrace();
    } }
    
    File brkDat = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "brk_base.dat" );
    File brkDatOut = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "brk_tabs.dat" );
    if(brkDat.exists()) { try {
      copyFile( brkDat , brkDatOut );
    } catch( IOException e ) {
      e.printStackTrace();
    } }
    
    File cmplDatTab = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "cmpl_base.opn" );
    File cmplDatTabOut = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "cmpl_tabs.opn" );
    if(cmplDatTab.exists()) { try {
      copyFile( cmplDatTab , cmplDatTabOut );
    } catch( IOException e ) {
      e.printStackTrace();
    } }
    
    File brkDatTab = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "brk_base.opn" );
    File brkDatTabOut = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "brk_tabs.opn" );
    if(brkDatTab.exists()) { try {
      copyFile( brkDatTab , brkDatTabOut );
    } catch( IOException e ) {
      e.printStackTrace();
    } }
    
    File cmplCsv = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "cmpl_base.csv" );
    File cmplCsvOut = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "cmpl_tabs.csv" );
    if(cmplCsv.exists()) { try {
      copyFile( cmplCsv , cmplCsvOut );
    } catch( IOException e ) {
      e.printStackTrace();
    } }
    
    File brkCsv = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "brk_base.csv" );
    File brkCsvOut = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "brk_tabs.csv" );
    if(brkCsv.exists()) { try {
      copyFile( brkCsv , brkCsvOut );
    } catch( IOException e ) {
      e.printStackTrace();
    } }
    
    File varInc = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "var.inc" );
    File varIncOut = RessourceAccessImpl.buildPath( basePath , surveyName , "gtc" , "var_tabs.inc" );
    if(varInc.exists()) { try {
      copyFile( varInc , varIncOut );
    } catch( IOException e ) {
      e.printStackTrace();
    } }
  }

  /**
   * Reads output directives from the tab file. Matching is case-insensitive and takes the value
   * between '=' and the first ';'. It then deletes stale outputs and log files, runs the program
   * and collects its reports into errors. The chosen output is copied to a temporary file named
   * survey_type: html and PDF as single files, exceloutashtml as a zip with its data folder and
   * optional style file.
   */
  public synchronized File buildGtcResult( String survey, File tab, GTC_RESULT type, List<String> errors ){
    // parse das tab file und führe gtc aus, um ergebnis zu erhalten
    // Gtc.msg gibt ne Info über fehler
    // von tab datei wird nur output genommen
    File result = null;
    if( !tab.exists() ){
      errors.add( "ERROR: missing tab file." );
      return result;
    }
    String outName = null;
    String outDataName = null;
    String outStyleName = null;
    String outPDF = null;
    File outFile = null;
    File outDataFile = null;
    File outStyleFile = null;
    File outPDFFile = null;
    File errf = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "Gtc.err" );
    File rtef = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "Gtc.rte" );
    File msgf = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "Gtc.msg" );
    LineBuffer source = new LineBuffer();
    try{
      source.loadFile( tab.getAbsolutePath() , "UTF-8" );
      source.rewind();
      String line;
      while( source.hasNext() ){
        line = source.nextLine().trim();
        if(line.toLowerCase().matches( "html\\s*=.*" )) {
          // "HTML = report.html;" gives report. A matching line without ';' throws, and the catch
          // turns that into a message in errors.
          outName = line.substring( line.indexOf( "=" ) + 1 , line.indexOf( ";" ) ).trim();
          if(outName.toLowerCase().endsWith( ".html" )) {
            outName = outName.substring( 0 , outName.length()-5);
          }
        } else if(line.toLowerCase().matches( "excelout\\s*as\\s*html\\s*=.*" )) {
          outDataName = line.substring( line.indexOf( "=" ) + 1 , line.indexOf( ";" ) ).trim();
          if(outDataName.toLowerCase().endsWith( ".html" )) {
            outDataName = outDataName.substring( 0 , outDataName.length()-5);
          }
        } else if(line.toLowerCase().matches( "printfile\\s*pdf\\s*=.*" )) {
          outPDF = line.substring( line.indexOf( "=" ) + 1 , line.indexOf( ";" ) ).trim();
          if(outPDF.toLowerCase().endsWith( ".pdf" )) {
            outPDF = outPDF.substring( 0 , outPDF.length()-4);
          }
        } else if(line.toLowerCase().matches( "excelstylefile\\s*=.*" )) {
          outStyleName = line.substring( line.indexOf( "=" ) + 1 , line.indexOf( ";" ) ).trim();
        }
      }
      switch( type ){
        case html:
          if(outName == null) {
            errors.add( "ERROR: missing HTML = ...; line in "+tab.getName()+"." );
            return result;
          }
          outFile = RessourceAccessImpl.buildPath( basePath , survey , "gtc", outName+".html" ); 
          break;
        case exceloutashtml:
          if(outDataName == null) {
            errors.add( "ERROR: missing EXCELOUT VIA HTML = ...; line in "+tab.getName()+"." );
            return result;
          }
          outFile = RessourceAccessImpl.buildPath( basePath , survey , "gtc", outDataName+".html" ); 
          // The data name without .html is added to the zip below as a directory.
          outDataFile = RessourceAccessImpl.buildPath( basePath , survey , "gtc", outDataName );
          if(outStyleName != null)
            outStyleFile = RessourceAccessImpl.buildPath( basePath , survey , "gtc", outStyleName );
          break;
        case printfilepdf:
          if(outPDF == null) {
            errors.add( "ERROR: missing PRINTFILE PDF = ...; line in "+tab.getName()+"." );
            return result;
          }
          outPDFFile = RessourceAccessImpl.buildPath( basePath , survey , "gtc", outPDF+".pdf" );
          break;
      }
      // Old logs and outputs are removed first, so appendGtcErrors and the exists check below only
      // see this run's files.
      if( errf.exists() )         // remove old files
        errf.delete();
      if( rtef.exists() )
        rtef.delete();
      if( msgf.exists() )
        msgf.delete();
      if( outFile != null && outFile.exists() )
        outFile.delete();
      if( outDataFile != null && outDataFile.exists() )
        outDataFile.delete();
      if( outStyleFile != null && outStyleFile.exists() )
        outStyleFile.delete();
      if( outPDFFile != null && outPDFFile.exists() )
        outPDFFile.delete();
      
      // The exit status is not used; success is judged by whether the expected output file exists.
      runProcess( workDir , tab );

      File resultFile = null;
      switch( type ){
        case html:
        case exceloutashtml:
          resultFile = outFile;
          break;
        case printfilepdf:
          resultFile = outPDFFile;
          break;
      }
      LineBuffer info = new LineBuffer();
      // Gtc.msg is reported only when resultFile is missing; Gtc.err and Gtc.rte are reported
      // whenever they exist.
      appendGtcErrors( resultFile , errors , errf , rtef , msgf );
      
      if(resultFile == null || !resultFile.exists()) {
        return result;
      }
      
      switch(type) {
        case html:
          // Survey s1 with type html gives s1_html.html.
          result = ressourceAccess.resolveFile( String.format( "%s_%s.html", survey, type.name() ) );
          FileUtils.copyFile( outFile , result );
          outFile.delete();
          break;
        case exceloutashtml:
          result = ressourceAccess.resolveFile( String.format( "%s_%s.zip", survey, type.name() ) );
          if( result.exists() )
            result.delete();
          AcceptAllFilter filter = new AcceptAllFilter();
          FileOutputStream fos = null;
          ZipOutputStream zos = null;
          fos = new FileOutputStream( result );
          zos = new ZipOutputStream( fos );
          // Folder contents, HTML and style file are placed at the zip root, and the sources are
          // deleted afterwards.
          FileUtils.addDirToZip( "" , outDataFile.getAbsolutePath() , zos , filter );
          FileUtils.addToZip( "" , outFile.getAbsolutePath() , zos , false , filter );
          if(outStyleFile!=null && outStyleFile.exists())
            FileUtils.addToZip( "" , outStyleFile.getAbsolutePath() , zos , false , filter );
          zos.flush();
          zos.close();
          fos.close();
          if(outStyleFile!=null && outStyleFile.exists())
            outStyleFile.delete();
          outDataFile.delete();
          outFile.delete();
          break;
        case printfilepdf:
          result = ressourceAccess.resolveFile( String.format( "%s_%s.pdf", survey, type.name() ) );
          FileUtils.copyFile( outPDFFile , result );
          outPDFFile.delete();
          break;
      }
    } catch( Exception e ){
      errors.add( e.toString() );
      return result;
    }
    
    return result;
  }

  /**
   * Lists which result types the tab declares, in the order html, exceloutashtml, printfilepdf. A
   * read failure gives an empty list with one generic message, and an empty result adds a message
   * naming the tab.
   */
  public synchronized List<GTC_RESULT> listGtcResults( File tab, List<String> errors ){
    List<GTC_RESULT> result = new LinkedList<GTC_RESULT>();
    if( !tab.exists() ){
      errors.add( "ERROR: missing tab file." );
      return result;
    }

    String outName = null;
    String outDataName = null;
    String outPDF = null;
    LineBuffer source = new LineBuffer();
    try{
      // Passes a null encoding here, while buildGtcResult reads the same kind of file as UTF-8.
      source.loadFile( tab.getAbsolutePath() , null );
      source.rewind();
      String line;
      while( source.hasNext() ){
        line = source.nextLine().trim();
        if(line.toLowerCase().matches( "html\\s*=.*" )) {
          outName = line.substring( line.indexOf( "=" ) + 1 , line.indexOf( ";" ) ).trim();
        } else if(line.toLowerCase().matches( "excelout\\s*as\\s*html\\s*=.*" )) {
          outDataName = line.substring( line.indexOf( "=" ) + 1 , line.indexOf( ";" ) ).trim();
        } else if(line.toLowerCase().matches( "printfile\\s*pdf\\s*=.*" )) {
          outPDF = line.substring( line.indexOf( "=" ) + 1 , line.indexOf( ";" ) ).trim();
        }
      }
      
      if(outName!=null) {
        result.add( GTC_RESULT.html );
      }
      if(outDataName!=null) {
        result.add( GTC_RESULT.exceloutashtml );
      }
      if(outPDF!=null) {
        result.add( GTC_RESULT.printfilepdf );
      }
    } catch( Exception e ){
      errors.add( "ERROR: an unknown error occured." );
      return new LinkedList<GTC_RESULT>();
    }
    
    if(result.isEmpty()) {
      errors.add( "ERROR: missing output [html|printfile pdf|excelout as html] in "+tab.getName()+"." );
    }
    
    return result;
  }
  
  // runs gtc on the tab file, true if it exits with 0
  private static boolean runProcess(File gtc, File tabFile){
    boolean result = false;
    
    int exit = -1;
    try{
      ProcessBuilder builder = new ProcessBuilder( gtc.getAbsolutePath() , tabFile.getAbsolutePath() );
      final Process process = builder.start();

      new StreamPrinter( process.getErrorStream() , "ERROR" ).start();
      new StreamPrinter( process.getInputStream() , "OUTPUT" ).start();

      exit = process.waitFor();

    } catch( IOException e ){
      e.printStackTrace();
    } catch( InterruptedException e ){
      e.printStackTrace();
    }  
    
    if(exit == 0) {
      result = true;
    }
    
    return result;
  }

  /**
   * Reads spssoutfile from exportspss.tab, deletes the old output and logs, runs the program, and
   * copies the output to survey.sav resolved through ra. Returns null with messages in errors if
   * the tab, the directive or the output is missing.
   */
  public synchronized File exportSpssFile( RessourceAccess ra, String survey, List<String> errors ){
    // parse das tab file und führe gtc aus, um ergebnis zu erhalten
    // Gtc.msg gibt ne Info über fehler
    // von tab datei wird nur output genommen
    File spssFile = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "exportspss.tab" );
    File spsstab;
    if( !spssFile.exists() ){
      errors.add( "ERROR: missing tab file." );
      return null;
    }
    String outName = null;
    spsstab = spssFile;
    File errf = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "Gtc.err" );
    File rtef = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "Gtc.rte" );
    File msgf = RessourceAccessImpl.buildPath( basePath , survey , "gtc" , "Gtc.msg" );
    LineBuffer source = new LineBuffer();
    try{
      source.loadFile( spsstab.getAbsolutePath() , null );
      source.rewind();
      String line;
      while( source.hasNext() ){
        line = source.nextLine().trim();
        if(line.toLowerCase().matches( "spssoutfile\\s*=.*" )) {
          outName = line.substring( line.indexOf( "=" ) + 1 , line.indexOf( ";" ) ).trim();
        }
      }
      if(outName == null) {
        errors.add( "ERROR: missing spssoutfile = ...; line in "+spsstab.getName()+"." );
        return null;
      }
      File out = RessourceAccessImpl.buildPath( basePath , survey , "gtc", outName  );
      if( out.exists() )         // remove old .sav
        out.delete();
      if( errf.exists() )         // remove old files
        errf.delete();
      if( rtef.exists() )
        rtef.delete();
      if( msgf.exists() )
        msgf.delete();
      
      // As in buildGtcResult, only whether the output file exists afterwards counts.
      runProcess( workDir , spsstab );

      LineBuffer info = new LineBuffer();
      appendGtcErrors( out , errors , errf , rtef , msgf );
      
      if( !out.exists() ) {
        return null;
      }

      // Resolved through the ra argument, not through the store's own resource access.
      File result = ra.resolveFile( survey + ".sav" );
      copyFile( out , result );
      return result;
    } catch( Exception e ){
      errors.add( e.toString() );
      return null;
    }
  }

  /**
   * Adds the "GTC error report" header once. Then come the lines of Gtc.err as they are and the
   * lines of Gtc.rte with <br>, each block ending in <hr>. Gtc.msg is added only when the expected
   * output is null or missing, so messages from a successful run are not shown.
   */
  private static void appendGtcErrors( File out, List<String> errors, File errf, File rtef, File msgf ){
    LineBuffer info = new LineBuffer();
    boolean needHeader = true;
    if( errf.exists() || rtef.exists() ){
      errors.add( Ressources.renderElement( Ressources.DOM_ELEMENT.H1 , "GTC error report" , CSS_CLASS.NONE ) );
      needHeader = false;
      if( errf.exists() ){
        try{
          info.loadFile( errf.getAbsolutePath() , "UTF-8" );
          info.rewind();
          while( info.hasNext() ){
            errors.add( info.nextLine() );
          }
        } catch( IOException e ){
          errors.add( e.getMessage() );
        }
        errors.add( "<hr>" );
      }
      if( rtef.exists() ){
        try{
          info.loadFile( rtef.getAbsolutePath() , "UTF-8" );
          info.rewind();
          while( info.hasNext() ){
            errors.add( info.nextLine() + "<br>" );
          }
        } catch( IOException e ){
          errors.add( e.getMessage() );
        }
        errors.add( "<hr>" );
      }
    }
    // If neither err nor rte existed, the header is added here before the message lines.
    if( (out == null || !out.exists()) && msgf.exists() ){
      if( needHeader ){
        errors.add( Ressources.renderElement( Ressources.DOM_ELEMENT.H1 , "GTC error report" , CSS_CLASS.NONE ) );
      }
      info = new LineBuffer();
      try{
        info.loadFile( msgf.getAbsolutePath() , "UTF-8" );
        info.rewind();
        while( info.hasNext() ){
          errors.add( info.nextLine() );
        }
      } catch( IOException e ){
        errors.add( e.getMessage() );
      }
    }
  }

}
