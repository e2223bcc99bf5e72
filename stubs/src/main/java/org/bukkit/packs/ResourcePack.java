// Stand-in of the Bukkit API for the stand-in server: the server's resource pack offer.
package org.bukkit.packs;

import java.util.UUID;
import net.kyori.adventure.text.Component;

public interface ResourcePack {
    UUID getId();
    String getUrl();
    String getHash();
    Component getPrompt();
    boolean isRequired();
}
