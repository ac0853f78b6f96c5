/*
 * Checked exception that the Jetty console setup throws when it cannot complete.
 */
package com.vmware.mks;

public class JettyStartupException extends Exception {
   public JettyStartupException(final String msg) {
      super(msg);
   }
}
