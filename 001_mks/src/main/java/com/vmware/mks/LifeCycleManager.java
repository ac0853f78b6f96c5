/*
 * Runs the HTML console as a separate Jetty java process tied to the lifecycle of this OSGi
 * bundle. start prepares the Jetty distribution in the temp directory, writes its SSL
 * configuration through JettyUtil and registers the class as a bundle listener. The launch itself
 * waits for this bundle's STARTED event in bundleChanged, which goes through startJetty to
 * startJettyNewJVM. The flags _bundleStarted and _jettyRunning prevent a launch before the bundle
 * has started or a second launch, and _watchDog holds the handle stopJetty uses to kill the child,
 * whether called on STOPPING, from stop or from the JVM shutdown hook.
 */
package com.vmware.mks;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.osgi.OSGIUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.OS;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;

public class LifeCycleManager implements BundleActivator, BundleListener {

   // Initialize Logging
   private static final Log _logger = LogFactory.getLog(LifeCycleManager.class);

   public static final String HTML_CONSOLE_ENABLED_KEY = "html.console.enabled";

   /**
    * Configuration keys read by parseConfigSettings; the port values reach the child as the
    * jetty.port and jetty.ssl.port system properties.
    */
   public static final String HTML_CONSOLE_PORT_KEY = "html.console.port";
   public static final String HTML_CONSOLE_SSL_PORT_KEY = "html.console.port.ssl";
   public static final String HTML_CONSOLE_DEBUG_KEY = "html.console.debug";
   public static final String HTML_CONSOLE_EXTRA_ARGS_KEY = "html.console.extra_args";

   // The Jetty distro is moved out of the bundle into the temp directory.
   private static final String JETTY_DISTRO = "console-distro";
   /**
    * Fixed location under java.io.tmpdir, shared by every start of the bundle; if it already
    * exists it is reused only when this user owns it.
    */
   private static final File JETTY_DISTRO_DIR = new File(System.getProperty("java.io.tmpdir"), JETTY_DISTRO);

   private static final String FILE_DELINEATOR = "file:/";

   private static final String JAVA_EXECUTABLE_FOLDER = "bin";
   private static final String JAVA_EXECUTABLE = "java";

   /**
    * These settings are static, so they are shared by every instance of the class.
    */
   private static boolean _htmlConsoleDebug = false;

   private static final String DEFAULT_JETTY_PORT = "7331";
   /**
    * The default holds until the configuration supplies a non-empty value; the string is passed on
    * unchecked, so a non-numeric value reaches the child process as it is.
    */
   private static String _jettyPort = DEFAULT_JETTY_PORT; // Configurable Port

   private static final String DEFAULT_JETTY_SSL_PORT = "7343";
   private static String _jettySSLPort = DEFAULT_JETTY_SSL_PORT; // Configurable SSL Port

   private static String _jettyExtraArgs; // Configurable Extra Args

   /**
    * Set on each launch; stopJetty kills the process through it. It is not cleared after a stop,
    * so a later stopJetty calls the same watchdog again.
    */
   private ExecuteWatchdog _watchDog;

   private BundleContext _ctx;

   private ConfigurationService _configService;

   private boolean _bundleStarted = false;
   /**
    * True from a launch until stopJetty; startJetty refuses to launch while it is set.
    */
   private boolean _jettyRunning = false;

   private ServiceReference _csRef;

   private Thread _shutdownHook;

   /**
    * {@inheritDoc}
    *
    * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
    */
   @Override
   public void start(final BundleContext context) throws Exception {
      _logger.info("Starting bundle: " + context);

      _ctx = context;
      // The listener must be registered here, because the framework sends this bundle's STARTED
      // event only after start returns, and that event is what launches Jetty.
      _ctx.addBundleListener(this);

      // Looked up only here; if the service is absent now, startJetty returns without launching
      // for the rest of this activation.
      retrieveConfigService();

      // Prepare the deployment folder and write the jetty SSL configuration
      if (createJettyDir()) {
        // Throwing from start, here or from inside configJettyXML, makes the framework fail the
        // bundle start, so no STARTED event follows and Jetty is not launched.
        JettyUtil.configJettyXML(JETTY_DISTRO_DIR.getAbsolutePath());
      } else {
        throw new JettyStartupException("Error while creating Jetty deployment directory");
      }
   }

