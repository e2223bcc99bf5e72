// Stand-in of Geyser for the stand-in server: a registered custom item.
package org.geysermc.geyser.item;

import org.geysermc.geyser.api.item.custom.v2.CustomItemDefinition;

public record GeyserCustomMappingData(CustomItemDefinition definition) {}
