// Stand-in of the Bukkit API for the stand-in server: sound names (the stand-in world only records them).
package org.bukkit;

public enum Sound {
    ENTITY_ENDER_DRAGON_GROWL, ENTITY_IRON_GOLEM_DEATH, ENTITY_IRON_GOLEM_REPAIR, ENTITY_RAVAGER_ROAR,
    ENTITY_WARDEN_EMERGE, ENTITY_BLAZE_SHOOT, ENTITY_EVOKER_PREPARE_SUMMON
}
