/*
 * Stand-in for Paper's FixedMetadataValue: a metadata value fixed when it is made. asBoolean reads
 * a Boolean as is, a number as non-zero and text as "true".
 */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public final class FixedMetadataValue implements MetadataValue {
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.value = value;
    }

    @Override
    public boolean asBoolean() {
        if (value instanceof Number number) {
            return number.intValue() != 0;
        }
        return value instanceof Boolean bool ? bool : Boolean.parseBoolean(String.valueOf(value));
    }
}