   /**
    * Create the jetty dir.
    * @return whether the directory is ready
    */
   private boolean createJettyDir() throws IOException {
      // The distro is moved, not copied, out of the bundle; after the first start it exists only
      // in the temp directory, so a later start relies on that directory still being there, owned
      // by this user.
      if (!JETTY_DISTRO_DIR.exists()) {

         // Move the whole Jetty lib from the bundle to temp
         final File distroFolder = OSGIUtil.getFile(_ctx, JETTY_DISTRO);
         // A null result from the bundle lookup ends setup with false, which start turns into a
         // JettyStartupException.
         if (distroFolder == null) {
            _logger.fatal("Could not create Jetty Deployment directory");
            return false;
         }

         _logger.info("Jetty distro inside bundle assumed under: " + distroFolder.getAbsolutePath());

         // Make sure that the distro folder actually does exist in the file
         // system
         if (!distroFolder.exists() || !distroFolder.isDirectory()) {
            _logger.fatal("Jetty distro is corrupt as it's not found under assumed location");
            return false;
         } else {
            // Move Distro folder to the deployment directory
            if (!distroFolder.renameTo(JETTY_DISTRO_DIR)) {
               _logger.fatal("Cannot move Jetty distro to deployment directory");
               return false;
            }
         }
      } else if (!Files.getOwner(JETTY_DISTRO_DIR.toPath(), LinkOption.NOFOLLOW_LINKS).equals(FileSystems.getDefault()
            .getUserPrincipalLookupService().lookupPrincipalByName(System.getProperty("user.name")))) {
         _logger.fatal("Jetty deployment directory is owned by another user: " + JETTY_DISTRO_DIR.getAbsolutePath());
         return false;
      }
      return true;
   }

   /**
    * {@inheritDoc}
    *
    * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
    */
   @Override
   public void stop(final BundleContext context) throws Exception {
      _logger.info("Stopping bundle: " + context);

      _ctx.removeBundleListener(this);
      stopJetty();
      // Removing the hook keeps it from running stopJetty again at JVM exit after the bundle has
      // stopped.
      if (_shutdownHook != null) {
         try {
            Runtime.getRuntime().removeShutdownHook(_shutdownHook);
         } catch (final IllegalStateException e) {
            // The JVM is shutting down and runs the hook itself.
         }
      }
   }

   /**
    * {@inheritDoc}
    *
    * @see org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent)
    */
   @Override
   public void bundleChanged(final BundleEvent event) {
      // The listener receives events for every bundle in the framework, so only those of this
      // bundle are handled.
      if (event.getBundle().equals(_ctx.getBundle())) {
         final int type = event.getType();

         if (BundleEvent.STARTED == type) {
            // The flag is set before startJetty because startJetty checks it; on STOPPING the
            // order is reversed, so the process is killed before the flag drops.
            _bundleStarted = true;
            startJetty();
         } else if (BundleEvent.STOPPING == type) {
            stopJetty();
            _bundleStarted = false;
         }
      }
   }

   private void retrieveConfigService() {

      // A null reference leaves _configService null, which both startJetty and parseConfigSettings
      // treat as having no configuration.
      _csRef = _ctx.getServiceReference(ConfigurationService.class.getName());
      if (_csRef == null) {
         _configService = null;
      } else {
         _configService = (ConfigurationService) _ctx.getService(_csRef);
      }
   }

   private void parseConfigSettings() {

      if (_configService == null) {
         _logger.warn("Cannot parse settings as ConfigurationService is not available.");
         return;
      }

      // Ports change only for a non-empty value, so an unset key keeps the default or the value
      // from an earlier parse.
      String port = _configService.getProperty(HTML_CONSOLE_PORT_KEY);
      if (!StringUtil.isNullOrEmpty(port)) {
         _jettyPort = port;
      }

      port = _configService.getProperty(HTML_CONSOLE_SSL_PORT_KEY);

      if (!StringUtil.isNullOrEmpty(port)) {
         _jettySSLPort = port;
      }

      // Extra args and the debug flag are overwritten every time; a missing debug key gives
      // parseBoolean(null), which is false, and only the text true in any letter case enables
      // debugging.
      _jettyExtraArgs = _configService.getProperty(HTML_CONSOLE_EXTRA_ARGS_KEY);
      _htmlConsoleDebug = Boolean.parseBoolean(_configService.getProperty(HTML_CONSOLE_DEBUG_KEY));
   }

