package quabedex.base;

/**
 * flags describing the build target of this release.
 */
public final class BuildFlags
   {
   private static final ConfigProperties config;
   
   static
      {
      // the build target of this deployment
      config = new ConfigProperties(ConfigProperties.BUILD_TYPE.HTML_CAPI, 
            ConfigProperties.BUILD_DEMOMODE.LICENSE);
      }

   /**
    * check if this build is targeted towards a tablet or phone device.
    *
    * @return true if this is a tablet/phone build.
    */
   public static boolean isAndroidBuild()
      {
      // The build type is fixed in the static block, so these checks are compile-time constants in
      // effect.
      return config.buildType == ConfigProperties.BUILD_TYPE.ANDROID;
      }

   /**
    * check if this build is targeted towards a capi html server-side service.
    *
    * @return true if this is html capi build.
    */
   public static boolean isHtmlCapiBuild()
      {
      return config.buildType == ConfigProperties.BUILD_TYPE.HTML_CAPI;
      }

   /**
    * check if this build is targeted towards a client interviewing device.
    *
    * @return true if this is a client build.
    */
   public static boolean isClientBuild()
      {
      // HTML_CAPI and ANDROID count as both client and html builds.
      return   config.buildType == ConfigProperties.BUILD_TYPE.HTML_LOCAL
            || config.buildType == ConfigProperties.BUILD_TYPE.JSON_LOCAL
            || config.buildType == ConfigProperties.BUILD_TYPE.HTML_CAPI
            || config.buildType == ConfigProperties.BUILD_TYPE.ANDROID;
      }

   /**
    * check if this build is targetet towards a client interviewing in html/json export web mode.
    *
    * @return true if this is a json web client build.
    */
   public static boolean isJsonBuild()
      {
      return   config.buildType == ConfigProperties.BUILD_TYPE.JSON_LOCAL
               || config.buildType == ConfigProperties.BUILD_TYPE.JSON_SERVLET;
      }
   
   /**
    * check if this build produces html javascript code.
    *
    * @return true if this is a html build.
    */
   public static boolean isHtmlBuild()
      {
      return   config.buildType == ConfigProperties.BUILD_TYPE.HTML_LOCAL
            || config.buildType == ConfigProperties.BUILD_TYPE.HTML_SERVLET
            || config.buildType == ConfigProperties.BUILD_TYPE.ANDROID
            || config.buildType == ConfigProperties.BUILD_TYPE.HTML_CAPI;
      }
   
   /**
    * check if this build is targetet towards a server-side interviewing and code generating web server.
    *
    * @return true if this is a web server build.
    */
   public static boolean isServletBuild()
      {
      return   config.buildType == ConfigProperties.BUILD_TYPE.HTML_SERVLET
            || config.buildType == ConfigProperties.BUILD_TYPE.JSON_SERVLET;
      }  
   
   /**
    * check if this build is targeted towards a desktop studio and survey runner.
    *
    * @return always false.
    */
   public static boolean isDesktopBuild()
      {
      return false;
      }
   
   /**
    * check if this build is a trial build.
    *
    * @return always false.
    */
   public static boolean isTrialBuild()
      {
      return false;
      }
   
   /**
    * check if this Build is limited by not having a valid licence.
    *
    * @return true if this build requires a valid access key.
    */
   public static boolean isLicenseDemo()
      {
      return config.demoMode == ConfigProperties.BUILD_DEMOMODE.LICENSE;
      }   
   }
