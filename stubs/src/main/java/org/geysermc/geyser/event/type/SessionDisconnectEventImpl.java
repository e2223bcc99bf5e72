// Stand-in of Geyser for the stand-in server: a Bedrock connection has closed.
package org.geysermc.geyser.event.type;

import org.geysermc.api.connection.Connection;
import org.geysermc.geyser.api.event.connection.ConnectionEvent;

public record SessionDisconnectEventImpl(Connection connection) implements ConnectionEvent {}
