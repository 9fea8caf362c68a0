// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {
    MemoryConfiguration defaults;
    private ConfigurationOptions options;

    public MemoryConfiguration() {}

    public ConfigurationOptions options() {
        if (options == null) options = new ConfigurationOptions();
        return options;
    }
}
