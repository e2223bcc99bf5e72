// Stand-in of the Geyser API for the stand-in server: a custom item's components by kind.
package org.geysermc.geyser.api.item.custom.v2.component;

import java.util.Map;
import java.util.Set;

public class ItemDataComponentMap {
    private final Map<ItemDataComponent, Object> components;

    public ItemDataComponentMap(Map<ItemDataComponent, Object> components) { this.components = components; }
    public Set<ItemDataComponent> keySet() { return components.keySet(); }
    public Object get(ItemDataComponent component) { return components.get(component); }
}
