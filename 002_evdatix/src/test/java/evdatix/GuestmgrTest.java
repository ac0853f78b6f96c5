/*
 * Compiles small caller sources with the system javac against the classes folder holding guestmgr.
 * An empty error output shows that the annotation is accepted on a class, with or without
 * securityNamespace. A compile error shows that it is rejected on a method. Reflection also checks
 * that securityNamespace defaults to None.
 */
package evdatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuestmgrTest {
   @TempDir
   Path dir;

   /** Compiles source as a caller of the annotation would, and returns what javac reports. */
   private String compile(final String source) throws Exception {
      final Path file = Files.writeString(dir.resolve("Caller.java"), source);
      final String classes = new File(guestmgr.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
      final ByteArrayOutputStream errors = new ByteArrayOutputStream();
      // Null streams send javac's normal output to the console, while diagnostics go into errors;
      // an empty result means a clean compile.
      ToolProvider.getSystemJavaCompiler().run(null, null, errors, "-cp", classes, "-d", dir.toString(), file.toString());
      return errors.toString();
   }

   @Test
   void marksTypesWithTheirNamespaceAndNothingElse() throws Exception {
      assertEquals("", compile("@evdatix.guestmgr class Caller {}"));
      assertEquals("", compile("@evdatix.guestmgr(securityNamespace = evdatix.guestmgr.SecurityNamespace.Global) class Caller {}"));
      // getDefaultValue reads the default declared on the annotation element itself.
      assertEquals(guestmgr.SecurityNamespace.None, guestmgr.class.getMethod("securityNamespace").getDefaultValue());
      // @Target(ElementType.TYPE) keeps it off methods.
      assertTrue(compile("class Caller { @evdatix.guestmgr void run() {} }").contains("not applicable"));
   }
}
