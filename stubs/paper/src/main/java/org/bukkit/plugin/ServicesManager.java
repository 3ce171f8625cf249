// Stand-in for the Paper API (not Paper): services that plug-ins offer each other by interface (no stand-in
// plug-in registers one, so there are none).
package org.bukkit.plugin;

import java.util.Collection;
import java.util.List;

public final class ServicesManager {
    public Collection<Class<?>> getKnownServices() {
        return List.of();
    }

    /** The provider of a known service; as none is known, there is none. */
    public <T> T load(Class<T> service) {
        return null;
    }
}
