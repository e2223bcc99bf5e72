// Stand-in of the WorldEdit API for the stand-in server: a block type with its properties, as "minecraft:name[key=value,...]".
package com.sk89q.worldedit.world.block;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public final class BlockState {
    private final String id;
    private final TreeMap<String, String> properties = new TreeMap<>();

    public BlockState(String id, Map<String, String> properties) { this.id = id; this.properties.putAll(properties); }

    /**
     * Takes any id and any key=value pairs without checking them; WorldEdit only has states of
     * registered block types with their declared properties.
     */
    public static BlockState parse(String text) {
        int bracket = text.indexOf('[');
        String id = (bracket < 0 ? text : text.substring(0, bracket)).trim();
        BlockState state = new BlockState(id.contains(":") ? id : "minecraft:" + id, Map.of());
        if (bracket >= 0) for (String pair : text.substring(bracket + 1, text.lastIndexOf(']')).split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) state.properties.put(kv[0].trim(), kv[1].trim());
        }
        return state;
    }

    public BlockType getBlockType() { return new BlockType(id); }
    public Map<String, String> getStates() { return new TreeMap<>(properties); }

    public String getAsString() {
        StringJoiner joiner = new StringJoiner(",", "[", "]").setEmptyValue("");
        properties.forEach((k, v) -> joiner.add(k + "=" + v));
        return id + joiner;
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.getAsString().equals(getAsString()); }
    @Override public int hashCode() { return getAsString().hashCode(); }
    @Override public String toString() { return getAsString(); }
}
