/*
 * Copies the TLS settings of the Tomcat server configuration into a generated Jetty SSL
 * configuration file. configJettyXML drives the whole flow. It finds tomcat-server.xml through a
 * system property, has readKeystoreData parse it into the static keystore, password, type, cipher
 * and protocol fields, checks the keystore and password, and then has createNGCJettyConfigXML
 * write jetty-ngc-ssl.xml from those same fields. The static fields are the only channel between
 * the reader and the writer, so the writer must run after the reader, and values survive from one
 * call to the next.
 */
package com.vmware.mks;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class to take care of HTML Console configuration into Jetty server.
 */
public class JettyUtil
{
   /**
    * System property naming the directory that holds tomcat-server.xml; configJettyXML fails when
    * it is unset or empty.
    */
   private static final String VIRGO_CONFIG_DIR = "org.eclipse.virgo.kernel.config";
   private static final String TOMCAT_CONFIG_FILE = "tomcat-server.xml";
   /**
    * Path of the generated file relative to the Jetty deployment directory, e.g.
    * <dir>/etc/jetty-ngc-ssl.xml where the separator is a slash.
    */
   private static final String JETTY_NGC_SSL_CONFIG = "etc" + File.separator + "jetty-ngc-ssl.xml";

   /**
    * Filled by readKeystoreData and read by createNGCJettyConfigXML. They are assigned only when a
    * matching attribute is found and never cleared, so a value read in an earlier call stays when
    * a later configuration lacks that attribute.
    */
   private static String keystoreFile = null;
   private static String keystorePass = null;
   private static String keystoreType = null;
   private static String[] formattedCiphers = null;
   private static String[] enabledProtocols = null;

   /**
    * Reads the certificate information from tomcat-server.xml and passes it on to the jetty
    * configuration file jetty-ngc-ssl.xml to make jetty use the same certificate.
    *
    * @param jettyDeploymentDir
    * @throws JettyStartupException
    */
   public static void configJettyXML(final String jettyDeploymentDir) throws JettyStartupException {
      final String configDir = System.getProperty(VIRGO_CONFIG_DIR);
      if (configDir == null || configDir.isEmpty()) {
         throw new JettyStartupException("Virgo kernel config is not set");
      }
      final String jettySSLConfigXML = jettyDeploymentDir + File.separator + JETTY_NGC_SSL_CONFIG;
      final String tomcatConfigXML = configDir + File.separator + TOMCAT_CONFIG_FILE;
      // check if file exists
      File tomcatConfig = new File(tomcatConfigXML);
      if (!tomcatConfig.exists()) {
         throw new JettyStartupException("Tomcat Config file not found");
      }
      // Every failure inside this block, including the JettyStartupExceptions thrown here, is
      // wrapped again into a new JettyStartupException that carries only the message, so callers
      // see one exception type and no cause.
      try {
         readKeystoreData(tomcatConfigXML);
         // The keystore path is used as written in the Tomcat file, so a relative path is resolved
         // against the working directory of this JVM.
         if (keystoreFile == null || !new File(keystoreFile).exists()) {
            throw new JettyStartupException("Keystore file not found");
         }
         // An empty password attribute passes this check; only a missing one fails it.
         if (keystorePass == null) {
            throw new JettyStartupException("Keystore Password is null or Could not read Keystore password");
         }
         // Runs only after both checks, which the writer relies on because it calls toLowerCase on
         // keystoreFile.
         createNGCJettyConfigXML(jettySSLConfigXML);
      } catch (final Exception e) {
         throw new JettyStartupException(e.getLocalizedMessage());
      }
   }

   /**
    * read the keystore file, password, type, ciphers and protocols from the child elements
    * of the <Service> elements in tomcat-server.xml
    *
    * @param tomcatConfigXMLstr
    * @exception JettyStartupException
    * @throws Exception
    */
   private static void readKeystoreData(final String tomcatConfigXMLstr)
         throws JettyStartupException, Exception {

      final File tomcatConfigXMLfile = new File(tomcatConfigXMLstr);
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      final DocumentBuilder documentBuilder = factory.newDocumentBuilder();
      final Document tomcatConfig = documentBuilder.parse(tomcatConfigXMLfile);
      final Element rootElement = tomcatConfig.getDocumentElement();
      // getElementsByTagName matches Service elements at any depth under the root, in document
      // order, not only direct children.
      final NodeList nodes = rootElement.getElementsByTagName("Service");
      for (int i = 0; i < nodes.getLength(); i++) {

         // Only the direct children of each Service are inspected; text and comment nodes report
         // no attributes and are skipped by the check below.
         final NodeList securityList = nodes.item(i).getChildNodes();
         for (int index = 0; index < securityList.getLength(); index++) {
            final Node securityNode = securityList.item(index);
            if (securityNode != null && securityNode.hasAttributes()) {
               // Each attribute is taken independently from whichever child last carries it: with
               // two children where only the second has keystoreFile, the file comes from the
               // second even if the password came from the first.
               Node nodeAtr = securityNode.getAttributes().getNamedItem("keystoreFile");
               if (nodeAtr != null) {
                  keystoreFile = nodeAtr.getNodeValue();
               }
               nodeAtr = securityNode.getAttributes().getNamedItem("keystorePass");
               if (nodeAtr != null) {
                  keystorePass = nodeAtr.getNodeValue();
               }
               nodeAtr = securityNode.getAttributes().getNamedItem("keystoreType");
               if (nodeAtr != null) {
                  keystoreType = nodeAtr.getNodeValue();
               }
               nodeAtr = securityNode.getAttributes().getNamedItem("ciphers");
               if (nodeAtr != null) {
                  final String ciphers = nodeAtr.getNodeValue();
                  if (ciphers != null && !ciphers.isEmpty()) {
                     // Split on commas without trimming, so "A, B" gives "A" and " B"; trimming
                     // happens when the items are written. An empty attribute leaves any earlier
                     // value in place.
                     formattedCiphers = ciphers.split(",");
                  }
               }
               nodeAtr = securityNode.getAttributes().getNamedItem("sslEnabledProtocols");
               if (nodeAtr != null) {
                  final String protocols = nodeAtr.getNodeValue();
                  if (protocols != null && !protocols.isEmpty()) {
                     enabledProtocols = protocols.split(",");
                  }
               }
            }
         }
      }
   }

