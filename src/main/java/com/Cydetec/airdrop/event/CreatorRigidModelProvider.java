/*
 * Renders a model definition as one item display entity per renderable bone and moves those
 * entities to fixed offsets around an anchor. spawn builds an ItemStack of the holder item for
 * each bone, binds the bone's item model to it and spawns a non-persistent, invulnerable,
 * gravity-free display at the anchor. update then teleports known bone ids on each call, turned by
 * the anchor's yaw, and remove deletes any still-valid displays and empties the model. Spawning is
 * all or nothing: a failed bind removes the parts already made.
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

public final class CreatorRigidModelProvider implements CreatorModelProvider {
    private final AirdropPlugin plugin;

    public CreatorRigidModelProvider(AirdropPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CreatorRenderedModel spawn(LivingEntity anchor, CreatorModelDefinition definition, Material holderItem) {
        if (anchor == null || definition == null || holderItem == null) {
            return null;
        }
        CreatorRenderedModel model = new CreatorRenderedModel();
        for (CreatorBoneDefinition bone : definition.getRenderBones()) {
            if (!bone.isRenderable()) continue;
            ItemStack stack = new ItemStack(holderItem);
            if (!applyItemModel(stack, bone.getItemModel())) {
                remove(model);
                return null;
            }
            // Setup runs inside the spawn callback so each display appears already configured; the
            // one-tick interpolation and teleport durations smooth motion between update calls,
            // and the tags mark each part and its bone.
            ItemDisplay display = anchor.getWorld().spawn(anchor.getLocation(), ItemDisplay.class, part -> {
                part.setItemStack(stack);
                part.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                part.setPersistent(false);
                part.setInvulnerable(true);
                part.setGravity(false);
                part.setInterpolationDuration(1);
                part.setTeleportDuration(1);
                part.addScoreboardTag("creator_rigid_model_part");
                part.addScoreboardTag("creator_bone_" + bone.getId());
            });
            model.parts.put(bone.getId(), display);
        }
        return model.parts.isEmpty() ? null : model;
    }

    @Override
    public void update(CreatorRenderedModel model, Location anchor) {
        // Positions come from this table for twelve bone ids rather than from the definition; a
        // render bone with any other id keeps its spawn position.
        if (model == null || anchor == null) return;
        // Sine and cosine are computed once per call and shared by every place call.
        float yaw = anchor.getYaw();
        double radians = Math.toRadians(yaw);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Offsets are turned around the vertical axis by the anchor's yaw.
        place(model, "pelvis", anchor, yaw, cos, sin, 0.0, 1.20, 0.0);
        place(model, "torso", anchor, yaw, cos, sin, 0.0, 2.20, 0.0);
        // chest_core sits 0.36 behind the centre line: at yaw 0 that is z -0.36, and at yaw 90 it
        // becomes x +0.36 with z 0.
        place(model, "chest_core", anchor, yaw, cos, sin, 0.0, 2.45, -0.36);
        place(model, "head", anchor, yaw, cos, sin, 0.0, 3.45, 0.0);
        place(model, "horn_left", anchor, yaw, cos, sin, -0.42, 4.08, 0.0);
        place(model, "horn_right", anchor, yaw, cos, sin, 0.42, 4.08, 0.0);
        place(model, "left_shoulder", anchor, yaw, cos, sin, -0.92, 2.75, 0.0);
        place(model, "right_shoulder", anchor, yaw, cos, sin, 0.92, 2.75, 0.0);
        place(model, "left_arm", anchor, yaw, cos, sin, -1.08, 1.72, 0.0);
        place(model, "right_arm", anchor, yaw, cos, sin, 1.08, 1.72, 0.0);
        place(model, "left_leg", anchor, yaw, cos, sin, -0.42, 0.38, 0.0);
        place(model, "right_leg", anchor, yaw, cos, sin, 0.42, 0.38, 0.0);
    }

    private void place(CreatorRenderedModel model, String boneId, Location anchor, float yaw, double cos, double sin, double right, double up, double forward) {
        ItemDisplay display = model.parts.get(boneId);
        // Missing or no longer valid parts are skipped, so a partly removed model still moves the
        // parts that remain.
        if (display == null || !display.isValid()) return;
        // Offsets turn with yaw: at yaw 90 cos is 0 and sin is 1, so right 0.42 with forward 0
        // lands at x +0, z +0.42.
        Location location = anchor.clone().add(right * cos - forward * sin, up, right * sin + forward * cos);
        location.setYaw(yaw);
        // Pitch is reset so parts turn only with yaw and never tilt with the anchor's pitch.
        location.setPitch(0.0F);
        display.teleport(location);
    }

    @Override
    public void remove(CreatorRenderedModel model) {
        if (model == null) return;
        for (ItemDisplay display : model.parts.values()) {
            if (display != null && display.isValid()) display.remove();
        }
        // Clearing the map makes a second remove do nothing.
        model.parts.clear();
    }

    private boolean applyItemModel(ItemStack stack, String itemModel) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;
        NamespacedKey key = NamespacedKey.fromString(itemModel);
        // A string that doesn't parse as a namespaced key gives false, which makes spawn discard
        // the whole model.
        if (key == null) return false;
        try {
            // setItemModel is looked up by reflection, so on a server whose ItemMeta lacks it the
            // ReflectiveOperationException is logged and the bind gives false.
            ItemMeta.class.getMethod("setItemModel", NamespacedKey.class).invoke(meta, key);
            // The meta is written back because getItemMeta hands out a copy.
            stack.setItemMeta(meta);
            return true;
        } catch (ReflectiveOperationException bindFailure) {
            plugin.getLogger().warning("[CreatorRuntime] Calibration model bind failed for '"
                    + itemModel + "': " + bindFailure.getClass().getSimpleName());
            return false;
        }
    }
}
