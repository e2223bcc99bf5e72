// Stand-in of Geyser for the stand-in server: its configuration (the gameplay section).
package org.geysermc.geyser.configuration;

public record GeyserConfig(GameplayConfig gameplay) {
    public record GameplayConfig(boolean forceResourcePacks, boolean enableCustomContent) {}
}
