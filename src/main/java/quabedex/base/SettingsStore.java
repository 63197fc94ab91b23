package quabedex.base;

import de.jalvivan.q.capi.model.ServerSettings;

import java.io.File;
import java.io.IOException;

import quabedex.base.misc.FileUtils;

/**
 * reads and writes the server settings file.
 */
final class SettingsStore
   {
   /**
    * base directory for files. Should be an absolute path.
    */
   private String rootDir;

   /**
    * create a new settings store.
    *
    * @param baseDir base directory for files. Should be an absolute path.
    */
   SettingsStore(String baseDir)
      {
      super();

      this.rootDir = baseDir;
      }

   /**
    * load the settings file and transform to classes.
    *
    * @return the settings classes.
    */
   public final ServerSettings loadSettings()
      {
      // The file lives at <rootDir>/capi/config.json.
      File rootPath = RessourceAccessImpl.buildPath(new String[]{ this.rootDir, "capi", "config.json"});
      ServerSettings settings = new ServerSettings();

      // no file -> just defaults
      if(!rootPath.exists())
         {
         return settings;
         }

      // read settings file
      try
         {
         // A read error keeps the default settings object created above.
         settings = FileUtils.readJson(rootPath, ServerSettings.class);
         }

      // just fall back to default
      catch(IOException io)
         {
         }

      return settings;
      }

   /**
    * save the settings to the settings file.
    *
    * @param settings the settings to save.
    * @return true if the settings have been written.
    */
   public final boolean saveSettings(ServerSettings settings)
      {
      if(settings == null)
         {
         return false;
         }

      File rootPath = RessourceAccessImpl.buildPath(new String[]{ this.rootDir, "capi", "config.json"});

      // create target directory if it does not exist
      if(!rootPath.getParentFile().exists())
         {
         // The result of mkdirs is ignored, so a failure surfaces as an IOException from
         // writeJson.
         rootPath.getParentFile().mkdirs();
         }

      // save settings file
      try
         {
         FileUtils.writeJson(rootPath, settings);
         return true;
         }

      // report failure
      catch(IOException io)
         {
         }

      return false;
      }
   }
