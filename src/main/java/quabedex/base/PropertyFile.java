package quabedex.base;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * similar to java.util.Properties, but without the assumption that a property file
 * will hold every property immediately. with this function it is possible to distinguish
 * a not existing property from a property with an empty value string.
 * 
 * in contrast with the java Properties class, this implementation does not extend 
 * the Hashtable base class.
 */
public final class PropertyFile
   {
   /**
    * the actual properties.
    */
   private Properties properties;

   /**
    * create a propertyfile class.
    * @param fname the filepath of the property file
    * 
    * @throws IOException
    */
   public PropertyFile(String fname) throws IOException
      {
      InputStream stream = new FileInputStream(fname);

      properties = new Properties();
      // If load throws, the stream is not closed.
      properties.load(stream);
      stream.close();
      }

   /**
    * look up a certain property. if the property does not exist, returns null.
    * if the property holds the empty string "", will return an empty string.
    * @param key the property key.
    * @return the property value (if it exists) or null (if not).
    */
   public final String getProperty(String key)
      {
      // properties is set in the constructor, so this check only guards a constructor that failed.
      if(properties == null)
         return null;
      return properties.getProperty(key);
      }

   /**
    * check if a property exists.
    * @param key the property key.
    * @return true if the property is present (including empty strings), false if not.
    */
   public final boolean hasProperty(String key)
      {
      // An existing key with an empty value counts as present.
      return getProperty(key) != null;
      }
   }
