/*
 * Serves the CAPI actions of a survey web server. handleAction sends each recognised
 * SERVLET_ACTION to a private method, which reads request parameters, works through the server's
 * RessourceAccess and writes a JSON page model; resume instead renders a questionnaire. Some flows
 * use the remote server set in the stored ServerSettings: they fetch survey lists and zipped
 * surveys from it and upload case archives to it. delete, showSurveyMenu and uploadData all end by
 * building the survey main menu, and uploadData passes its status messages into it. Public static
 * helpers extract and inspect zip files, read image sizes, turn media file lists and tab-separated
 * case data into CSV or HTML tables, and emit an interview overview chart.
 */
package de.jalvivan.q.capi;

import de.jalvivan.q.capi.model.AdminMenuPage;
import de.jalvivan.q.capi.model.DownloadSurveyPage;
import de.jalvivan.q.capi.model.LoginPage;
import de.jalvivan.q.capi.model.ServerSettings;
import de.jalvivan.q.capi.model.ServerSurveyListPage;
import de.jalvivan.q.capi.model.SurveyListPage;
import de.jalvivan.q.capi.model.SurveyMainMenuPage;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.AbstractQuestion2;
import quabedex.base.BomSkippingStream;
import quabedex.base.ComputeParser;
import quabedex.base.DataIdentifier;
import quabedex.base.ElementKey;
import quabedex.base.EntityMap;
import quabedex.base.FileStore;
import quabedex.base.LineBuffer;
import quabedex.base.Record;
import quabedex.base.RequestParams;
import quabedex.base.RessourceAccess;
import quabedex.base.CSS_CLASS;
import quabedex.base.Ressources;
import quabedex.base.SurveyInterview;
import quabedex.base.SurveyState;
import quabedex.base.TimeStamp;
import quabedex.base.User;
import quabedex.base.Valued;
import quabedex.base.datatransfer.TransferParams;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.ServerRequest;
import quabedex.base.datatransfer.requests.FileUploadRequest;
import quabedex.base.datatransfer.requests.SurveyZipRequest;
import quabedex.base.datatransfer.requests.responses.SurveyListRequest;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.DatafileDescriptor;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.csvconverter.CaseContent;
import quabedex.base.misc.csvconverter.MediaConverter.RESULT_TYPE;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.QViewRegistry;
import quabedex.html.server.SurveyRequestHandler3;

import static quabedex.html.server.SurveyRequestHandler.writeJson;

public class CapiActionHandler
{
  /**
   * Source of the resource access, view registry, licence state, lfd range and response writer
   * used by every action.
   */
  private SurveyRequestHandler3 server;
  /**
   * Taken once from the server in the constructor; every survey, case, media and settings lookup
   * goes through it.
   */
  private RessourceAccess resources;
  
  public CapiActionHandler(SurveyRequestHandler3 server)
  {
    this.server = server;
    this.resources = server.getResourceAccess();
  }

  /**
   * Returns true for each action handled here, after the response has been written, and false for
   * any other action so the caller can dispatch it elsewhere.
   */
  public final boolean handleAction(SERVLET_ACTION action, HttpServletRequest req, HttpServletResponse resp)
  {
    switch(action)
    {
      case capilogin:
        writeLoginPage(resp);
        return true;
        
      case capiserverlogin:
        writeServerLoginPage(resp);
        return true;
        
      case capisaveserversettings:
        saveServerSettings(req, resp);
        return true;
        
      case capigetserversurveylist:
        writeServerSurveyList(req, resp);
        return true;
        
      case capidownloadsurvey:
        downloadSurvey(req, resp);
        return true;
        
      case capiinterviewerlogin:
        writeSurveyList(resp);
        return true;
        
      case capisurveymainmenu:
        showSurveyMenu(req, resp);
        return true;
        
      case capiuploaddata:
        uploadData(req, resp);
        return true;
        
      case capiresume:
        resume(req, resp);
        return true;
        
      case capidelete:
        delete(req, resp);
        return true;
        
      case dolicense:
        server.getResponseWriter().licenseProduct(req, resp);
        return true;
    }
    
    return false;
  }

  /**
   * Unregisters any questionnaire view open for the given survey and lfd, calls isLocked on
   * resources for that case, then answers with the survey main menu without messages.
   */
  private void delete(HttpServletRequest req, HttpServletResponse resp)
  {
    String survey = req.getParameter("survey");
    String lfd = req.getParameter("lfd");
 
    QViewRegistry qViews = server.getQviewRegistry();
    
    // first check if view with same survey & lfd already exists
    QuestionnaireView view = qViews.findAndRename(survey, lfd, "");
    
    // findAndRename returns null when no view matches, in which case there is nothing to
    // unregister.
    if(view != null)
      qViews.unregister(view);
    
    resources.isLocked(survey, lfd);
    
    showSurveyMainMenu(req, resp, null);
  }
  
