/*
 * Runs the mks bundle's lifecycle in an embedded Felix framework. Before each test, leftover state
 * in the shared temp directory is cleared and the compiled classes are copied into a folder
 * installed as a bundle by reference. The host bundles are installed and started, and free ports
 * are passed to the bundle as framework properties. Each test writes a tomcat-server.xml, starts
 * the bundle, then polls the HTTP or HTTPS port until Jetty answers. Stopping the bundle or the
 * framework must close that port again.
 */
package com.vmware.mks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Runs the real bundle, unpacked, in an embedded Felix with the stand-in bundle, commons-logging
 * and commons-exec, as the host does.
 */
class LifeCycleManagerTest {
   /**
    * Every path lives in the shared java.io.tmpdir, so startHost deletes what an earlier test left
    * there.
    */
   private static final Path TMP = Paths.get(System.getProperty("java.io.tmpdir"));
   private static final Path DISTRO = TMP.resolve("console-distro");
   private static final Path KEYSTORE = TMP.resolve("keystore.pfx");
   private static final Path JAVA = TMP.resolve("java-home/bin/java");
   /**
    * Trusts only the certificate generated by makeKeystore, so an HTTPS answer proves Jetty is
    * serving from this keystore.
    */
   private static SSLContext trustingKeystore;

   private final Path config = TMP.resolve("config");
   private Felix framework;
   private Path bundleDir;
   private Bundle mks;
   private int port;
   private int sslPort;

   @BeforeAll
   static void makeKeystore() throws Exception {
      Files.createDirectories(TMP);
      Files.deleteIfExists(KEYSTORE);
      final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keystore", KEYSTORE.toString(), "-storepass", "secret", "-keyalg", "RSA", "-alias", "mks",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
      assertEquals(0, keytool.waitFor());
      // KeyStore.getInstance(File, char[]) detects the format itself, here PKCS12.
      final KeyStore keyStore = KeyStore.getInstance(KEYSTORE.toFile(), "secret".toCharArray());
      final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(keyStore);
      trustingKeystore = SSLContext.getInstance("TLS");
      // Null key managers mean the client presents no certificate of its own.
      trustingKeystore.init(null, trust.getTrustManagers(), null);
   }

