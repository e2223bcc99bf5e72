// Stand-in of the Geyser API for the stand-in server: the equippable component, with the slot the item is worn in (e.g. HEAD).
package org.geysermc.geyser.api.item.custom.v2.component.java;

public record JavaEquippable(String slot) {}
