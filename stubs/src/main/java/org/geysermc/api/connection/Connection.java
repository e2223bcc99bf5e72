// Stand-in of the Geyser API for the stand-in server: a Bedrock player's connection.
package org.geysermc.api.connection;

import java.util.UUID;

public interface Connection {
    UUID javaUuid();
}