   @BeforeEach
   void startHost() throws Exception {
      // Clearing the moved distro and the config ensures no earlier move or tomcat-server.xml
      // affects this test.
      delete(DISTRO);
      delete(config);
      Files.createDirectories(config);
      Files.createDirectories(JAVA.getParent());
      // createSymbolicLink fails if the link already exists, so any old link is removed first.
      Files.deleteIfExists(JAVA);
      // The java-home/bin/java link points at the running JVM's launcher; the last test deletes it
      // to make the launch fail.
      Files.createSymbolicLink(JAVA, Paths.get(System.getProperty("java.home"), "bin", "java"));
      System.setProperty("org.eclipse.virgo.kernel.config", config.toString());
      // The host deploys the bundle unpacked: target/classes is that bundle.
      bundleDir = Files.createTempDirectory(TMP, "bundle");
      final Path classes = location(LifeCycleManager.class);
      try (Stream<Path> files = Files.walk(classes)) {
         for (final Path file : (Iterable<Path>) files::iterator) {
            // Files.walk yields each folder before its contents. The first path is the classes
            // folder itself, which maps onto the existing empty bundleDir and needs
            // REPLACE_EXISTING.
            Files.copy(file, bundleDir.resolve(classes.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
         }
      }
      port = freePort();
      sslPort = freePort();
      final Map<String, String> properties = new HashMap<>();
      properties.put("org.osgi.framework.storage", TMP.resolve("felix-cache").toString());
      // onFirstInit wipes the Felix cache when the framework initialises, so bundles from a
      // previous test are not restored.
      properties.put("org.osgi.framework.storage.clean", "onFirstInit");
      // The host bundle's ConfigurationService answers from framework properties first, so the
      // bundle reads these ports through it.
      properties.put(LifeCycleManager.HTML_CONSOLE_PORT_KEY, String.valueOf(port));
      properties.put(LifeCycleManager.HTML_CONSOLE_SSL_PORT_KEY, String.valueOf(sslPort));
      framework = new Felix(properties);
      framework.start();
      for (final Class<?> host : new Class<?>[] { LogFactory.class, CommandLine.class, ConfigurationService.class }) {
         // A reference: location makes Felix use each jar or folder in place; for the mks bundle
         // this lets its location resolve to bundleDir on disk.
         framework.getBundleContext().installBundle("reference:" + location(host).toUri()).start();
      }
      // Installed but not started, so each test can arrange files before calling start.
      mks = framework.getBundleContext().installBundle("reference:" + bundleDir.toUri());
   }

   @AfterEach
   void stopHost() throws Exception {
      framework.stop();
      framework.waitForStop(30000);
      // Stopping the framework stops the mks bundle, which must also shut down the Jetty process.
      assertTrue(isDown(port), "Jetty still runs after the host stopped");
   }

   @Test
   void startMovesTheDistroAndWritesTheSslConfig() throws Exception {
      final Path inBundle = bundleDir.resolve("console-distro");
      final Path aside = bundleDir.resolve("aside");
      Files.move(inBundle, aside);
      // The activator's failure reaches the test as the cause of a BundleException.
      assertEquals("Error while creating Jetty deployment directory", startFailure());
      Files.move(aside, inBundle);
      // With the distro restored, start gets further and fails only because tomcat-server.xml is
      // missing.
      assertEquals("Tomcat Config file not found", startFailure());

      writeTomcatConfig();
      mks.start();
      // A successful start moves console-distro out of the bundle folder to DISTRO in the temp
      // directory.
      assertFalse(Files.exists(inBundle));
      assertTrue(Files.isRegularFile(DISTRO.resolve("start.jar")));
      assertTrue(new String(Files.readAllBytes(DISTRO.resolve("etc/jetty-ngc-ssl.xml")))
            .contains("<Set name=\"KeyStore\">" + KEYSTORE + "</Set>"));
      // The launch on STARTED runs on, and must be done before the host stops.
      assertEquals(404, waitForStatus("http://localhost:" + port + "/"));

      mks.stop();
      // A distro folder left in the temp directory is reused only while this user owns it.
      Files.setOwner(DISTRO, DISTRO.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));
      assertEquals("Error while creating Jetty deployment directory", startFailure());
   }

   @Test
   void startedBundleServesHttpsWithTheKeystore() throws Exception {
      writeTomcatConfig();
      // The stand-in ConfigurationService answers from system properties too; the settings are
      // read on the STARTED event, after start returns.
      System.setProperty(LifeCycleManager.HTML_CONSOLE_DEBUG_KEY, "true");
      try {
         mks.start();
         // The handshake succeeds only if Jetty's SSL connector uses KEYSTORE.
         assertEquals(404, waitForStatus("https://localhost:" + sslPort + "/"));
      } finally {
         // Cleared in finally so later tests do not launch in debug mode.
         System.clearProperty(LifeCycleManager.HTML_CONSOLE_DEBUG_KEY);
      }
      // The debug launch listens for a debugger on the fixed port 8585.
      new Socket("localhost", 8585).close();
   }

   @Test
   void stopKillsJettyAndStartLaunchesItAgain() throws Exception {
      writeTomcatConfig();
      mks.start();
      assertEquals(404, waitForStatus("http://localhost:" + port + "/"));
      mks.stop();
      // Stopping only the bundle, not the framework, must already close Jetty's port.
      assertTrue(isDown(port), "Jetty still runs after the bundle stopped");
      mks.start();
      assertEquals(404, waitForStatus("http://localhost:" + port + "/"));

      mks.stop();
      // A launch that fails, here for want of bin/java, still lets the bundle stop. The launch
      // fails on the STARTED event's thread, so the stop waits for it.
      Files.delete(JAVA);
      mks.start();
      // Gives the STARTED-event thread time to attempt and fail the launch before stop is called.
      Thread.sleep(2000);
      // Runs stop on another thread and fails after 30 seconds instead of hanging the run.
      assertTimeoutPreemptively(Duration.ofSeconds(30), () -> mks.stop());
   }

   private String startFailure() {
      return assertThrows(BundleException.class, mks::start).getCause().getMessage();
   }

   private void writeTomcatConfig() throws IOException {
      // The .pfx suffix makes JettyUtil infer PKCS12, and the password matches the one given to
      // keytool.
      Files.write(config.resolve("tomcat-server.xml"), ("<Server><Service><Connector keystoreFile=\"" + KEYSTORE
            + "\" keystorePass=\"secret\"/></Service></Server>").getBytes());
   }

   /** Polls until the URL answers, the HTTPS ones trusting only the test's keystore. */
   private static int waitForStatus(final String url) throws Exception {
      // Makes up to 121 attempts 500 ms apart, about a minute in all. Refused connections and SSL
      // handshake errors are both IOExceptions, so each is retried; the last one is rethrown.
      for (int i = 0;; i++) {
         final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
         if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(trustingKeystore.getSocketFactory());
         }
         try {
            return connection.getResponseCode();
         } catch (final IOException e) {
            if (i == 120) {
               throw e;
            }
            Thread.sleep(500);
         }
      }
   }

   private static boolean isDown(final int port) throws Exception {
      // Returns true at the first refused connection and false if the port still accepts after 60
      // tries, about 30 seconds.
      for (int i = 0; i < 60; i++) {
         try {
            new Socket("localhost", port).close();
            Thread.sleep(500);
         } catch (final IOException e) {
            return true;
         }
      }
      return false;
   }

   private static Path location(final Class<?> type) throws Exception {
      // The code source is the jar or classes folder the class was loaded from.
      return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
   }

   private static int freePort() throws IOException {
      // Port 0 asks the OS for a free port; the socket is closed before returning so Jetty can
      // bind that port.
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   private static void delete(final Path path) throws IOException {
      if (Files.exists(path)) {
         try (Stream<Path> files = Files.walk(path)) {
            // Reverse order deletes children before their parent folders; delete results are
            // ignored.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
         }
      }
   }
}
