// Stand-in of the Bukkit API for the stand-in server: an invisible clickable hitbox.
package org.bukkit.entity;

public interface Interaction extends Entity {
    float getInteractionWidth();
    void setInteractionWidth(float width);
    float getInteractionHeight();
    void setInteractionHeight(float height);
    boolean isResponsive();
    void setResponsive(boolean responsive);
}
