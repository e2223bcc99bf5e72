/*
 * Immutable settings for one configured boss: whether it is enabled, how it is spawned (provider
 * and entity type), its display name, its health and damage values, and how its boss bar looks.
 * Every field is final, is set once by the constructor and holds a string, boolean or double, so a
 * definition never changes after it is built.
 */
package com.Cydetec.airdrop.boss;

public class BossDefinition {

    private final String id;
    private final boolean enabled;
    private final String provider;
    private final String entityType;
    private final String displayName;

    /**
     * Health and damage are stored exactly as given; the constructor checks no range, so zero or
     * negative values pass through unchanged.
     */
    private final double health;
    private final double damage;

    private final boolean bossBarEnabled;
    /**
     * Bar color and style are kept as plain strings; nothing in this class checks them against the
     * platform's bar options.
     */
    private final String bossBarTitle;
    private final String bossBarColor;
    private final String bossBarStyle;

    /**
     * Arguments are assigned in declaration order with no null checks, so any string field may be
     * null.
     */
    public BossDefinition(String id, boolean enabled, String provider, String entityType, String displayName,
                          double health, double damage, boolean bossBarEnabled, String bossBarTitle,
                          String bossBarColor, String bossBarStyle) {
        this.id = id;
        this.enabled = enabled;
        this.provider = provider;
        this.entityType = entityType;
        this.displayName = displayName;
        this.health = health;
        this.damage = damage;
        this.bossBarEnabled = bossBarEnabled;
        this.bossBarTitle = bossBarTitle;
        this.bossBarColor = bossBarColor;
        this.bossBarStyle = bossBarStyle;
    }

    public String getId() { return id; }
    public boolean isEnabled() { return enabled; }
    public String getProvider() { return provider; }
    public String getEntityType() { return entityType; }
    public String getDisplayName() { return displayName; }
    public double getHealth() { return health; }
    public double getDamage() { return damage; }
    public boolean isBossBarEnabled() { return bossBarEnabled; }
    public String getBossBarTitle() { return bossBarTitle; }
    public String getBossBarColor() { return bossBarColor; }
    public String getBossBarStyle() { return bossBarStyle; }
}
