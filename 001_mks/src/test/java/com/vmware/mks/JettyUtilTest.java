/*
 * Checks how JettyUtil.configJettyXML reads the Connector attributes of a tomcat-server.xml and
 * writes them into etc/jetty-ngc-ssl.xml, and the message of each exception it throws. Each run
 * writes the Server document into a temp directory, points the config-dir system property at it
 * and calls JettyUtil through a fresh class loader. The generated file is then matched as text, so
 * the expected strings pin exact element names and whitespace.
 */
package com.vmware.mks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules by which JettyUtil turns tomcat-server.xml into etc/jetty-ngc-ssl.xml. */
class JettyUtilTest {
   @TempDir
   Path dir;

   @BeforeEach
   void clearConfigDir() {
      // configure leaves the property set, and eachRefusalGivesItsMessage needs it unset for its
      // first call.
      System.clearProperty("org.eclipse.virgo.kernel.config");
   }

   /** Writes tomcat-server.xml from the given Service elements and runs configJettyXML on it. */
   private String configure(final String services) throws Exception {
      // JettyUtil reads tomcat-server.xml from the folder this property names and writes under the
      // folder passed as its argument; here both are dir.
      System.setProperty("org.eclipse.virgo.kernel.config", dir.toString());
      Files.write(dir.resolve("tomcat-server.xml"), ("<Server>" + services + "</Server>").getBytes());
      // The etc folder must exist before JettyUtil writes jetty-ngc-ssl.xml into it.
      Files.createDirectories(dir.resolve("etc"));
      // JettyUtil keeps what it read in static fields, so each run gets a fresh copy of the class.
      final URL classes = JettyUtil.class.getProtectionDomain().getCodeSource().getLocation();
      // With a null parent the loader sees only bootstrap classes and the main classes folder, so
      // JettyUtil and the exceptions it throws are new copies, distinct from the classes this test
      // links to.
      try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
         loader.loadClass(JettyUtil.class.getName()).getMethod("configJettyXML", String.class).invoke(null, dir.toString());
      } catch (final InvocationTargetException e) {
         // Unwraps the reflective call so the caller sees JettyUtil's own exception and message.
         throw (Exception) e.getCause();
      }
      return new String(Files.readAllBytes(dir.resolve("etc/jetty-ngc-ssl.xml")));
   }

   private Path keystore(final String name) throws Exception {
      // The keystore only has to exist; the tests compare text and never need real key material.
      return Files.write(dir.resolve(name), new byte[0]);
   }

   @Test
   void lastServiceWinsAndValuesAreEscapedAndTrimmed() throws Exception {
      final Path first = keystore("first.jks");
      final Path last = keystore("last.jks");
      // Trace: the first Service sets file, password, type JKS and cipher X; the second replaces
      // file, password and ciphers and adds protocols, so only the type survives from the first.
      // The parser turns a&amp;b&lt;c into a&b<c, and the output escapes it again.
      final String xml = configure("<Service><Connector keystoreFile=\"" + first + "\" keystorePass=\"one\" keystoreType=\"JKS\""
            + " ciphers=\"X\"/></Service><Service><Connector keystoreFile=\"" + last + "\" keystorePass=\"a&amp;b&lt;c\""
            + " ciphers=\"TLS_A, TLS_B\" sslEnabledProtocols=\" TLSv1.2 ,TLSv1.3\"/></Service>");
      assertTrue(xml.contains("<Set name=\"KeyStore\">" + last + "</Set>"));
      assertTrue(xml.contains("<Set name=\"TrustStore\">" + last + "</Set>"));
      assertTrue(xml.contains("<Set name=\"KeyStorePassword\">a&amp;b&lt;c</Set>"));
      // The type is kept from the first Service, which the last one does not override.
      assertTrue(xml.contains("<Set name=\"KeyStoreType\">JKS</Set>"));
      // List items are split on commas, trimmed, and joined by a newline and four tabs.
      assertTrue(xml.contains("<Item>TLS_A</Item>\n\t\t\t\t<Item>TLS_B</Item>"));
      assertTrue(xml.contains("<Item>TLSv1.2</Item>\n\t\t\t\t<Item>TLSv1.3</Item>"));
      assertFalse(xml.contains("<Item>X</Item>"));
   }

   @Test
   void pkcs12IsInferredForPfxKeystoreWithoutType() throws Exception {
      // The upper-case .PFX suffix still yields PKCS12 for both key store and trust store.
      final String pfx = configure("<Service><Connector keystoreFile=\"" + keystore("server.PFX") + "\" keystorePass=\"p\"/></Service>");
      assertTrue(pfx.contains("<Set name=\"KeyStoreType\">PKCS12</Set>"));
      assertTrue(pfx.contains("<Set name=\"TrustStoreType\">PKCS12</Set>"));
      final String jks = configure("<Service><Connector keystoreFile=\"" + keystore("server.jks") + "\" keystorePass=\"p\"/></Service>");
      // With no type, ciphers or protocols given, those Set and list elements are left out
      // entirely.
      assertFalse(jks.contains("KeyStoreType"));
      assertFalse(jks.contains("IncludeProtocols") || jks.contains("IncludeCipherSuites"));
   }

   @Test
   void eachRefusalGivesItsMessage() throws Exception {
      assertEquals("Virgo kernel config is not set",
            assertThrows(JettyStartupException.class, () -> JettyUtil.configJettyXML(dir.toString())).getMessage());
      System.setProperty("org.eclipse.virgo.kernel.config", dir.resolve("empty").toString());
      assertEquals("Tomcat Config file not found",
            assertThrows(JettyStartupException.class, () -> JettyUtil.configJettyXML(dir.toString())).getMessage());
      // Through configure the exception belongs to the other loader, so only Exception.class can
      // catch it.
      assertEquals("Keystore file not found", assertThrows(Exception.class,
            () -> configure("<Service><Connector keystoreFile=\"" + dir.resolve("missing.jks") + "\" keystorePass=\"p\"/></Service>")).getMessage());
      assertEquals("Keystore Password is null or Could not read Keystore password", assertThrows(Exception.class,
            () -> configure("<Service><Connector keystoreFile=\"" + keystore("server.jks") + "\"/></Service>")).getMessage());
   }
}