  /**
   * Restores a stored case into a new QuestionnaireView and renders its current screen straight
   * into the response; if findSurvey finds no case, no output is written.
   */
  private void resume(HttpServletRequest req, HttpServletResponse resp)
  {
    String survey = req.getParameter("survey");
    String lfd = req.getParameter("lfd");
    EntityMap context = new EntityMap();
    
    SurveyState surveyCase = resources.findSurvey(survey, lfd);
    if(surveyCase != null)
    {
      // The stored respondent id serves as the interview mode; it is reset and then reused for the
      // view and for createSurvey.
      String mode = surveyCase.getRespId();
      resources.resetItem(survey, mode);
      
      // Every resumed view gets the capi flag, and the mode value test also adds testmode; for
      // example mode test gives the flags capi and testmode.
      LinkedList<String> flags = new LinkedList<String>();
      flags.add("capi");
      if(mode.equals("test"))
        flags.add("testmode");
      
      QuestionnaireView view = new QuestionnaireView(server, "Q.CAPI", server.getSurveyContext(), survey, mode, lfd, "UA", "0.0.0.0", "", flags.toArray(new String[flags.size()]), null);
      SurveyState loadedCase = resources.createSurvey(survey, mode, lfd, false, true);
      
      try
      {
        view.loadState(loadedCase, context);
        // The view is registered before the resume and respondent id actions run and the page is
        // reset on the restored interview. Any exception aborts rendering silently.
        server.getQviewRegistry().register(view, "");
        view.getRuntime().executeResumeAction();
        view.getRuntime().runRespondentIdAction();
        view.resetPage();
        view.renderScreenResults(resp.getWriter(), null, new RequestParams(req));
      }
      catch(Exception e)
      {
      }
    }
  }
  
  /**
   * Answers with the admin menu page holding the stored server settings.
   */
  private void writeServerLoginPage(HttpServletResponse resp)
  {
    AdminMenuPage page = new AdminMenuPage();
    
    page.setSettings(resources.getServerSettings());
    writeJson(resp, page);
  }

  /**
   * License details are filled in only when server.isFinished() is true; otherwise an empty
   * LoginPage is sent.
   */
  private void writeLoginPage(HttpServletResponse resp)
  {
    LoginPage page = new LoginPage();
    if(server.isFinished())
    {
      page.markLicensed(true);
      page.setLicenseState("Full Version");
      page.setLicensee(server.getLicensee());
      // Shows the lfd range in millions, for example a range of 5000000 is shown as 5.
      page.setLfd(server.getLfdRange() / 1000000L);
      page.setLicenseEnd(server.getRemainingTimeText());
    }
    
    writeJson(resp, page);
  }
  
  /**
   * The survey names come from resources.loadValue, called with a fixed placeholder user whose
   * role is full, and each one is added to the page.
   */
  private void writeSurveyList(HttpServletResponse resp)
  {
    SurveyListPage page = new SurveyListPage();
    
    User user = new User("not_used", "not_used", "not_used", "notUsed", USERROLE.full); 
    LineBuffer surveyList = resources.loadValue(user);
    
    for(String survey : surveyList.toArray())
      page.addSurvey(survey);
    
    writeJson(resp, page);
  }
	
	private void showSurveyMenu(HttpServletRequest req, HttpServletResponse resp)
	{
    showSurveyMainMenu(req, resp, null);
	}
	
	/**
	 * Builds the JSON main menu for the survey parameter: title, next case number, counts of
	 * completed cases and of their audio, video and photo files, and the cancelled cases. The
	 * optional messages are shown with it and may be null.
	 */
	private void showSurveyMainMenu(HttpServletRequest req, HttpServletResponse resp, List<String> messages)
	{
	  SurveyMainMenuPage page = new SurveyMainMenuPage(messages);
	  
	  String survey = req.getParameter("survey");
	  // A missing or empty survey parameter gives a failure page with the message Unknown survey.
	  // instead of counts.
	  if(!isNullOrEmpty(survey))
	  {
	    page.setSurvey(survey);
	    page.setTitle(resources.getLabel(survey));
	    page.setNextCase(nextLfd(survey));
	    page.setLicensed(server.isFinished());

      LinkedList<DataIdentifier> identifiers = resources.listIdentifiers(survey);
      page.setNumCompleted(identifiers.size());
      
	    int numAudio = 0, numVideo = 0, numPhoto = 0;
      // Media counts are summed over every listed case, so each file of each kind adds one to its
      // total.
      for (DataIdentifier id : identifiers)
      {
        numAudio += resources.listMediaByName(survey, MEDIA_TYPE.audio, id.lfd).size();
        numVideo += resources.listMediaByName(survey, MEDIA_TYPE.video, id.lfd).size();
        numPhoto += resources.listMediaByName(survey, MEDIA_TYPE.photo, id.lfd).size();
      }
      
      page.setNumAudio(numAudio);
      page.setNumPhoto(numPhoto);
      page.setNumVideo(numVideo);
      
      // If listing the cancelled subjects throws, the exception is swallowed and the cancelled
      // table stays empty while the rest of the page is still sent.
      try
      {
        // now fill the cancelled table
        List<ElementKey> cancelledSubjects = resources.listSubjects(survey);
        for (ElementKey key : cancelledSubjects)
        {
          String testMode = (key.label.equals("test")) ? "TEST " : "";
          // For example title 12, label test and extra A gives the entry [12] TEST A; any other
          // label leaves out the TEST prefix.
          page.addCancelled(String.format("[%s] %s%s", key.title, testMode, key.extra));
        }
      }
      catch (Exception e)
      {
      }
	  }
	  else
	  {
	    page.markFailed(false);
	    page.setMsg("Unknown survey.");
	  }
	  
	  writeJson(resp, page);
	}

