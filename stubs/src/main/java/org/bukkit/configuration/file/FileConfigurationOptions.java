/*
 * Stand-in for Paper's FileConfigurationOptions: the header, the comment lines written at the top
 * of a saved file and read back from above the first key's own comments.
 */
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FileConfigurationOptions {
    private List<String> header = List.of();

    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> value) {
        // Not List.copyOf: null entries (blank lines) must survive.
        this.header = value == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }
}
