/*
 * Command-line tool that does one of three things, chosen by its switches: it registers portal
 * manifest XML files in the repository, lists repository items of one kind, or asks a remote
 * service over RMI to create a community from a template file. The constructor expands the
 * arguments and adds the needed URL-handler and naming packages to the system properties. It then
 * hands the arguments to parseArgs, which gathers the switches into local variables, runs at most
 * one action and ends the process with System.exit. Loading and listing need the Nucleus started
 * through the configpath switch, which fills m_repTools and m_parser; spawning needs only the RMI
 * lookup. Bad input anywhere reaches usage(), which prints help chosen by the first argument and
 * exits with status 1.
 */
package atg.portal.util;

import atg.applauncher.dynamo.DynamoServerLauncher;
import atg.nucleus.Nucleus;
import atg.portal.admin.CommunitySpawn;
import atg.portal.admin.PortalRepositoryTools;
import atg.portal.admin.exceptions.CommunitySpawnException;
import atg.portal.framework.PortalException;
import atg.portal.framework.Utilities;
import atg.portal.framework.impl.repository.ColorPaletteImpl;
import atg.portal.xml.tools.ManifestFileParser;
import atg.repository.RepositoryItem;
import atg.xml.XMLFileEntityResolver;
import atg.xml.tools.DefaultXMLToolsFactory;
import atg.xml.tools.XMLToDOMParser;
import atg.xml.tools.XMLToolsFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.rmi.Naming;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class allows the user to read in one or more manifest files and
 * register them with the DPS, or to perform selected administrative
 * functions.
 *
 **/

public class ManifestLoader {

  /**
   * static constant for class version string
   */
  public static String CLASS_VERSION =
  "$Id: //app/portal/version/10.0.3/PDK/ManifestLoader/src/atg/portal/util/ManifestLoader.java#2 $$Change: 651448 $";


  /**
   * Every switch spelling, the switch prefix and every printed message is looked up in this
   * bundle. Changing a switch name therefore means changing the bundle's values, not this code. A
   * missing key throws MissingResourceException at the call that reads it.
   */
  static ResourceBundle res = ResourceBundle
                                .getBundle("atg.portal.util.ManifestLoaderStrings");

  /**
   * startNucleus passes this path as the -initialService value and then resolves the same path
   * from the started Nucleus into m_repTools, so both uses must name the same component.
   */
  private static final String PORTAL_INITIAL_SERVICE =
                                     "/atg/portal/admin/PortalRepositoryTools";

  /**
   * Resolved into m_parser right after the Nucleus starts. It is used only to ask whether a parsed
   * manifest contains gear definitions.
   */
  private static final String MANIFEST_PARSER =
                                     "/atg/portal/xml/tools/ManifestFileParser";


  /**
   * usage() compares the first command-line argument with this name. A null first argument also
   * gets this script's help text.
   */
  private static final String INSTALL_MANIFEST_SCRIPT_NAME =
                                    "InstallManifest";

  /**
   * Defines the name of the spawn user script. This is used to show
   * the appropriate usage message
   */
  private static final String SPAWN_COMMUNITY_SCRIPT_NAME =
                                    "SpawnCommunity";

  /**
   * updateSystemProperties appends this to java.protocol.handler.pkgs, separated by "|", when the
   * property does not already contain it.
   */
  private static final String ATG_URL_HANDLER_PKG =
                                    "atg.net.www.protocol";

  /**
   * updateSystemProperties appends this to java.naming.factory.url.pkgs, separated by ":", when
   * the property does not already contain it.
   */
  private static final String ATG_NAMING_PKG =
                                    "atg.jndi.url";


  // instance variables

  private PortalRepositoryTools m_repTools = null;

  /**
   * Like m_repTools, this stays null until startNucleus succeeds, so processPortalManifestFile may
   * run only after the Nucleus has started.
   */
  private ManifestFileParser m_parser = null;

  /**
   * Taken from the first command-line argument before any switch is parsed. Its only use is to
   * choose which help text usage() prints.
   */
  private String callingScript = null;

  /**
   * Set when opening, parsing or registering a manifest fails, when a spawn fails, or when startup
   * fails. processPortalManifestFile reads it to choose its closing message.
   */
  private boolean errors = false;


  /** Should this component write verbose messages? */
  private boolean m_debug = false;




  /**
   * All work happens inside this constructor: argument expansion, property setup, then parseArgs,
   * which ends with System.exit once it has finished.
   */
  public ManifestLoader(String[] args) {

    // This runs on the raw array before anything reads it. Its return value is not used, so
    // parseArgs works on args as it stands after this call.
    DynamoServerLauncher.expandCommandLineArgs(args);

    // The properties are set before parseArgs, because parseArgs starts the Nucleus and may do an
    // RMI lookup. Both of these can rely on the protocol-handler and naming packages being
    // registered.
    updateSystemProperties();


    // Arrays.asList gives a fixed-size view backed by the array. parseArgs only iterates it and
    // never adds to it.
    parseArgs(Arrays.asList(args));
  }



  /**
   * Constructing the loader performs the whole run, and the instance is not kept.
   */
  public static void main(String[] args) {

    new ManifestLoader(args);
  }




