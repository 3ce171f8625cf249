// Stand-in for the Bukkit configuration API (not Bukkit): options of a file configuration (its header).
package org.bukkit.configuration.file;

import java.util.List;

public class FileConfigurationOptions {
    List<String> header = List.of();

    /** Comment lines written at the top of the saved file. */
    public FileConfigurationOptions setHeader(List<String> value) {
        header = List.copyOf(value);
        return this;
    }
}
