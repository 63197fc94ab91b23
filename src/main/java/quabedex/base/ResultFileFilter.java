package quabedex.base;

import java.io.File;
import java.io.FilenameFilter;

/**
 * a filter for filenames, as defined by the restriction that temporary 
 * result files must start with a reference to the actual interview.
 */
final class ResultFileFilter implements FilenameFilter
   {
   /**
    * the interview identification prefix.
    */
   public String prefix;

   /**
    * the filename suffix filter.
    */
   public String fileName;

   /**
    * the prefix length.
    */
   private int prefixLength;

   /**
    * the suffix length.
    */
   private int suffixLength;

   /**
    * the combined name length.
    */
   private int totalLength;

   /**
    * ctor.
    * @param mode the name of the interview
    * @param serial the foreign key of the interview
    * @param survey the quabedex global survey identifier
    * @param completed true if this is the completed interview file, false if it's a temporary file
    */
   ResultFileFilter(String mode, String serial, String survey, boolean completed)
      {
      super();
      // Example: mode "m", serial "1" and survey "s" give the prefix "m#1#s#".
      this.prefix = mode + "#" + serial + "#" + survey + "#";
      this.fileName = "cmpl.dat";
      if(!completed)
         this.fileName = "brk.dat";

      this.prefixLength = prefix.length();
      this.suffixLength = fileName.length();
      // 9 characters between prefix and suffix
      this.totalLength = prefixLength + suffixLength + 9;
      }
   
   /**
    * test if a file name has the expected prefix, suffix and total length.
    *
    * @param dir the directory of the file - ignored.
    * @param name the filename as string
    * @return true if the name matches.
    */
   @Override
   public final boolean accept(File dir, String name)
      {
      boolean ret = false;
      // The length is checked first so the substring calls cannot go out of range.
      if(
               name.length() == this.totalLength
            && name.substring(0, this.prefixLength).equals(this.prefix) 
            && name.substring(this.totalLength-this.suffixLength).equals(this.fileName))
         {
         ret = true;
         }

      return ret;
      }
   }