  /**
   * A relative name is resolved under pStartDir. An absolute name, or any name when pStartDir is
   * null, is used as given. Example: start dir /work and "m/gears.xml" give /work/m/gears.xml,
   * while "/abs/g.xml" stays unchanged.
   */
  private static File getFile(File pStartDir,
                              String pFileName)
  {
    File f = new File(pFileName);
    if ((pStartDir != null) && (! f.isAbsolute()))
      return new File(pStartDir, pFileName);
    else
      return f;
  }



  /*
   * Make sure java.protocol.handler.pkgs and java.naming.factory.url.pkgs
   * are set correctly.
   */
  private static void updateSystemProperties() {

    // The presence check is a plain substring search, so the package counts as present anywhere in
    // the list. Example: "com.x" becomes "com.x|" followed by the handler package, and an unset
    // property becomes the package name alone.
    String prop = System.getProperty("java.protocol.handler.pkgs");

    if ((prop == null)
    || (prop.indexOf(ATG_URL_HANDLER_PKG) == -1)) {

      if(prop == null)
        prop = "";
      else
        prop = prop + "|";

      prop = prop + ATG_URL_HANDLER_PKG;

      System.setProperty("java.protocol.handler.pkgs",
                           prop);
    }

    prop = System.getProperty("java.naming.factory.url.pkgs");

    // Same rule for the naming list, but joined with ":". Example: "com.y" becomes
    // "com.y:atg.jndi.url".
    if ((prop == null)
         || (prop.indexOf(ATG_NAMING_PKG) == -1)) {

      if (prop == null)
        prop = "";
      else
        prop = prop + ":";

      prop = prop + ATG_NAMING_PKG;

      System.setProperty("java.naming.factory.url.pkgs",
                         prop);
    }
  }



  /**
   *  Given a list of parent folder names, this function returns an array of
   *  corresponding folder repository ids.  Any parent folder that doesn't
   *  correspond to an actual parent folder in the Gear Definition repository
   *  is discarded.
   */
  private String[] getParentFolderIDs(List p_parentFolderNames) {
    // IDs are collected in the same order as the requested names. A name given twice yields its ID
    // twice.
    ArrayList repIds = new ArrayList();

    // The folders are fetched once per call. Each name then does a linear scan over them, so the
    // cost is the number of names times the number of folders.
    RepositoryItem [] fldRepItems = m_repTools.getGearDefinitionFolders();

    Iterator iter = p_parentFolderNames.iterator();

    String name = null;

    while (iter.hasNext()) {
      name = (String)iter.next();

      debug("Looking for: " + name);

      int i;

      // Are there no parent folders with that name?
      for (i=0;
           (i<fldRepItems.length)
           && (! (name.equals(fldRepItems[i].getItemDisplayName())));
           i++);

      // i reaches the array length only when no folder matched. Example: names ["Tools","Nope"]
      // with one folder "Tools" of id f1 give ["f1"], and the not-found message is printed for
      // "Nope".
      if (i == fldRepItems.length) {
        System.out.println(MessageFormat.format(res.getString("Gear_definition"),
                                                new String[] {name}));
      }
      else {
        debug("Found with id: " + fldRepItems[i].getRepositoryId());
        repIds.add(fldRepItems[i].getRepositoryId());
      }
    } // end while

    return (String[])repIds.toArray(new String[repIds.size()]);
  } // end getParentFolderIDs()



