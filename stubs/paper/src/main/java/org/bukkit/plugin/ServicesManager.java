// Stand-in for the Paper API (not Paper): services that plug-ins offer each other by interface (no stand-in
// plug-in registers one, so the look-up finds none).
package org.bukkit.plugin;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServicesManager {
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    public Collection<Class<?>> getKnownServices() {
        return providers.keySet();
    }

    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
