// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;

    /**
     * Only the provider is kept; service, priority and plugin are dropped.
     */
    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.provider = provider;
    }

    public T getProvider() { return provider; }
}
