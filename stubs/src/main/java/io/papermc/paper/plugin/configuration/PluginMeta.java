// Stand-in for the Paper 1.21.1 API; see README.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