  /**
   * The server url comes from the stored settings, while company, name and password come from the
   * request; all four must be non-empty before any remote call is made.
   */
  private void writeServerSurveyList(HttpServletRequest req, HttpServletResponse resp)
  {
    ServerSurveyListPage page = new ServerSurveyListPage();
    
	  String url = resources.getServerSettings().getUrl();
    String company = req.getParameter("company");
    String user = req.getParameter("name");
    String pass = req.getParameter("password");
    
    if(isNullOrEmpty(url) || isNullOrEmpty(company) || isNullOrEmpty(user) || isNullOrEmpty(pass))
    {
      page.setMsg("Couldn't connect to server.");
      page.markFailed(false);
      
      writeJson(resp, page);
    }
    else
    {
      ServerSettings settings = new ServerSettings(url, company, user);
      settings.setPassword(pass);
      page.setSettings(settings);
      
      // executeRequest returns null only when the request failed, so an empty LineBuffer still
      // counts as a successful, empty list.
      LineBuffer surveyList = executeRequest(new SurveyListRequest(url, company, user, pass));
      
      if(surveyList == null)
      {
        page.setMsg("Couldn't connect to server.");
        page.markFailed(false);
      }
      else
      {
        for(String s : surveyList.toArray())
          page.addSurvey(s);
      }
      
      writeJson(resp, page);
    }
  }
  
  /**
   * The page first carries the current settings, so the form shows them even when validation or
   * saving fails.
   */
  private void saveServerSettings(HttpServletRequest req, HttpServletResponse resp)
  {
    AdminMenuPage page = new AdminMenuPage();
    
    page.setSettings(resources.getServerSettings());
    
    String url = req.getParameter("url");
    String company = req.getParameter("company");
    String username = req.getParameter("name");
    
    if(isNullOrEmpty(url) || isNullOrEmpty(company) || isNullOrEmpty(username))
    {
      page.setMsg("Missing content.");
      page.markFailed(false);
    }
    else
    {
      ServerSettings settings = new ServerSettings(url, company, username);
      
      if(resources.saveServerSettings(settings))
      {
        // The settings are read back after a successful save, so the page shows what was stored.
        page.setSettings(resources.getServerSettings());
        
        page.setMsg("Successfully saved.");
      }
      else
      {
        page.setMsg("An unexpected error occured.");
        page.markFailed(false);
      }
    }
  
    writeJson(resp, page);
  }
  
  /**
   * Fetches a survey zip from the remote server, extracts it into the version directory, and moves
   * any media folder for the survey to the path getDisplayName returns for it. The JSON reply
   * carries only a success flag.
   */
  private void downloadSurvey(HttpServletRequest req, HttpServletResponse resp)
  {
    boolean success = false;
    
    String url = resources.getServerSettings().getUrl();
    String company = req.getParameter("company");
    String user = req.getParameter("name");
    String pass = req.getParameter("password");
    String survey = req.getParameter("survey");
    
    // isSingleName keeps the survey name to one plain path element, so the zip path and the media
    // path built from it stay where they are meant to be.
    if(!isNullOrEmpty(url) && !isNullOrEmpty(company) && !isNullOrEmpty(user) && !isNullOrEmpty(pass) && !isNullOrEmpty(survey) && isSingleName(survey))
    {
      File zipFile = resources.resolveFile(survey + ".zip");
      
      try
      {
        // Start geting file from server to tmp destionaition
        String tmpFile = zipFile.getAbsolutePath();
        ServerRequest request;
        request = new SurveyZipRequest(url, company, user, pass, survey, tmpFile);
    
        // try to run the request to get result
        request.send(null);
    
        File versionDir = new File(resources.getVersion());
        // success depends only on whether the archive extracted without an IOException; the media
        // copy below does not change it.
        if(extractZip(tmpFile, versionDir.getAbsolutePath()))
          success = true;
      
        File srcMediaDir = new File(versionDir.getAbsolutePath() + "/media/" + survey);
        if(srcMediaDir.exists())
        {
          File destMediaDir = new File(resources.getDisplayName(survey));
          // An existing target media folder is deleted first, so files from an earlier download do
          // not remain next to the new ones.
          if(destMediaDir.exists())
            FileUtils.deleteRecursive(destMediaDir);
          FileUtils.copyTreeFiltered(srcMediaDir, destMediaDir, new LineBuffer());
          File tmpMediaDir = new File(versionDir.getAbsolutePath() + "/media");
          // The whole extracted media folder is removed after copying, so only the survey's copy
          // at its target path remains.
          FileUtils.deleteRecursive(tmpMediaDir);
        }
      }
      catch(FileNotFoundException e)
      {
        success = false;
      }
      catch(IOException e)
      {
        success = false;
      }
      
      // The downloaded zip is deleted whether or not extraction succeeded.
      if(zipFile.exists())
        zipFile.delete();
    }
  
    writeJson(resp, new DownloadSurveyPage(success));
  }

