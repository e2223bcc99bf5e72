/*
 * A CreatorModelProvider that spawns one ItemDisplay per renderable bone and places each one at a
 * fixed offset chosen by bone id. The bone's own offsets, pivots, scale and any animation are
 * ignored. spawn binds each bone's item model and tags the displays. update must be called again
 * whenever the body moves. remove despawns the displays and empties the model.
 */
package com.Cydetec.airdrop.event;

import com.Cydetec.airdrop.AirdropPlugin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class CreatorCalibrationModelProvider implements CreatorModelProvider {
    private final AirdropPlugin plugin;

    public CreatorCalibrationModelProvider(AirdropPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CreatorRenderedModel spawn(LivingEntity host, CreatorModelDefinition model, Material carrierMaterial) {
        if (host == null || model == null || carrierMaterial == null) {
            return null;
        }

        final CreatorRenderedModel rendered = new CreatorRenderedModel();
        for (CreatorBoneDefinition bone : model.getRenderBones()) {
            if (!bone.isRenderable()) {
                continue;
            }

            final ItemStack stack = new ItemStack(carrierMaterial);
            // Rolls back displays already spawned, so a failed spawn leaves nothing behind.
            if (!applyItemModel(stack, bone.getItemModel())) {
                remove(rendered);
                return null;
            }

            final ItemDisplay display = host.getWorld().spawn(host.getLocation(), ItemDisplay.class, spawned -> {
                spawned.setItemStack(stack);
                spawned.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                spawned.setPersistent(false);
                spawned.setInvulnerable(true);
                spawned.setGravity(false);
                spawned.setInterpolationDuration(1);
                spawned.setTeleportDuration(1);
                spawned.addScoreboardTag("creator_calibration_part");
                spawned.addScoreboardTag("creator_bone_" + bone.getId());
            });
            rendered.parts.put(bone.getId(), display);
        }

        return rendered.parts.isEmpty() ? null : rendered;
    }

    @Override
    public void update(CreatorRenderedModel model, Location bodyLocation) {
        if (model == null || bodyLocation == null) {
            return;
        }

        // Uses the raw body yaw with no extra offset.
        final float yaw = bodyLocation.getYaw();
        final double radians = Math.toRadians(yaw);
        final double cos = Math.cos(radians);
        final double sin = Math.sin(radians);

        place(model, "pelvis", bodyLocation, yaw, cos, sin, 0.0D, 1.20D, 0.0D);
        place(model, "torso", bodyLocation, yaw, cos, sin, 0.0D, 2.20D, 0.0D);
        place(model, "chest_core", bodyLocation, yaw, cos, sin, 0.0D, 2.45D, -0.36D);
        place(model, "head", bodyLocation, yaw, cos, sin, 0.0D, 3.45D, 0.0D);
        place(model, "horn_left", bodyLocation, yaw, cos, sin, -0.42D, 4.08D, 0.0D);
        place(model, "horn_right", bodyLocation, yaw, cos, sin, 0.42D, 4.08D, 0.0D);
        place(model, "left_shoulder", bodyLocation, yaw, cos, sin, -0.92D, 2.75D, 0.0D);
        place(model, "right_shoulder", bodyLocation, yaw, cos, sin, 0.92D, 2.75D, 0.0D);
        place(model, "left_arm", bodyLocation, yaw, cos, sin, -1.08D, 1.72D, 0.0D);
        place(model, "right_arm", bodyLocation, yaw, cos, sin, 1.08D, 1.72D, 0.0D);
        place(model, "left_leg", bodyLocation, yaw, cos, sin, -0.42D, 0.38D, 0.0D);
        place(model, "right_leg", bodyLocation, yaw, cos, sin, 0.42D, 0.38D, 0.0D);
    }

    private void place(
            CreatorRenderedModel model,
            String boneId,
            Location bodyLocation,
            float yaw,
            double cos,
            double sin,
            double localX,
            double localY,
            double localZ) {
        // Ids with no display, and displays no longer valid, are skipped.
        final ItemDisplay display = model.parts.get(boneId);
        if (display == null || !display.isValid()) {
            return;
        }

        // Example: yaw 90 gives cos 0 and sin 1, so local (0.92, y, 0) lands at world (0, y,
        // 0.92).
        final Location target = bodyLocation.clone().add(
                (localX * cos) - (localZ * sin),
                localY,
                (localX * sin) + (localZ * cos));
        target.setYaw(yaw);
        // Pitch is forced to 0 so the parts stay level whatever the body's pitch.
        target.setPitch(0.0F);
        display.teleport(target);
    }

    @Override
    public void remove(CreatorRenderedModel model) {
        if (model == null) {
            return;
        }
        for (ItemDisplay display : model.parts.values()) {
            if (display != null && display.isValid()) {
                display.remove();
            }
        }
        model.parts.clear();
    }

    /**
     * Binds the item model by reflection. If setItemModel is missing or throws, a warning is
     * logged and the method returns false.
     */
    private boolean applyItemModel(ItemStack stack, String itemModel) {
        final ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        final NamespacedKey key = NamespacedKey.fromString(itemModel);
        if (key == null) {
            return false;
        }
        try {
            ItemMeta.class.getMethod("setItemModel", NamespacedKey.class).invoke(meta, key);
            stack.setItemMeta(meta);
            return true;
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("[CreatorRuntime] Calibration model bind failed for '"
                    + itemModel + "': " + exception.getClass().getSimpleName());
            return false;
        }
    }
}
