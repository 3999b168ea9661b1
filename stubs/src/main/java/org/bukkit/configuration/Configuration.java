/*
 * Stand-in for Paper's Configuration: a root section that may have another configuration behind
 * it, answering for keys it lacks.
 */
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
