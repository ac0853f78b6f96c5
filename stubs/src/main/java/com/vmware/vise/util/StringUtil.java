// Stand-in for the host platform's StringUtil: only the member that the mks bundle calls.
package com.vmware.vise.util;

public final class StringUtil {
   private StringUtil() {
   }

   public static boolean isNullOrEmpty(final String value) {
      return value == null || value.isEmpty();
   }
}