  /*
   *  This method interprets the commandline arguments and performs the
   *  actions requested.
   */
  private void parseArgs(List p_args) {
    // The switches only fill these locals, and the actions run after the loop. Switch order
    // therefore matters only inside the template section, whose file, name and url parts must come
    // first and in that order.
    boolean loadManifest = false;
    boolean doList = false;
    boolean spawnCommunity = false;
    String typeName = null;
    String folderType = null;  // type of parent folder which effectively
                               // defines the type of its children.


    /* The startdir lets the user specify the directory where he/she is
       starting the script. It is used to locate manifest files specified
       as relative paths eg atg/portal/include/manifests/gearsManifest.xml
       as opposed to giving the complete path to the manifest files. */
    File startDir = null;

    // Each configpath value is added here. Later it is passed to Nucleus.startNucleus together
    // with the initial-service pair.
    List nucleusArgs = new ArrayList();
    boolean startNucleus = false;

    ArrayList parentFolders = new ArrayList();

    ArrayList manifestFiles = new ArrayList();



    Iterator li = p_args.iterator();
    String arg = null;
    // A multi-value switch (modules, manifests or parent folders) reads ahead until it meets the
    // next switch. It then stops, sets this flag and leaves that switch in arg, so the next loop
    // pass handles it instead of reading a new token.
    boolean useExistingArg = false;


    String templateFileName = null;  //  template file to use
    String communityName = null;    // name of the new community
    String communityUrl = null;    //  new community's URL

    String host = null;    // host on which community to be created
    String port = null;    // port to use to attach to community

    /* The following entities define characteristics to be assigned to the new
     * community */

    String parentFolder = null;
    String enabled = null;
    String description = null;
    String membership = null;
    String pageTemplate = null;
    String style = null;
    String gearTemplate = null;
    String customization = null;
    String access = null;
    String cloneSharedGears = null;


    // The first argument is always taken as the calling script's name and is never parsed as a
    // switch. With no arguments at all the loop is skipped and the run ends in usage() at the
    // final else.
    if (li.hasNext())
      callingScript = (String)li.next();

    // This loop processes the command line arguments
    while(li.hasNext()) {
      debug("startNucleus = " + startNucleus);

      if (! useExistingArg)
        arg = getNextArg(li);

      useExistingArg = false;

      // Unlike the other switches, this one is a fixed literal, not read from the bundle, and it
      // is matched ignoring case.
      if (arg.equalsIgnoreCase("-m")) {
        // Module section; the listed modules are skipped here
        if (! li.hasNext())
          usage();

        // At least one value must follow. A switch directly after the module switch calls usage().
        boolean atLeastOneModule = false;

        while(li.hasNext()) {
          arg = getNextArg(li);

          if (arg.startsWith(res.getString("SWITCH_FLAG"))
              && (! atLeastOneModule)) {

            usage();
          }
          else if (arg.startsWith(res.getString("SWITCH_FLAG"))) {
            useExistingArg = true;
            break;
          }

          atLeastOneModule = true;
        }

      } else if (arg.equalsIgnoreCase(res.getString("_startdirSwitch"))) {
        // Starting directory for script.
        if (! li.hasNext())
          usage();

        arg = getNextArg(li);

        if (arg.startsWith(res.getString("SWITCH_FLAG")))
          usage();

        // Only fixFilenames uses this, to resolve relative manifest names. If the switch is given
        // twice, the last value wins.
        startDir = new File(arg);
      }

      else
        if(arg.equalsIgnoreCase(res.getString("_manifestsSwitch"))) {
          // Manifest section; may have one or more files to load

          if (! li.hasNext())
            usage();

          // Files accumulate across repeated manifest switches, because manifestFiles is never
          // cleared.
          boolean atLeastOneManifest = false;

          // Get all manifest files

          while(li.hasNext()) {
            arg = getNextArg(li);

            if (arg.startsWith(res.getString("SWITCH_FLAG"))
                && (! atLeastOneManifest)) {

              usage();
            }
            else if (arg.startsWith(res.getString("SWITCH_FLAG"))) {
              useExistingArg = true;
              break;
            }

            manifestFiles.add(arg);

            atLeastOneManifest = true;

            // loadManifest is set only once a file name has actually been read.
            loadManifest = true;
          }
        }

        else {
           if (arg.equalsIgnoreCase(res.getString("_parentFoldersSwitch"))) {

             if (! li.hasNext())
              usage();

            // Parent folder names collected here apply to every manifest loaded in this run, and
            // repeated switches add to the same list.
            boolean atLeastOneParentFolder = false;

            // Get all parent folder names

            while(li.hasNext()) {
              arg = getNextArg(li);

              if (arg.startsWith(res.getString("SWITCH_FLAG"))
                  && (! atLeastOneParentFolder)) {

                usage();
              }
              else if (arg.startsWith(res.getString("SWITCH_FLAG"))) {
                useExistingArg = true;
                break;
              } else {

                // Names are stored as typed. They are matched to repository folders only when a
                // manifest is registered.
                parentFolders.add(arg);

                atLeastOneParentFolder = true;
              }
            }

          } else
            if (arg.equalsIgnoreCase(res.getString("_listSwitch"))) {

              if (! li.hasNext())
                usage();

              arg = getNextArg(li);

              if (arg.startsWith(res.getString("SWITCH_FLAG")))
                usage();

              // A single type is listed per run. A second list switch overwrites typeName, and the
              // word is matched against bundle values after the loop.
              typeName = arg;
              doList = true;
            }

            else
              if(arg.equalsIgnoreCase(res.getString("_configpathSwitch"))) {

                if (! li.hasNext())
                  usage();

                arg = getNextArg(li);

                if (arg.startsWith(res.getString("SWITCH_FLAG")))
                  usage();

                // Each value becomes one Nucleus argument. Giving the switch again adds another.
                nucleusArgs.add(arg);

                debug("configpath switch, arg = " + arg);

                // Whenever this flag is set the Nucleus is started after parsing, even if the
                // chosen action is the spawn, which does not use it.
                startNucleus = true;
              }

              else if (arg.equalsIgnoreCase(
                            res.getString("_templateSwitch"))) {

                     /* The user would like to install Spawn Community */

                     debug("template switch");

                     // Spawning runs only if neither loading nor listing was requested.
                     spawnCommunity = true;

                     /* The first argument after the template switch is
                        the template file */

                     if (! li.hasNext())
                       usage();

                     arg = getNextArg(li);

                     if (arg.startsWith(res.getString("SWITCH_FLAG")))
                       usage();

                     /*  Get the filename of the template to use */

                     templateFileName = arg;

                     debug("filename = " + templateFileName);

                     /* The next switch must be the -name switch */

                     if (! li.hasNext())
                       usage();

                     arg = getNextArg(li);

                     // After the template file, the next token must be the name switch followed by
                     // its value, then the url switch followed by its value. Any other order ends
                     // in usage().
                     if (!arg.equalsIgnoreCase(res.getString("_nameSwitch")))
                       usage();

                     /* Get  the name of the community */

                     if (! li.hasNext())
                       usage();

                     arg = getNextArg(li);

                     if (arg.startsWith(res.getString("SWITCH_FLAG")))
                       usage();

                     communityName = arg;

                     debug("community name = " + communityName);

                     /* The next switch must be the -url switch */
                     if (! li.hasNext())
                       usage();

                     arg = getNextArg(li);

                     if (!arg.equalsIgnoreCase(res.getString("_urlSwitch")))
                       usage();

                     /* Get the url of the community */

                     if (! li.hasNext())
                       usage();

                     arg = getNextArg(li);

                     if (arg.startsWith(res.getString("SWITCH_FLAG")))
                       usage();

                     communityUrl = arg;

                     debug("community url = " + communityUrl);

                     // Now process any optional switches

                     while(li.hasNext()) {

                        // This loop takes every remaining argument, so no other section may follow
                        // the template section. Each token here must start with the switch prefix
                        // and is then compared with the optional switches.
                        arg = getNextArg(li);

                        if (!arg.startsWith(res.getString("SWITCH_FLAG")))
                          usage();

                        /** user wants to specify hostname **/

                        if (arg.equalsIgnoreCase(res.getString("_hostSwitch"))) {

                          if (!li.hasNext())
                             usage();

                          arg = getNextArg(li);

                          if (arg.startsWith(res.getString("SWITCH_FLAG")))
                             usage();

                          // Each optional switch may appear once. A repeat calls usage(), and the
                          // same rule holds for every optional switch below.
                          if (host == null)
                            host = arg;

                          else
                            usage();

                        } else
                            if (arg.equalsIgnoreCase(res.getString("_portSwitch"))) {

                               if (!li.hasNext() )
                                   usage();

                               arg = getNextArg(li);

                               if (arg.startsWith(res.getString("SWITCH_FLAG")))
                                   usage();

                               if (port == null)
                                   port = arg;

                               else
                                   usage();

                            } else
                                 if (arg.equalsIgnoreCase(res.getString("_parentFolderSwitch"))) {

                                     if (!li.hasNext())
                                         usage();

                                     arg = getNextArg(li);

                                     if (arg.startsWith(res.getString("SWITCH_FLAG")))
                                         usage();

                                     if (parentFolder == null)
                                         parentFolder = arg;

                                     else
                                         usage();

                                 } else
                                     if (arg.equalsIgnoreCase(res.getString("_enabledSwitch"))) {

                                          if (!li.hasNext())
                                              usage();

                                          arg = getNextArg(li);

                                          if (arg.startsWith(res.getString("SWITCH_FLAG")))
                                              usage();

                                          // The value is kept as text here. It becomes a Boolean
                                          // only when the spawner is called.
                                          if (enabled == null)
                                              enabled = arg;

                                          else
                                              usage();

                                     } else
                                         if (arg.equalsIgnoreCase(res.getString("_descriptionSwitch"))) {
                                              if (!li.hasNext()) usage();

                                              arg = getNextArg(li);

                                              if (arg.startsWith(res.getString("SWITCH_FLAG")))
                                                  usage();

                                              if (description == null)
                                                  description = arg;

                                              else
                                                  usage();

                                         } else
                                             if (arg.equalsIgnoreCase(res.getString("_membershipSwitch"))) { if (!li.hasNext()) usage();

                                                 arg = getNextArg(li);

                                                 if (arg.startsWith(res.getString("SWITCH_FLAG")))
                                                     usage();

                                                 if (membership == null)
                                                     membership = arg;

                                                 else
                                                     usage();

                                             } else
                                                 if (arg.equalsIgnoreCase(res.getString("_pageTemplateSwitch"))) {
                                                     if (!li.hasNext()) usage();

                                                     arg = getNextArg(li);

                                                     if (arg.startsWith(res.getString("SWITCH_FLAG")))
                                                         usage();

                                                     if (pageTemplate == null)
                                                         pageTemplate = arg;

                                                     else
                                                         usage();

                                                 } else
                                                     if (arg.equalsIgnoreCase(res.getString("_styleSwitch"))) {
                                                         if (!li.hasNext()) usage();

                                                         arg = getNextArg(li);

                                                         if (arg.startsWith(res.getString("SWITCH_FLAG")))
                                                             usage();

                                                         if (style == null)
                                                             style = arg;

                                                         else
                                                             usage();

                                                     } else
                                                         if (arg.equalsIgnoreCase(res.getString("_gearTemplateSwitch"))) {
                                                             if (!li.hasNext()) usage();

                                                             arg = getNextArg(li);

                                                             if (arg.startsWith(res.getString("SWITCH_FLAG")))
                                                                 usage();

                                                             if (gearTemplate == null)
                                                                 gearTemplate = arg;

                                                             else
                                                                 usage();

                                                         } else
                                                             if (arg.equalsIgnoreCase(res.getString("_customizationSwitch"))) {
                                                                 if (!li.hasNext()) usage();

                                                                 arg = getNextArg(li);

                                                                 if (arg.startsWith(res.getString("SWITCH_FLAG")))
                                                                     usage();

                                                                 if (customization == null)
                                                                     customization = arg;

                                                                 else
                                                                     usage();

                                                             } else
                                                                 if (arg.equalsIgnoreCase(res.getString("_accessSwitch"))) {
                                                                     if (!li.hasNext()) usage();

                                                                     arg = getNextArg(li);

                                                                     if (arg.startsWith(res.getString("SWITCH_FLAG")))
                                                                         usage();

                                                                     // The value becomes an Integer only at spawn time.
                                                                     // Text that is not a whole number throws
                                                                     // NumberFormatException there, which the general
                                                                     // catch reports.
                                                                     if (access == null)
                                                                         access = arg;

                                                                     else
                                                                         usage();

                                                                 } else
                                                                     if (arg.equalsIgnoreCase(res.getString("_cloneSharedGearsSwitch"))) {
                                                                         if (!li.hasNext()) usage();

                                                                         arg = getNextArg(li);

                                                                         if (arg.startsWith(res.getString("SWITCH_FLAG")))
                                                                             usage();

                                                                         if (cloneSharedGears == null)
                                                                             cloneSharedGears = arg;

                                                                         else
                                                                             usage();
                                                                     }

                                                       }  // end handling of template switches


                     } /* template switch */

                     else
                       if (arg.equalsIgnoreCase(res.getString("_helpSwitch")) ||
                                arg.equalsIgnoreCase(res.getString("_usageSwitch")) ||
                                arg.equalsIgnoreCase(res.getString("_hSwitch")) ||
                                arg.equalsIgnoreCase(res.getString("_questionSwitch")))

                          usage();
                       else {

                            // Any other token, including a stray value with no switch before it,
                            // is reported and then usage() runs.
                            System.out.println(res.getString("Unrecognized_option") + arg);

                            usage();

                     }
        }
    } // end parsing args

    debug("startNucleus = " + startNucleus);

    // The Nucleus has to be started before loading or listing, because m_repTools and m_parser are
    // set only there. Without a configpath switch, loading and listing show the usage.
    if(startNucleus)
      startNucleus(nucleusArgs);
    else if (loadManifest || doList)
      usage();

    debug("loadManifest = " + loadManifest);

    // Loading takes priority over listing, and listing over spawning. When several actions are
    // requested, only the first of these runs.
    if(loadManifest) {

      // Resolved before the loop, so every relative manifest name is read under the start
      // directory.
      manifestFiles = fixFilenames (startDir,
                                    manifestFiles);

      try {
        // This tool supplies no user name or password.
        String userid = null;
        String password = null;

        Iterator iter = manifestFiles.iterator();
        String manifestFile = null;

        // Files are processed in command-line order. If opening one fails, the exception leaves
        // this loop through the outer catch and later files are not loaded. Failures that
        // processPortalManifestFile catches itself do not stop the loop.
        while(iter.hasNext()) {
          manifestFile = (String)iter.next();

          // try-with-resources closes each file's stream once that file is done, even when
          // processing throws.
          try (InputStream manifestStream =
                 new BufferedInputStream(new FileInputStream(manifestFile))) {
            processPortalManifestFile(userid, password, manifestStream, parentFolders);
          }
        }
      } // end try
      catch (Exception ex) {
        System.out.println(res.getString("Errors_processing"));
        System.out.println(ex.getMessage());
        errors = true;
      }
    } // end if
    else if (doList && (typeName != null)) { // typename is not null

      // Each list word comes from the bundle and is matched ignoring case. The geardefs and
      // gearDefinitions words give the same listing, and an unknown word calls usage().
      if(typeName.equalsIgnoreCase(res.getString("colors")))
        listColors();
      else if (typeName.equalsIgnoreCase(res.getString("layouts")))
        listLayouts();

      else if (typeName.equalsIgnoreCase(res.getString("styles")))
        listStyles();

      else if (typeName.equalsIgnoreCase(res.getString("folders")))
        listAvailableFolders(res.getString("gearDefinition"));

      else if (typeName.equalsIgnoreCase(res.getString("geardefs")))
        listGearDefinitions();
      else if (typeName.equalsIgnoreCase(res.getString("titletemplates")))
        listGearTitleTemplates();
      else if (typeName.equalsIgnoreCase(res.getString("gearDefinitions")))
        listGearDefinitions();
      else if (typeName.equalsIgnoreCase(res.getString("pagetemplates")))
        listPageTemplates();
      else
        usage();
    } // end if typeName != null
    else
      if (spawnCommunity) {

      /* User like to get a community */

      /* Create a new xmlToolsFactory in order to a parse the xml file */

      XMLToolsFactory xmlToolsFactory =
                         DefaultXMLToolsFactory.getInstance();

      xmlToolsFactory.createXSLProcessor();

      // A fresh parser is made for this run, with its own entity resolver set below.
      XMLToDOMParser parser = xmlToolsFactory.createXMLToDOMParser();

      // This handler prints the position and message of each parse error as it happens.
      StoringErrorHandler errorHandler = new StoringErrorHandler();

      Document document = null;



      /* Make sure that the errorHandler is used to store all warnings, errors,
         and fatal errors that occur during the parsing, validating
         process.
      */

      /* set up the module EntityResolver for the parser */

      parser.setEntityResolver(new XMLFileEntityResolver());

      try
      {

        // The template path is opened as given, relative to the working directory, not under the
        // start directory.
        try (InputStream templateStream =
               new BufferedInputStream(new FileInputStream(templateFileName))) {
          // The stream is closed before the RMI step, because the document is fully built by then.
          document = parser.parse(templateStream, true, errorHandler);
        }

         // use defaults whenever command-line options not specified

         String hostname = res.getString("defaultHostname");

         // Host and port fall back to bundle defaults when their switches were not given.
         if (host != null)
             hostname = host;

         String rmiport = res.getString("defaultRMIPort");

         if (port != null)
             rmiport = port;

         String communitySpawnComponentPath = res.getString("defaultCommunitySpawnNucleusPath");


         // Look up the remote CommunitySpawn service via RMI
         CommunitySpawn spawner = (CommunitySpawn)Naming.lookup("rmi://" + hostname + ":" + rmiport + communitySpawnComponentPath);

         // Unset optional values are passed as null. The Boolean string constructor yields true
         // only for "true" in any case, so "yes" becomes false. cloneSharedGears defaults to false
         // when not given.
         spawner.spawnCommunity(document,
                                communityName,
                                communityUrl,
                                parentFolder,
                                (enabled == null) ? null : new Boolean(enabled),
                                description,
                                membership,
                                pageTemplate,
                                style,
                                gearTemplate,
                                customization,
                                (access == null) ? null : new Integer(access),
                                (cloneSharedGears == null) ? new Boolean(false) : new Boolean(cloneSharedGears)
         );
      }
      catch (CommunitySpawnException e) {
          // This clause comes before the general one because it is narrower. It prints the message
          // but leaves the errors flag as it was.
          System.out.println(res.getString("Errors_processing"));
          System.out.println(e.getMessage());
      }

      catch (Exception e) {
        // This covers failures opening or parsing the template, the RMI lookup or cast, number
        // conversion and the remote call itself.
        System.out.println(res.getString("Errors_processing"));
        System.out.println(e.getMessage());
        errors = true;
      }

      } // end spawnCommunity

      else usage();  // end else

      // Every path that reaches here exits with status 0, even when errors was set. Only usage()
      // and a failed Nucleus start exit with 1.
      System.exit(0);
    } // end parseargs



