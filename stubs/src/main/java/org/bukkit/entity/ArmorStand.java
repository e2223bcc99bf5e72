// Stand-in of the Bukkit API for the stand-in server: an armour stand.
package org.bukkit.entity;

import org.bukkit.inventory.EquipmentSlot;

public interface ArmorStand extends LivingEntity {
    enum LockType { ADDING_OR_CHANGING, REMOVING_OR_CHANGING }
    void setVisible(boolean visible);
    void setMarker(boolean marker);
    void setSmall(boolean small);
    void setBasePlate(boolean basePlate);
    void setArms(boolean arms);
    void addEquipmentLock(EquipmentSlot slot, LockType type);
}
