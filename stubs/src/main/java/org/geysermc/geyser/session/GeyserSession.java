// Stand-in of Geyser for the stand-in server: a Bedrock connection with the item mappings it was sent.
package org.geysermc.geyser.session;

import java.util.UUID;
import org.geysermc.api.connection.Connection;
import org.geysermc.geyser.registry.type.ItemMappings;

public class GeyserSession implements Connection {
    private final UUID javaUuid;
    private final ItemMappings itemMappings;

    public GeyserSession(UUID javaUuid, ItemMappings itemMappings) { this.javaUuid = javaUuid; this.itemMappings = itemMappings; }
    public UUID javaUuid() { return javaUuid; }
    public ItemMappings getItemMappings() { return itemMappings; }
}
