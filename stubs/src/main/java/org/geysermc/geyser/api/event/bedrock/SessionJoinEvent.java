// Stand-in of the Geyser API for the stand-in server: a Bedrock connection has joined the Java server.
package org.geysermc.geyser.api.event.bedrock;

import org.geysermc.api.connection.Connection;
import org.geysermc.geyser.api.event.connection.ConnectionEvent;

public record SessionJoinEvent(Connection connection) implements ConnectionEvent {}
