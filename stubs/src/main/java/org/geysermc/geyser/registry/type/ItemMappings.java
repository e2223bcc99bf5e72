// Stand-in of Geyser for the stand-in server: the Bedrock mapping of each Java item.
package org.geysermc.geyser.registry.type;

public interface ItemMappings {
    /** The mapping of a Java item id such as "minecraft:chest", or null. */
    ItemMapping getMapping(String javaIdentifier);
}
