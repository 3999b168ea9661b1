/*
 * Stand-in for Paper's ServicesManager: where plug-ins such as Vault's providers offer services
 * by type; getRegistration gives the highest priority one, or null.
 */
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
