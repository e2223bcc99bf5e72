// Stand-in of the Bukkit API for the stand-in server: an invisible clickable hitbox.
package org.bukkit.entity;

public interface Interaction extends Entity {
    void setInteractionWidth(float width);
    void setInteractionHeight(float height);
    void setResponsive(boolean responsive);
}
