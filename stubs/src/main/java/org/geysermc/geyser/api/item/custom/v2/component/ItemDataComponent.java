// Stand-in of the Geyser API for the stand-in server: a kind of item component, e.g. "minecraft:equippable".
package org.geysermc.geyser.api.item.custom.v2.component;

public record ItemDataComponent(String identifier) {}
