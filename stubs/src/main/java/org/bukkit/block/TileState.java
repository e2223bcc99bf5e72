// Stand-in of the Bukkit API for the stand-in server: a block state that carries plug-in data.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {}
