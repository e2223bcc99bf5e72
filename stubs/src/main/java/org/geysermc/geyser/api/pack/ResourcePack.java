// Stand-in of the Geyser API for the stand-in server: a Bedrock resource pack.
package org.geysermc.geyser.api.pack;

import java.util.UUID;

public interface ResourcePack {
    UUID uuid();
    PackCodec codec();
}