  /**
   * Parses one manifest stream, checks that it is usable, and registers it with the parent folder
   * IDs found for p_parentFolders. It needs m_repTools and m_parser from startNucleus. A
   * gear-definition manifest without parent folders ends the run through usage().
   */
  private void processPortalManifestFile(String userid,
                                         String password,
                                         InputStream p_manifestStream,
                                         List p_parentFolders) {
    // A new factory and parser are made for each file, so no parser state carries over from one
    // manifest to the next.
    XMLToolsFactory xmlToolsFactory =
                         DefaultXMLToolsFactory.getInstance();

    xmlToolsFactory.createXSLProcessor();

    XMLToDOMParser parser = xmlToolsFactory.createXMLToDOMParser();

    StoringErrorHandler errorHandler = new StoringErrorHandler();

    Document domObj = null;

    m_repTools.getPortalPropertyManager();

    /* set up the module EntityResolver for the parser */

    parser.setEntityResolver(new XMLFileEntityResolver());

    // If parsing throws, the message is reported and errors is set, and the manifest is not
    // registered.
    try {
      // The stream is owned and closed by the caller.
      domObj = parser.parse(p_manifestStream,
                            true,
                            errorHandler);
    }
    catch (Exception e) {
      System.out.println(res.getString("Errors_processing"));
      System.out.println(e.getMessage());
      e.printStackTrace();
      errors = true;
    }

    // Recorded errors and fatal errors only add this message; warnings are not counted.
    // Registration still goes ahead whenever parse returned a document.
    if (errorHandler.getHasErrors())
      System.out.println(res.getString("Errors_processing"));

    // A null document, for example after parse threw, ends this file without registering it.
    if (domObj == null) {
      System.out.println(res.getString("encountered_errors"));
      return;
    }

    // A manifest that holds gear definitions needs at least one parent folder. Without one,
    // usage() ends the whole run with status 1, so manifests not yet processed are skipped too.
    if (m_parser.manifestContainsGearDefs(domObj)
        && (p_parentFolders.size() < 1)) {
      // this is a Gear Definition manifest that doesn't specify a
      // parent folder
      usage();
    }

    try {
      // Folder IDs are looked up again for each file, so an unknown folder name is reported once
      // per file. Unmatched names shrink the ID array, possibly down to empty.
      m_repTools.registerManifest(userid,
                                  password,
                                  domObj,
                                  getParentFolderIDs(p_parentFolders));

    }
    catch (PortalException pe) {
      System.out.println(res.getString("Errors_registering"));
      System.out.println(pe.getMessage());
      pe.printStackTrace();
      errors = true;
    }

    // errors is shared by all files of the run and is never reset here. After one failure, every
    // later file also ends with the encountered_errors message.
    if (! errors)
      System.out.println(res.getString("Manifest_contents"));
    else
      System.out.println(res.getString("encountered_errors"));
  }




