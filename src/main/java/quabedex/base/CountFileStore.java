package quabedex.base;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import quabedex.base.tokenizer.Token;

/**
 * store for the count variables files.
 */
final class CountFileStore
   {
   /**
    * base directory for files. Should be an absolute path.
    */
   private String baseDir;
   
   /**
    * ctor.
    *
    * @param baseDir the directory of the files.
    */
   CountFileStore(String baseDir)
      {
      super();
      
      this.baseDir = baseDir;
      }

   /**
    * increment the count of a variable in the count variables file of a mode.
    *
    * @param varname the variable name for count incrementing.
    * @param mode the name of the directory the count file belongs to.
    * @return the new count value. -1 if the count could not be read.
    */
   public final synchronized int incrementCount(String varname, String mode)
      {
      int ret = -1;
      try
         {
         // The file path is <baseDir>/<mode>/countvars.lst. If the file is missing, nothing
         // changes and -1 is returned.
         String filename = this.baseDir + "/" + mode + "/countvars.lst";
         File f = new File(filename);
         if(f.exists())
            {
            LineBuffer w = new LineBuffer();
            LineBuffer r = new LineBuffer();
            r.loadFile(filename, (String)null);
            r.rewind();
   
            while(r.hasNext())
               {
               String line = r.nextLine();
               Token [] tokens = Token.parse(line);
               // Lines without exactly two tokens are dropped when the file is rewritten.
               if(tokens.length == 2)
                  {
                  String key = tokens[0].getText();
                  if(key.equals(varname))
                     {
                     String strVal = tokens[1].getText();
                     if(ComputeParser.isDigits(strVal))
                        {
                        ret = Integer.parseInt(strVal) + 1;
                        }
   
                     // A non-numeric count is written back as -1. Duplicate keys are each
                     // rewritten with the same ret.
                     w.addLine(varname + " " + ret);
                     }
                  else
                     {
                     w.addLine(line);
                     }
                  }
               }
   
            // The counts are written to a temporary file first, which then replaces the old file.
            String tmpname = filename + ".tmp";
            w.writeFile(tmpname);
            Files.move(Paths.get(tmpname), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
         }
      catch(Exception e)
         {
         e.printStackTrace();
         ret = -1;
         }
      return ret;
      }
   }