   /**
    * Creates a jetty-ngc-ssl.xml file
    *
    * @param jettySSLFilePathStr Path of jetty-ngc-ssl.xml file
    * @throws Exception On write failure to jetty-ngc-ssl.xml
    */
   private static void createNGCJettyConfigXML(final String jettySSLFilePathStr)
         throws Exception {
      final StringBuilder xml = new StringBuilder();

      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      xml.append("<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure.dtd\">\n");
      xml.append("<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\">\n");
      xml.append("\t<New id=\"sslContextFactory\" class=\"org.eclipse.jetty.http.ssl.SslContextFactory\">\n");

      // The protocol and cipher lists are written only when the Tomcat file supplied them;
      // otherwise no Set element appears for them.
      if (enabledProtocols != null) {
         xml.append("\t\t<Set name=\"IncludeProtocols\">\n");
         xml.append("\t\t\t<Array type=\"java.lang.String\">\n");
         for (final String includeProtocol : enabledProtocols) {
            xml.append("\t\t\t\t<Item>" + escapeXml(includeProtocol.trim()) + "</Item>\n");
         }
         xml.append("\t\t\t</Array>\n");
         xml.append("\t\t</Set>\n");
      }
      xml.append("\t\t<Set name=\"KeyStore\">" + escapeXml(keystoreFile) + "</Set>\n");
      xml.append("\t\t<Set name=\"KeyStorePassword\">" + escapeXml(keystorePass) + "</Set>\n");
      // The keystore also serves as the trust store, with the same password and, below, the same
      // type.
      xml.append("\t\t<Set name=\"TrustStore\">" + escapeXml(keystoreFile) + "</Set>\n");
      xml.append("\t\t<Set name=\"TrustStorePassword\">" + escapeXml(keystorePass) + "</Set>\n");

      // With no explicit type, a file ending in .pfx in any letter case, e.g. server.PFX, is taken
      // as PKCS12; the inferred type goes into the static field and so is kept for later calls.
      // Any other extension leaves the type out of the file.
      if (keystoreType == null && keystoreFile.toLowerCase().endsWith(".pfx")) {
         keystoreType = "PKCS12";
      }
      if (keystoreType != null) {
         xml.append("\t\t<Set name=\"KeyStoreType\">" + escapeXml(keystoreType) + "</Set>\n");
         xml.append("\t\t<Set name=\"TrustStoreType\">" + escapeXml(keystoreType) + "</Set>\n");
      }
      if (formattedCiphers != null) {
         xml.append("\t\t<Set name=\"IncludeCipherSuites\">\n");
         xml.append("\t\t\t<Array type=\"java.lang.String\">\n");
         for (final String includeCipher : formattedCiphers) {
            xml.append("\t\t\t\t<Item>" + escapeXml(includeCipher.trim()) + "</Item>\n");
         }
         xml.append("\t\t\t</Array>\n");
         xml.append("\t\t</Set>\n");
      }
      xml.append("\t</New>\n");
      xml.append("</Configure>");

      // The etc folder must already exist under the deployment directory; neither createNewFile
      // nor FileOutputStream creates missing parent folders, and the resulting IOException reaches
      // configJettyXML.
      final File file = new File(jettySSLFilePathStr);

      // Opening with append false truncates any earlier file, so each call rewrites it fully.
      if (!file.exists()) {
         file.createNewFile();
      }
      final FileOutputStream fop = new FileOutputStream(file, false);
      try {
         // Encoded as UTF-8 to match the encoding named in the XML declaration.
         fop.write(xml.toString().getBytes(StandardCharsets.UTF_8));
         fop.flush();
      } finally {
         fop.close();
      }
   }

   /**
    * Escapes a value for use as XML element text.
    */
   private static String escapeXml(final String value) {
      // String.valueOf turns null into the text "null". Ampersand must be replaced first, or the &
      // in "&lt;" would be escaped again. Quotes are left as they are because values go into
      // element text, not attributes.
      return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }
}