  /**
   * Only the gear-definition kind is handled. Any other type string prints nothing.
   */
  private void listAvailableFolders(String type) {
    if (type.equalsIgnoreCase(res.getString("gearDefinition")))
      listGearDefinitionFolders();
  }


  /**
   * Prints a bundle heading and underline, then one folder display name per line in the order the
   * repository returns them.
   */
  private void listGearDefinitionFolders() {

    System.out.println(res.getString("Gear_Definition_Folders"));
    System.out.println(res.getString("GDF_underline"));

    RepositoryItem[] gdfs = m_repTools.getGearDefinitionFolders();

    for (int i=0; i<gdfs.length; i++) {
      System.out.println(gdfs[i].getItemDisplayName());
    }
  }



  /**
   * Same layout as the folder listing, for gear definitions. It is reached through either of the
   * two gear-definition list words.
   */
  private void listGearDefinitions() {

    System.out.println(res.getString("Gear_Definitions"));
    System.out.println(res.getString("GD_underline"));

    RepositoryItem[] gds = m_repTools.getGearDefinitions();

    for (int i=0; i<gds.length; i++) {
      System.out.println(gds[i].getItemDisplayName());
    }
  }


  /**
   * Prints the heading and underline, then the display name of each style in repository order.
   */
  private void listStyles() {

    System.out.println(res.getString("Styles_Already_Defined"));

    System.out.println(res.getString("Styles_underline"));

    RepositoryItem[] styles = m_repTools.getStyles();

    for (int i=0; i<styles.length; i++)
      System.out.println(styles[i].getItemDisplayName());
  }