  /**
   * Accepts a name only if File keeps it unchanged as its last path element and it is not . or ..;
   * for example survey1 passes, while a/b, . and .. fail.
   */
  private static boolean isSingleName(String name)
  {
    return name.equals(new File(name).getName()) && !name.equals(".") && !name.equals("..");
  }

  /**
   * Returns the next case number inside this installation's lfd range. A survey size within
   * [range, range + 999999) moves the start to that size, and any exception restarts numbering
   * from 0. For example, range 5000000 with size 5000123 gives 5000124, with size 10 gives
   * 5000001, and an exception gives 1.
   */
  private long nextLfd(String survey)
  {
    long index = server.getLfdRange();
    
    try
    {
      long size = resources.getSizeOf(survey);
      if((size >= (index)) && (size < (index + 999999L)))
        index = size;
    }
    catch(Exception e)
    {
      index = 0;
    }
    
    return index + 1L;
  }

  /**
   * Packs and uploads each stored case of the survey as its own archive and collects one status
   * message per case; the survey main menu is then shown with those messages.
   */
  private void uploadData(HttpServletRequest req, HttpServletResponse resp)
  {
    String survey = req.getParameter("survey");
    // Only the presence of the addcancelled parameter counts; any value, even an empty one,
    // includes deleted cases.
    boolean includeDeletedCases = (req.getParameter("addcancelled") != null);
    LinkedList<String> lfdList = new LinkedList<String>();
    List<String> messages = new LinkedList<String>();
    if(isNullOrEmpty(survey))
    {
      messages.add("unknown survey");
      showSurveyMainMenu(req, resp, messages);
      return;
    }
    
    List<TransferParams> tasks;
    try
    {
      tasks = resources.listVariables(survey, includeDeletedCases);
    }
    catch (IOException e)
    {
      messages.add("error retrieving datasets");
      showSurveyMainMenu(req, resp, messages);
      return;
    }
    
    // Case numbers are read from each task's path first, so every case is packed and uploaded in
    // the order listVariables returned.
    for(TransferParams task : tasks)
    {
      String lfd = FileStore.parseLfd(task.path);
      lfdList.add(lfd);
    }
    
    for(String lfd : lfdList)
    {
      List<File> files = new java.util.LinkedList<File>();
      // buildArchive fills files with the files it packed, and a null archive means packing that
      // case failed.
      File zipFile = resources.buildArchive(survey, lfd, files);
      if(zipFile == null)
        messages.add("error while packing case " + lfd);
      else
      {
        String url = resources.getServerSettings().getUrl();
        if(uploadCase(survey, lfd, zipFile, url))
        {
          messages.add("uploading case " + lfd + " successful!");
          
          // Each packed file is recorded with writeDatafile only after its case uploaded
          // successfully; after a failed upload nothing is recorded.
          for(File file : files)
            resources.writeDatafile(survey, lfd, new DatafileDescriptor(file), true);
        }
        else
          messages.add("uploading case " + lfd + " failed!");
        
        // The temporary archive is deleted whether the upload succeeded or not.
        zipFile.delete();
      }
    }
    
    showSurveyMainMenu(req, resp, messages);
  }
  
  /**
   * Returns null when send reports failure or throws an IOException, and otherwise the request's
   * result, with an empty LineBuffer in place of a null result. Callers can therefore tell a
   * failure from an empty answer.
   */
  private static LineBuffer executeRequest(ServerRequest request)
  {
    try
    {
      if(!request.send(null))
        return null;
    }
    catch(IOException ioe)
    {
      return null;
    }
    LineBuffer result = request.getResult();
    if(result != null)
      return result;
    return new LineBuffer();
  }
  
