// Stand-in of the Geyser API for the stand-in server: a custom Bedrock item, its conditions and its components.
package org.geysermc.geyser.api.item.custom.v2;

import java.util.List;
import org.geysermc.geyser.api.item.custom.v2.component.ItemDataComponentMap;

public record CustomItemDefinition(String bedrockIdentifier, List<String> predicates, ItemDataComponentMap components) {}