  /**
   * Unlike the other listings, this one reads the palette set of the portal named "default"
   * through Utilities instead of m_repTools. Each entry is cast to ColorPaletteImpl to get its
   * name.
   */
  private void listColors() {

    System.out.println(res.getString("Color_Schemes_Already"));
    System.out.println(res.getString("Schemes_underline"));

    Iterator colorIterator =
                 Utilities.getPortal("default").getColorPaletteSet().iterator();
    while(colorIterator.hasNext())
      System.out.println(((ColorPaletteImpl)colorIterator.next()).getName());
  }



  /**
   * Prints the heading and underline, then the display name of each page layout in repository
   * order.
   */
  private void listLayouts() {
    System.out.println(res.getString("Page_Layouts_Already"));
    System.out.println(res.getString("Page_layouts_underline"));

    RepositoryItem[] layouts = m_repTools.getLayouts();

    for (int i=0; i<layouts.length; i++)
      System.out.println(layouts[i].getItemDisplayName());
  }



  /**
   * Prints the heading and underline, then the display name of each gear title template in
   * repository order.
   */
  private void listGearTitleTemplates() {

    System.out.println(res.getString("Gear_Title_Templates"));
    System.out.println(res.getString("Titles_underline"));

    RepositoryItem[] tt = m_repTools.getGearTitleTemplates();

    for (int i=0; i<tt.length; i++)
      System.out.println(tt[i].getItemDisplayName());
  }



