// Stand-in of Geyser for the stand-in server: one Java item's mapping, with its custom items by Java item model.
package org.geysermc.geyser.registry.type;

import com.google.common.collect.Multimap;
import org.geysermc.geyser.item.GeyserCustomMappingData;

public interface ItemMapping {
    Multimap<String, GeyserCustomMappingData> getCustomItemDefinitions();
}
