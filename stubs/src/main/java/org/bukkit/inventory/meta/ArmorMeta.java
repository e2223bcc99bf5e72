// Stand-in of the Bukkit API for the stand-in server: armour item meta with a trim.
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

public interface ArmorMeta extends ItemMeta {
    void setTrim(ArmorTrim trim);
}
