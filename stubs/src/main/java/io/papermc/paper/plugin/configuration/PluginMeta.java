/*
 * Stand-in for Paper's PluginMeta: what plugin.yml says about a plug-in.
 */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