  /**
   * Executes a new DatafileTransfer request
   */
  private static boolean uploadCase(String survey, String lfd, File data, String url)
  {
    // A null or missing data file gives false without any request; any exception is printed and
    // also gives false.
    if((data != null) && data.exists())
    {
      try
      {
        FileUploadRequest request = new FileUploadRequest(FileTransferType.ANDROID_DATAFILE, url, "not_used", "not_used", "not_used", survey, data);
        request.setLfd(lfd);
        // try to run the request to get result
        return request.send(null);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return false;
  }
  
  /**
   * Returns the first path segment of the first entry whose top-level folder is not media,
   * compared ignoring case. For example, an entry media/a.jpg is skipped and survey1/q.xml gives
   * survey1. An entry without a slash is returned whole. It returns null if every entry is under
   * media, if the zip is empty, or if an IOException occurs.
   */
  public static String getSurveyName(File zipFile)
  {
    try
    {
      ZipFile zFile = new ZipFile(zipFile);
      Enumeration<? extends ZipEntry> entries = zFile.entries();
      while(entries.hasMoreElements())
      {
        ZipEntry currentZipEntry = (ZipEntry)entries.nextElement();
        String folder = currentZipEntry.getName();
        int pos = folder.indexOf("/");
        if(pos > 0)
          folder = folder.substring(0, pos);
        if(!folder.equalsIgnoreCase("media"))
        {
          zFile.close();
          return folder;
        }
      }
      zFile.close();
    }
    catch(IOException e)
    {
      return null;
    }
    return null;
  }
  
  /**
   * Creates the destination directory if needed and extracts every entry in order; the first
   * IOException stops extraction, leaves the files extracted so far, and makes the result false.
   */
  public static boolean extractZip(String zipFile, String destDir)
  {
    boolean success = true;
    File dir = new File(destDir);
    if(!dir.exists())
      dir.mkdirs();
    try
    {
      ZipFile zFile = new ZipFile(zipFile);
      Enumeration<? extends ZipEntry> entries = zFile.entries();
      while(entries.hasMoreElements())
      {
        ZipEntry currentZipEntry = (ZipEntry)entries.nextElement();
        extractEntry(zFile, currentZipEntry, destDir);
      }
      zFile.close();
      // no exceptions -> success is still true
    }
    catch(IOException e)
    {
      e.printStackTrace();
      success = false;
    }
    return success;
  }
  
  private static void extractEntry(ZipFile zFile, ZipEntry currentZipEntry, String destDir)
    throws IOException
  {
    // Data is copied through a 65535-byte buffer, one read at a time, until the stream reports -1.
    int size = 65535;
    byte[] buf = new byte[size];
    InputStream zIn = null;
    OutputStream out = null;
    int numBytesRead = 0;
    File zDestFile = new File(destDir, currentZipEntry.getName());
    // refuse entries that would end up outside of the target directory
    if(!zDestFile.getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator))
      throw new IOException("Zip entry outside of target directory: " + currentZipEntry.getName());
    // Directory entries only create their directory; file entries first create their parent
    // directories so the output stream can be opened.
    if(currentZipEntry.isDirectory())
    {
      zDestFile.mkdirs();
      return;
    }
    else
    {
      String zParentDirPath = zDestFile.getParent();
      new File(zParentDirPath).mkdirs();
    }
    try
    {
      zIn = zFile.getInputStream(currentZipEntry);
      out = new FileOutputStream(zDestFile);
      while((numBytesRead = zIn.read(buf)) != -1)
      {
        out.write(buf, 0, numBytesRead);
      }
    }
    finally
    {
      // The output stream is closed before the input stream, and both are closed even when copying
      // throws.
      if(out != null)
        out.close();
      if(zIn != null)
        zIn.close();
    }
  }
  
  /**
   * Returns {width, height} in pixels, or null when the file is missing or ImageIO cannot decode
   * it; read errors are printed and also give null.
   */
  public static int[] getImageSize(File imageFile)
  {
    if(!imageFile.exists())
      return null;
    
    Image image = null;
    try
    {
      image = ImageIO.read(imageFile);
    }
    catch(IOException ex)
    {
      System.err.println(ex);
    }
    
    if((image == null) || (!imageFile.exists()))
      return null;
    
    return new int[]{image.getWidth(null), image.getHeight(null)};
  }
  
  /**
   * True for null and for the empty string; a string of spaces counts as non-empty.
   */
  public static boolean isNullOrEmpty(String input)
  {
    return (((input != null) && !input.isEmpty()) ? false : true);
  }
  
  /**
   * Writes the cases as a CSV or HTML table. The header holds casenumber followed by the union of
   * all case keys, sorted, each shown as a value column and an empty .CODE column. A second row
   * holds each variable's question text, and then each case follows as one row.
   */
  private static void writeCaseTable(File out, LinkedList<CaseContent> cases, String separator, String encoding, RESULT_TYPE format, SurveyInterview si)
    throws IOException
  {
    LinkedList<String> head = new LinkedList<String>();
    for(CaseContent c : cases)
    {
      for(String key : c.keySet())
        if(!head.contains(key))
          head.add(key);
    }

    Collections.sort(head);
    
    OutputStreamWriter fos = new OutputStreamWriter(new FileOutputStream(out, false), encoding);
    
    // A byte order mark is written only when the encoding name is exactly UTF-8.
    if(encoding.equals("UTF-8"))
      fos.write(0xFEFF);
    
    if(format == RESULT_TYPE.HTML)
    {
      fos.write("<html>\n");
      fos.write("  <head>\n");
      fos.write("    <style type='text/css'>\n");
      fos.write("      th{ font-weight:bold; }\n");
      fos.write("      .coding{ background-color:#eeeeee; }\n");
      fos.write("      .qtext{ font-style:italic; color:grey; }\n");
      fos.write("    </style>\n");
      fos.write("  </head>\n");
      fos.write("  <body>\n");
      fos.write("    <table>\n");
      fos.write("      <tr>");
      fos.write("        <th>casenumber</th>");
    }
    else
    { // CSV
      fos.write("casenumber" + separator);
    }
    
    for(String v : head)
    {
      if(format == RESULT_TYPE.HTML)
        fos.write("        <th>"+v+"</th><th class='coding'>"+v+".CODE</th>");
      else
      {
        fos.write(v + separator);
        fos.write(v + ".CODE" + separator);
      }
    }
    
    if(format == RESULT_TYPE.HTML)
      fos.write("      </tr>\n");
    else
      fos.write("\n");
    
    if(format == RESULT_TYPE.HTML)
    {
      fos.write("      <tr>");
      fos.write("        <th></th>");
    }
    else
    {
      fos.write(separator);
    }
    
    for(String v : head)
    {
      // A key such as Q3.1 looks up its question by the part before the first dot, Q3.
      String vName = v.contains(".") ? v.split("\\.")[0] : v;
      AbstractQuestion2 q = si.getQuestion(vName);
      
      String qText = "";
      if(q != null)
      {
        if(q.getQuestionText() != null)
          qText = ComputeParser.extractText(q.getQuestionText().toString()).trim();
        if(q.getTitleText() != null)
          qText = qText.concat(" " + ComputeParser.extractText(q.getTitleText().toString()).trim());
        
        // Line breaks inside the question text become spaces, so each header row stays on one
        // line.
        qText = qText.replaceAll("\n", " ").replaceAll("\r", " ").trim();
      }
      
      if(format == RESULT_TYPE.HTML)
        fos.write("        <td class='qtext' colspan='2'>"+qText+"</td>");
      else
      {
        // In CSV the text is quoted and its inner quotes are doubled, for example say "hi" becomes
        // "say ""hi""", and a second separator leaves the .CODE column empty.
        qText = "\"" + qText.replaceAll("\"", "\"\"") + "\"";
        fos.write(qText + separator + separator);
      }
    }
    
    if(format == RESULT_TYPE.HTML)
      fos.write("      </tr>\n");
    else
      fos.write("\n");
    
    for(CaseContent c : cases)
    {
      if(format == RESULT_TYPE.HTML)
      {
        fos.write("      <tr>");
        fos.write("        <th>"+c.getCaseNumber()+"</th>");
      }
      else
      {
        fos.write(c.getCaseNumber() + separator);
      }
      
      for(String v : head)
      {
        // A case without a value for a column writes an empty cell, so all rows keep the header's
        // column count.
        String content = c.get(v);
        if(content == null)
          content = "";
        
        if(format == RESULT_TYPE.HTML)
          fos.write("        <td>"+content+"</td><td class='coding'></td>");
        else
          fos.write(content + separator + separator);
      }
      
      if(format == RESULT_TYPE.HTML)
        fos.write("      </tr>\n");
      else
        fos.write("\n");
    }
    
    if(format == RESULT_TYPE.HTML)
    {
      fos.write("    </table>\n");
      fos.write("  </body>\n");
      fos.write("</html>\n");
    }
    
    fos.close();
  }
  
  /**
   * Builds one table row per case number out of media file names and writes it with writeCaseTable
   * using a semicolon separator. Each cell links to its file: an anchor in HTML or a HYPERLINK
   * formula in CSV. Encoding and I/O errors are only printed.
   */
  public static void convertMediaFiles(List<File> files, File outputFile, String outputEncoding, RESULT_TYPE format, SurveyInterview si)
  {
    String separator = ";";
    
    try
    {
      LinkedList<CaseContent> cases = new LinkedList<CaseContent>();
      
      if(files != null)
      {
        // first loop over the files
        for(File file : files)
        {
          // The split stops at three parts, so dashes after the second one stay in the question
          // part; for example 1005-x-Q3.1.jpg gives case 1005 and question Q3.
          String[] t = file.getName().split("-", 3); // [0] = casenumber ; [2] = question[.subquestion].ext
          // Names with fewer than two dashes are skipped.
          if(t.length == 3)
          {
            String caseNumber = t[0];
            String qName = t[2];
            if(qName.contains("."))
              qName = qName.substring(0, qName.indexOf("."));
            
            CaseContent cc = new CaseContent(caseNumber);
            // Cases are matched through CaseContent equality, so files of the same case number
            // share one row; a later file for the same question replaces the earlier link.
            if(!cases.contains(cc))
              cases.add(cc);
            
            StringBuilder os = new StringBuilder();
            
            if(format == RESULT_TYPE.HTML)
            {
              os.append("<a href=\"");
              os.append(file.getName());
              os.append("\">");
              os.append("FILE");
              os.append("</a>");
            }
            else
            {
              // csv: link to the file as a HYPERLINK formula
              os.append("=HYPERLINK(\"");
              os.append(file.getName());
              os.append("\")");
            }
            
            cases.get(cases.indexOf(cc)).put(qName, os.toString());
          }
        }
      }
      
      writeCaseTable(outputFile, cases, separator, outputEncoding, format, si);
    }
    catch(UnsupportedEncodingException e)
    {
      System.out.println("MediaConverter Error: Unknown encoding.");
    }
    catch(FileNotFoundException e)
    {
      System.out.println("MediaConverter Error: File not found.");
    }
    catch(IOException e)
    {
      System.out.println("MediaConverter I/O Error.");
    }
  }

  /**
   * Reads a UTF-8 file, skipping any byte order mark, into one CaseContent per case number. Each
   * line must have at least four fields split on runs of tabs: variable, case number, an ignored
   * field and the content. The content is stored quoted with doubled inner quotes.
   */
  private static LinkedList<CaseContent> readCsvCases(File input)
    throws IOException
  {
    LinkedList<CaseContent> lines = new LinkedList<CaseContent>();
    
    FileInputStream is = new FileInputStream(input);
    
    BomSkippingStream bis = new BomSkippingStream(is);
    
    InputStreamReader isr = new InputStreamReader(bis, "UTF-8");
    BufferedReader br = new BufferedReader(isr);
    
    // The mark is skipped before the first readLine, so it never becomes part of the first
    // variable name.
    bis.skipBom();
    
    String line = null;
    while((line = br.readLine()) != null)
    {
      // Because runs of tabs count as one separator, empty fields between tabs do not shift the
      // positions; the limit of 4 keeps tabs inside the content.
      String[] parts = line.split("\\t+", 4);
      
      String var = parts[0];
      String lfd = parts[1];
      String content = "\"" + parts[3].replaceAll("\"", "\"\"") + "\"";
      
      CaseContent c = new CaseContent(lfd);
      if(!lines.contains(c))
        lines.add(c);
      
      lines.get(lines.indexOf(c)).put(var, content);
    }
    
    br.close();
    
    return lines;
  }
  
  /**
   * Like the CSV form of writeCaseTable but with one column per variable and no .CODE columns. The
   * second row holds the quoted question texts, and variables without a question get an empty
   * cell.
   */
  private static void writeCsvCases(File output, LinkedList<CaseContent> cases, String separator, String encoding, SurveyInterview si)
    throws IOException
  {
    LinkedList<String> head = new LinkedList<String>();
    for(CaseContent c : cases)
      for(String key : c.keySet())
        if(!head.contains(key))
          head.add(key);

    Collections.sort(head);
    
    OutputStreamWriter fos = new OutputStreamWriter(new FileOutputStream(output, false), encoding);
    
    if(encoding.equals("UTF-8"))
      fos.write(0xFEFF);
    
    fos.write("casenumber" + separator);
    for(String v : head)
      fos.write(v + separator);
    
    fos.write("\n");
    
    fos.write(separator);
    
    for(String v : head)
    {
      String vName = v.contains(".") ? v.split("\\.")[0] : v;
      AbstractQuestion2 q = si.getQuestion(vName);
      
      String qText = "";
      if(q != null)
      {
        if(q.getQuestionText() != null)
          qText = ComputeParser.extractText(q.getQuestionText().toString()).trim();
        if(q.getTitleText() != null)
          qText = qText.concat(" " + ComputeParser.extractText(q.getTitleText().toString()).trim());
        
        // Quoting happens before line breaks are replaced, so breaks inside the quoted text also
        // become spaces.
        qText = "\"" + qText.replaceAll("\"", "\"\"") + "\"";
        qText = qText.replaceAll("\n", " ").replaceAll("\r", " ").trim();
        
      }
      
      fos.write(qText + separator);
    }
    
    fos.write("\n");
    
    for(CaseContent c : cases)
    {
      fos.write(c.getCaseNumber() + separator);
      for(String v : head)
      {
        String content = c.get(v);
        if(content == null)
          content = "";
        fos.write(content + separator);
      }
      fos.write("\n");
    }
    
    fos.close();
  }
  
  /**
   * Converts a tab-separated case file into a semicolon-separated table; a missing input file is
   * only reported and produces no output.
   */
  public static void convertOpn(File input, File output, String outputEncoding, SurveyInterview si)
  {
    String separator = ";";
    LinkedList<CaseContent> content;
    
    if(!input.exists())
    {
      System.out.println("Can't find source file: " + input.getAbsolutePath());
      return;
    }
    
    try
    {
      content = readCsvCases(input);
      
      writeCsvCases(output, content, separator, outputEncoding, si);
    }
    catch(UnsupportedEncodingException e)
    {
      System.out.println("OPNConvert Error: Unknown encoding.");
    }
    catch(FileNotFoundException e)
    {
      System.out.println("OPNConvert Error: File not found.");
    }
    catch(IOException e)
    {
      System.out.println("OPNConvert I/O Error.");
    }
  }
  
  /**
   * Loads the named class and creates it through its no-argument constructor; any failure,
   * including a class that is not a Valued, gives null.
   */
  public static Valued createInstance(String className)
  {
    Valued result = null;
    try
    {
      Class<?> c = Class.forName(className);
      result = (Valued)c.newInstance();
    }
    catch(Exception e)
    {
    }
    return result;
  }
 
	/**
	 * Uses 12 intervals of 6 hours, so the chart covers the last 72 hours.
	 */
	public static void writeOverview(LineBuffer w, LinkedList<Record> records, String surveyName)
	{
	  writeOverviewCharts(w, records, 6, 12, surveyName);
	}

	/**
	 * Counts records of kind 1, 4 and 2 into numIntervals buckets of timeInterval hours ending
	 * now, then writes an HTML table with a chart placeholder and a script calling
	 * wi_printStatsPlot. Null arguments produce no output.
	 */
	public static void writeOverviewCharts(LineBuffer w, LinkedList<Record> records, int timeInterval, int numIntervals, String surveyName)
	{
	  if(surveyName == null || w == null || records == null)
	    return;

  	// counts per interval for started, finished and cancelled interviews
  	int[] sPlot = new int[numIntervals];
  	int[] sRem  = new int[numIntervals];
  	int[] sEle  = new int[numIntervals];
  	
    for(Record h : records)
    {
      TimeStamp recordTime  = h.getTime();
      // The window start is taken from the clock again for each record, so it is timeInterval *
      // numIntervals hours before that moment; older records are not counted.
      TimeStamp nowBoundary = null;
      { // local scope for time variable
        Calendar now = Calendar.getInstance();
        now.add(Calendar.HOUR, -timeInterval*numIntervals);
        nowBoundary = new TimeStamp(now);
      }
      
      if(recordTime.compareTo(nowBoundary) > 0)
      {
        // step back one interval at a time until the record's interval is found
        for(int j = 0; j < numIntervals; ++j)
        {
          // j = 0 checks the newest interval, which is bucket numIntervals - 1. For example, with
          // 6-hour intervals a record 8 hours old fails the 6-hour check and passes the 12-hour
          // one, so it goes into bucket numIntervals - 2.
          int k = (numIntervals - 1) - j;
          
          Calendar hourBack = Calendar.getInstance();
          hourBack.add(Calendar.HOUR, -timeInterval*(j+1));
          TimeStamp before = new TimeStamp(hourBack);
          
          if(recordTime.compareTo(before) > 0)
          {
            switch(h.getKind())
            {
              case 1:
                ++sPlot[k];
                // Setting j past numIntervals ends the loop, so each record is counted in one
                // bucket only. Kinds other than 1, 4 and 2 match no case and are not counted.
                j = numIntervals + 1;
                break;
              case 4:
                ++sEle[k];
                j = numIntervals + 1;
                break;
              case 2:
                ++sRem[k];
                j = numIntervals + 1;
                break;
            }

          }
        }
      }
    }
    
    Map<Integer, int[]> results = new HashMap<Integer, int[]>();
    results.put(1, sPlot);
    results.put(4, sEle);
    results.put(2, sRem);
    
    int[] pPlot = results.get(1);
    int[] pEle  = results.get(4);
    int[] pRem  = results.get(2);
    
    // The series order started, finished, cancelled (kinds 1, 4, 2) must match the order of the
    // legend labels passed to wi_printStatsPlot.
    String series = "[" + formatSeries(pPlot, timeInterval) + ", " +
                          formatSeries(pEle, timeInterval) + ", " +
                          formatSeries(pRem, timeInterval) + "]";
    
    w.addLine("<table class=\"" + Ressources.cssClassNames(CSS_CLASS.DEFAULT_TABLE, CSS_CLASS.OVERVIEW_TABLE) + "\">");
    w.addLine("  <tr>");
    w.addLine("    <th>" + surveyName + "</th>");
    w.addLine("  </tr>");
    w.addLine("  <tr>");
    w.addLine("    <td>");
    
    w.addLine("      <div class=\"overviewcharts\" id=\"" + surveyName + "_chart\"></div>");
    
    w.addLine("    </td>");
    w.addLine("  </tr>");
    w.addLine("</table>");

    w.addLine("<script type=\"text/javascript\">");
    
    w.addLine("  wi_printStatsPlot(\"" + surveyName + "_chart\", " +
              series + ", " + 
              "\"Hours" + "\", " + 
              "\"#Interviews" + "\", " + 
              "\"Interviews started" + "\", " + 
              "\"Interviews finished" + "\", " + 
              "\"Interviews cancelled" + "\");");
    
    w.addLine("</script>");

	}
	
	/**
	 * Turns counts into [hours, count] pairs whose x values run from -(length - 1) * timeInterval
	 * up to 0. For example, counts {2, 0} with interval 6 give [[-6,2],[0,0]], and an empty array
	 * gives [].
	 */
	private static String formatSeries(int[] interval, int timeInterval)
	{
	  int len = interval.length;
	  int c = -(len-1)*timeInterval;
	  
	  String series = "[";
	  for(int pos : interval)
	  {
	    series += "[" + c + "," + pos + "],";
	    c += timeInterval;
	  }
	  
	  if(series.endsWith(","))
	    series = series.substring(0, series.length()-1);
	  
	  series += "]";
	  
	  return series;
	}
}
