// Stand-in for the Bukkit configuration API (not Bukkit): a root section held in memory, with optional defaults.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {
    MemoryConfiguration defaults;

    /** Values that getters without an own default fall back to (a plug-in's packaged config). */
    public void setDefaults(MemoryConfiguration defaults) {
        this.defaults = defaults;
    }
}
