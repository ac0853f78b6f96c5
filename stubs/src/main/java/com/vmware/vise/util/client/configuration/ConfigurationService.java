// Stand-in for the host platform's ConfigurationService: only the member that the mks bundle calls.
package com.vmware.vise.util.client.configuration;

public interface ConfigurationService {
   String getProperty(String key);
}
