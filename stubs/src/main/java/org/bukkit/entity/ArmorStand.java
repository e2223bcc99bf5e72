// Stand-in of the Bukkit API for the stand-in server: an armour stand.
package org.bukkit.entity;

import org.bukkit.inventory.EquipmentSlot;

public interface ArmorStand extends LivingEntity {
    enum LockType { ADDING_OR_CHANGING, REMOVING_OR_CHANGING, ADDING }
    boolean isVisible();
    void setVisible(boolean visible);
    boolean isMarker();
    void setMarker(boolean marker);
    boolean isSmall();
    void setSmall(boolean small);
    boolean hasBasePlate();
    void setBasePlate(boolean basePlate);
    boolean hasArms();
    void setArms(boolean arms);
    void addEquipmentLock(EquipmentSlot slot, LockType type);
    boolean hasEquipmentLock(EquipmentSlot slot, LockType type);
}