   /**
    * @return the java executable to start the jetty server with: on unix, use VMWARE_JAVA_HOME if it is set,
    *         otherwise suppose that java is in the PATH
    */
   private String getJavaExecutable(final Map<String, String> env) {

      String java = JAVA_EXECUTABLE;

      // Off Unix, and on Unix when only JAVA_HOME is set, the bare name java is returned and found
      // through the child's PATH, which generateProcessEnvironment extends with JAVA_HOME/bin.
      // With the dedicated home variable set to /opt/jre, the result is /opt/jre/bin/java.
      if (env != null && OS.isFamilyUnix()) { // Variables are only relevant for unix

         final String vmwareJavaHome = env.get("VMWARE_JAVA_HOME");

         if (vmwareJavaHome == null) {
            final String javaHome = env.get("JAVA_HOME");
            if (javaHome == null) {
               _logger.error("JAVA_HOME and VMWARE_JAVA_HOME are not set, please seteither one of "
                     + "them and restart the vSphere Web Client process for the HTML console to work.");
            }
         } else {
            java = vmwareJavaHome + File.separator + JAVA_EXECUTABLE_FOLDER + File.separator + JAVA_EXECUTABLE;
         }
      }

      return java;
   }

   // Make a new Environment variables map
   private Map<String, String> generateProcessEnvironment() {

      Map<String, String> env = null;
      try {
         // A fresh map of this JVM's environment that is changed and then handed to the child, so
         // the edits below affect only the child process.
         env = EnvironmentUtils.getProcEnvironment();

         String javaHome = env.get("VMWARE_JAVA_HOME");
         _logger.info("VMWARE_JAVA_HOME is: " + javaHome);

         // The dedicated home variable wins over JAVA_HOME, matching getJavaExecutable.
         if (javaHome == null) {
            javaHome = env.get("JAVA_HOME");
            _logger.info("JAVA_HOME is: " + javaHome);
         }

         // A missing PATH makes toString throw, which the catch below logs; the map is then
         // returned without the PATH change.
         String path = env.get("PATH").toString();

         if (javaHome != null && path != null) {
            final String javaHomeBin = javaHome + File.separator + JAVA_EXECUTABLE_FOLDER;

            // The bin folder is appended, so java entries already on PATH still come first:
            // PATH=/usr/bin with home /opt/jre becomes /usr/bin:/opt/jre/bin on Unix.
            if (!path.contains(javaHomeBin)) { // Just to be safe, will also happen if Java home will end in a separator
               path = path + File.pathSeparator + javaHomeBin;
            }

            env.put("PATH", path);
         }

         // Every variable, PATH included, is logged at info level.
         for (final String item : EnvironmentUtils.toStrings(env)) {
            _logger.info(item);
         }

      } catch (final Exception e) {
         _logger.warn("Error retrieving environment variables", e);
      }
      // Null only when reading the environment itself failed.
      return env;
   }

   private void startJetty() {

      // Returns without launching when there is no configuration service, the bundle has not
      // reached STARTED, or the process from an earlier launch has not been stopped.
      if (_configService == null || !_bundleStarted || _jettyRunning) {
         return;
      }

      parseConfigSettings();

      startJettyNewJVM();
      _jettyRunning = true;
   }

