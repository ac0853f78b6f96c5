// Stand-in for the host platform's configuration: registers a ConfigurationService that answers
// from the framework's properties, then the JVM's system properties.
package stubs;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class HostActivator implements BundleActivator {
   @Override
   public void start(final BundleContext context) {
      final ConfigurationService service = context::getProperty;
      context.registerService(ConfigurationService.class.getName(), service, null);
   }

   @Override
   public void stop(final BundleContext context) {
   }
}