  /**
   * Prints the heading and underline, then the display name of each page template in repository
   * order.
   */
  private void listPageTemplates() {

    System.out.println(res.getString("Page_Templates"));
    System.out.println(res.getString("Templates_underline"));

    RepositoryItem[] pts = m_repTools.getPageTemplates();

    for (int i=0; i<pts.length; i++)
      System.out.println(pts[i].getItemDisplayName());
  }



  /**
   * Help goes to standard error and the process then exits with status 1. Every "if (...)
   * usage();" in this class therefore acts as a guard that ends the run.
   */
  private void usage() {

    // callingScript is null only when no arguments were given at all.
    if(callingScript == null || callingScript.equals(INSTALL_MANIFEST_SCRIPT_NAME)) {


      /* Show the Usage message for the InstallManifest script */

      System.err.println(res.getString("Usage"));
      System.err.println(res.getString("Usage1"));
      System.err.println(res.getString("Usage2"));
      System.err.println(res.getString("Usage3"));
      System.err.println(res.getString("Usage4"));
      System.err.println(res.getString("Usage5"));
      System.err.println(res.getString("BLANK"));
      System.err.println(res.getString("Usage6"));
      System.err.println(res.getString("Usage7"));
      System.err.println(res.getString("Usage8"));
      System.err.println(res.getString("Usage9"));
    }

    else if(callingScript.equals(SPAWN_COMMUNITY_SCRIPT_NAME)) {
      /* User wants to use the SpawnCommunity script */

      System.err.println(res.getString("Usage"));
      System.err.println(res.getString("Usage26"));
      System.err.println(res.getString("Usage10"));
      System.err.println(res.getString("Usage11"));
      System.err.println(res.getString("Usage12"));
      System.err.println(res.getString("Usage13"));
      System.err.println(res.getString("Usage14"));
      System.err.println(res.getString("Usage15"));
      System.err.println(res.getString("Usage16"));
      System.err.println(res.getString("Usage17"));
      System.err.println(res.getString("Usage18"));
      System.err.println(res.getString("Usage19"));
      System.err.println(res.getString("Usage20"));
      System.err.println(res.getString("Usage21"));
      System.err.println(res.getString("Usage24"));
      System.err.println(res.getString("Usage25"));
      System.err.println(res.getString("Usage27"));
      System.err.println(res.getString("BLANK"));
      System.err.println(res.getString("Usage22"));
      System.err.println(res.getString("Usage23"));
    }

    System.exit(1);
  }