   // Using VMWARE_JAVA_HOME system variable to create the java exec process
   private void startJettyNewJVM() {

      _logger.info("Starting Jetty @ " + JETTY_DISTRO_DIR.getAbsolutePath());

      final Map<String, String> env = generateProcessEnvironment();

      final CommandLine cmd = new CommandLine(getJavaExecutable(env));

      // The debug options are added first so that they apply to the child JVM, which listens on a
      // fixed port without pausing its start-up.
      if (_htmlConsoleDebug) {
         cmd.addArguments(new String[] { "-Xdebug", "-Xrunjdwp:transport=dt_socket,address=8585,server=y,suspend=n" });
      }

      if (!StringUtil.isNullOrEmpty(_jettyExtraArgs)) {
         // Passing true makes commons-exec honour quotes while splitting the string into
         // arguments; the extra args come before -jar, so they act as JVM options.
         cmd.addArguments(_jettyExtraArgs, true);
      }

      // TEMP is preferred over TMP. The chosen folder is created beforehand so that the child
      // finds it, and nothing is created when neither is set.
      final String tempFolder = env.get("TEMP");
      if(StringUtil.isNullOrEmpty(tempFolder)) {
         _logger.info("The environment variable 'TEMP' is not set.");
         //try to get the TMP value.
         final String tmpFolder = env.get("TMP");
         if(!StringUtil.isNullOrEmpty(tmpFolder)) {
            _logger.info("The temp folder on this OS is: " + tmpFolder);
            new File(tmpFolder).mkdirs();
         } else {
            _logger.info("The environment variable 'TMP' is not set.");
         }
      } else {
         _logger.info("The temp folder on this OS is: " + tempFolder);
         new File(tempFolder).mkdirs();
      }

      // The process runs in JETTY_DISTRO_DIR, set as working directory below, so start.jar is
      // resolved inside the moved distro, which also holds the etc file written by JettyUtil.
      cmd.addArguments(new String[] { "-Xss1024k", "-Xms1024m", "-Djetty.port=" + _jettyPort, "-Djetty.ssl.port=" + _jettySSLPort, "-jar", "start.jar", "OPTIONS=Server,websocket" });

      // With an infinite timeout the watchdog never kills on its own; it serves only as the handle
      // for destroyProcess.
      _watchDog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
      final ResultHandler rh = new ResultHandler();
      final PumpStreamHandler psh = new PumpStreamHandler();
      // Kills the child if this JVM exits, in addition to the explicit hook added below.
      final ShutdownHookProcessDestroyer shutdownProcessDestroyer = new ShutdownHookProcessDestroyer();
      final DefaultExecutor exec = new DefaultExecutor();
      exec.setStreamHandler(psh);
      exec.setWatchdog(_watchDog);
      exec.setWorkingDirectory(JETTY_DISTRO_DIR);
      exec.setProcessDestroyer(shutdownProcessDestroyer);

      try {

         if (_logger.isInfoEnabled()) {
            _logger.info(cmd.toString());
         }

         // With a result handler the executor runs the process in the background and returns at
         // once; only a failure to start it throws here, and a later exit reaches ResultHandler
         // instead.
         exec.execute(cmd, env, rh);
      } catch (final Exception e) {
         _logger.error(e);

         // A launch failure uninstalls the whole bundle rather than only stopping it.
         stopBundle();
         return;
      }

      // A hook is added on each successful launch and removed when the bundle stops.
      _shutdownHook = new Thread() {
         @Override
         public void run() {
            stopJetty();
         }
      };
      Runtime.getRuntime().addShutdownHook(_shutdownHook);
   }

   private void stopJetty() {
      _logger.info("Stopping Jetty");

      // The watchdog is null only before the first launch; _jettyRunning is cleared either way,
      // which lets startJetty launch again.
      if (_watchDog != null) {
         //kill jetty jvm
         _watchDog.destroyProcess();
      } else {
         _logger.error("Process was not stopped! Watchdog is null");
      }

      _jettyRunning = false;
   }

   private void stopBundle() {
      _logger.info("Stopping the Jetty bundle");
      try {
         // Uninstalling also stops an active bundle, which runs stop and removes the listener.
         _ctx.getBundle().uninstall();
      } catch (final BundleException e) {
         _logger.error(e);
      }
   }

   /**
    * Its callbacks run on the executor's thread when the child ends; they only log and leave
    * _jettyRunning and _watchDog unchanged.
    */
   private class ResultHandler implements ExecuteResultHandler {

      @Override
      public void onProcessComplete(final int exitValue) {

         _logger.info("Process has ended with code: " + exitValue);
      }

      @Override
      public void onProcessFailed(final ExecuteException e) {
         _logger.warn("Process has unexpetedly ended with exception: " + e);
      }
   }

}
