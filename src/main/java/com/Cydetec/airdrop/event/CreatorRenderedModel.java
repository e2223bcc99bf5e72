/*
 * Holds the item display entities of one rendered model, keyed by bone id in spawn order.
 */
package com.Cydetec.airdrop.event;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.ItemDisplay;

public final class CreatorRenderedModel {
    final Map<String, ItemDisplay> parts = new LinkedHashMap<>();

    public int size() {
        return parts.size();
    }
}