  /**
   * Appends to the caller's list, so nucleusArgs also holds the two added entries afterwards. If
   * startup fails, the message is printed and the run ends with status 1.
   */
  private void startNucleus(List p_nucleusArgs) {
    // The Nucleus arguments are the configpath values followed by the initial-service pair.
    // Example: one configpath value c gives [c, -initialService, the tools path].
    try {
      // We need to initialize the PortalRepositoryTools module

      // added command line argument of -initialService in order to
      // pass in the PortalRepositoryTools option

      p_nucleusArgs.add("-initialService");
      p_nucleusArgs.add(PORTAL_INITIAL_SERVICE);

      // make array of additional nucleus args and start nucleus

      String[] nArgs = (String[])
                           p_nucleusArgs.toArray(new String[p_nucleusArgs.size()]);

      // The started Nucleus must be able to resolve both component paths below.
      Nucleus nucleus = Nucleus.startNucleus(nArgs);

      // Both lookups are cast. A component of another type throws ClassCastException, which the
      // catch below turns into exit status 1.
      m_repTools =
        (PortalRepositoryTools)nucleus.resolveName(PORTAL_INITIAL_SERVICE);

      m_parser = (ManifestFileParser)nucleus.resolveName(MANIFEST_PARSER);

    }
    catch (Exception e) {
      System.out.println(e.getMessage());
      errors = true;
      System.exit(1);
    }
  }


  /*  This method takes a list of manifest filenames, resolves relative
      ones against the start directory and uses '/' as the file separator.
  */

  private  ArrayList  fixFilenames(File p_startDir,
                                   List p_origFilenames) {


    // Each name goes through getFile, then has the platform separator replaced with '/'. Example
    // on Windows: start dir C:\w and "m\g.xml" give "C:/w/m/g.xml". Where the separator is already
    // '/', the replace changes nothing. The result keeps the input's size and order.
    Iterator mfIter = p_origFilenames.iterator();

    ArrayList fixedFilenames =
                 new ArrayList(p_origFilenames.size());

    while(mfIter.hasNext()) {
      String oldName = (String)mfIter.next();
      fixedFilenames.add(getFile(p_startDir,
                                 oldName).getPath().
                         replace(File.separatorChar, '/'));
    }

    return fixedFilenames;
  }



  // Local class that overrides the default handler, storing all errors,
  // fatal errors,  and warnings found by the parser so that they can be
  // examined before continuing
  private class StoringErrorHandler extends DefaultHandler
  {
    /**
     * This list shadows the outer class's boolean errors, so inside this class the name errors
     * means the stored exceptions.
     */
    private List errors = new ArrayList(3);

    private List fatals = new ArrayList(3);

    private List warnings = new ArrayList(3);

    /**
     * Any stored error or fatal error makes this true. Warnings never do.
     */
    public boolean getHasErrors() {
      return ((errors.size() != 0) || (fatals.size() != 0));
    }

    /**
     * The position and message go to standard output and the exception is stored. Returning
     * without throwing lets the SAX parser carry on after a recoverable error.
     */
    public void error(SAXParseException exception) throws SAXException
    {

      System.out.println( "line number: "+exception.getLineNumber()+
			  " column: "+exception.getColumnNumber()+
			  " publicId: "+exception.getPublicId()+
			  " systemId: "+exception.getSystemId());
      System.out.println(exception.getLocalizedMessage());

      errors.add(exception);
    }

    // Reported like error(), but stored as a fatal error
    public void fatalError(SAXParseException exception) throws SAXException
    {
      System.out.println( "line number: "+exception.getLineNumber()+
			  " column: "+exception.getColumnNumber()+
			  " publicId: "+exception.getPublicId()+
			  " systemId: "+exception.getSystemId());
      System.out.println(exception.getLocalizedMessage());

      fatals.add(exception);
    }

    // warnings are only stored
    public void warning(SAXParseException exception) throws SAXException
    {
      // Warnings are kept silently and do not affect getHasErrors.
      warnings.add(exception);
    }
  }

  /**
   * Strips one pair of surrounding double quotes from the next token. Example: the token "My
   * Portal" with its quotes becomes My Portal. A token quoted at only one end is returned
   * unchanged.
   */
  private String getNextArg(Iterator li) {
    // for some UNIX shells, such as "ash", use quotation marks on argument
    // passing if args contain space characters

    String arg = (String)li.next();

    if (arg.startsWith("\"") && arg.endsWith("\""))
      arg = arg.substring(1, arg.length() - 1);

    return arg;
  }



  /**
   * Prints with a ">>> " prefix only when m_debug is true; m_debug starts as false.
   */
  private void debug(String pMessage) {
    if (m_debug)
      System.out.println(">>> " + pMessage);
  }

} // end class definition
