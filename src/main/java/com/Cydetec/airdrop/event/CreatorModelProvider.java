/*
 * Contract for showing a model definition in the world: spawn builds a CreatorRenderedModel,
 * update moves it to an anchor, and remove discards it.
 */
package com.Cydetec.airdrop.event;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;

public interface CreatorModelProvider {
    CreatorRenderedModel spawn(LivingEntity anchor, CreatorModelDefinition definition, Material holderItem);

    void update(CreatorRenderedModel model, Location anchor);

    void remove(CreatorRenderedModel model);
}
