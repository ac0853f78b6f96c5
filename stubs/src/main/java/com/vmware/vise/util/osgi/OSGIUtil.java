// Stand-in for the host platform's OSGIUtil: only the member that the mks bundle calls.
package com.vmware.vise.util.osgi;

import java.io.File;

import org.osgi.framework.BundleContext;

public final class OSGIUtil {
   private static final String REFERENCE = "reference:";
   private static final String FILE = "file:";

   private OSGIUtil() {
   }

   /**
    * The host runs bundles unpacked on disk: returns path inside the folder that the bundle's
    * location names, or null when the location names no folder.
    */
   public static File getFile(final BundleContext context, final String path) {
      String location = context.getBundle().getLocation();
      if (location.startsWith(REFERENCE)) {
         location = location.substring(REFERENCE.length());
      }
      if (!location.startsWith(FILE)) {
         return null;
      }
      return new File(location.substring(FILE.length()), path);
   }
}
