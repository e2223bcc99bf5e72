/*
 * Describes one model bone: its id, optional parent, item model, local offset, scale and rotation
 * pivot. Ids and parents are normalized to lowercase so they match the lowercase bone ids that the
 * renderer's switch compares against.
 */
package com.Cydetec.airdrop.event;

import java.util.Locale;

public final class CreatorBoneDefinition {
    private final String id;
    private final String parent;
    private final String itemModel;
    private final double x;
    private final double y;
    private final double z;
    private final double scale;
    private final double pivotX;
    private final double pivotY;
    private final double pivotZ;

    public CreatorBoneDefinition(String id, String parent, String itemModel, double x, double y, double z, double scale) {
        // Zero pivots make the bone rotate about its own origin.
        this(id, parent, itemModel, x, y, z, scale, 0.0D, 0.0D, 0.0D);
    }

    public CreatorBoneDefinition(
            String id,
            String parent,
            String itemModel,
            double x,
            double y,
            double z,
            double scale,
            double pivotX,
            double pivotY,
            double pivotZ) {
        // A null id becomes an empty string.
        this.id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        // Trimmed and lowercased like the id, but a null parent stays null.
        this.parent = parent == null ? null : parent.trim().toLowerCase(Locale.ROOT);
        // Only trimmed, because case is kept for the namespaced key that is parsed later.
        this.itemModel = itemModel == null ? null : itemModel.trim();
        this.x = x;
        this.y = y;
        this.z = z;
        // Zero or negative scale becomes 1.
        this.scale = scale <= 0.0D ? 1.0D : scale;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    public String getId() {
        return id;
    }

    public String getParent() {
        return parent;
    }

    public String getItemModel() {
        return itemModel;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getScale() {
        return scale;
    }

    public double getPivotX() {
        return pivotX;
    }

    public double getPivotY() {
        return pivotY;
    }

    public double getPivotZ() {
        return pivotZ;
    }

    /**
     * Null or blank item models make the spawners skip this bone.
     */
    public boolean isRenderable() {
        return itemModel != null && !itemModel.isBlank();
    }
}
