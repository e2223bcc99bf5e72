/*
 * Draws a multi-part model as one ItemDisplay per renderable bone, each carrying an item model,
 * and moves those displays every pose call. spawn creates the displays at the host's location and
 * returns a RenderedModel that owns them. pose then takes the bone's authored offset, adds an idle
 * and walk layer keyed by bone id plus an optional named-animation layer, and passes the result to
 * place. place turns the bone about its pivot, rotates the offset by the body yaw, teleports the
 * display and sets its rotation and scale. RenderedModel.remove despawns everything.
 */
package com.Cydetec.airdrop.event;

import com.Cydetec.airdrop.AirdropPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CreatorAuthoredModelRenderer {
    /**
     * Added to the body yaw both when rotating bone offsets into world space and as the yaw given
     * to each display.
     */
    private static final float MODEL_YAW_OFFSET_DEGREES = 90.0F;

    private final AirdropPlugin plugin;

    public CreatorAuthoredModelRenderer(AirdropPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null on null input, when any bone's item model cannot be bound, or when no bone is
     * renderable. Non-renderable bones are skipped without failing.
     */
    public RenderedModel spawn(LivingEntity host, CreatorModelDefinition model, Material carrierMaterial) {
        if (host == null || model == null || carrierMaterial == null) {
            return null;
        }

        RenderedModel rendered = new RenderedModel();
        for (CreatorBoneDefinition bone : model.getRenderBones()) {
            if (!bone.isRenderable()) {
                continue;
            }

            final ItemStack stack = new ItemStack(carrierMaterial);
            // On a bind failure, every display spawned so far is removed, so a half-built model is
            // never left in the world.
            if (!applyItemModel(stack, bone.getItemModel())) {
                rendered.remove();
                return null;
            }

            // The consumer runs before the entity joins the world, so the item and flags are in
            // place on its first tick. Non-persistent displays are not saved with the chunk.
            final ItemDisplay display = host.getWorld().spawn(host.getLocation(), ItemDisplay.class, spawned -> {
                spawned.setItemStack(stack);
                spawned.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.FIXED);
                spawned.setPersistent(false);
                spawned.setInvulnerable(true);
                spawned.setGravity(false);
                spawned.setInterpolationDuration(2);
                spawned.setTeleportDuration(1);
                spawned.addScoreboardTag("creator_model_bone");
                spawned.addScoreboardTag("creator_bone_" + bone.getId());
            });
            // Keyed by bone id. LinkedHashMap keeps spawn order, which is also the order pose
            // visits the bones.
            rendered.parts.put(bone.getId(), new RenderedBone(bone, display));
        }

        return rendered.parts.isEmpty() ? null : rendered;
    }

    /**
     * animationTick is read as ticks since the named animation started. moving adds the walk
     * swing, and enraged enlarges the chest core.
     */
    public void pose(RenderedModel rendered, Location bodyLocation, String animation, int animationTick, boolean moving, boolean enraged) {
        if (rendered == null || bodyLocation == null) {
            return;
        }
        // liveness repeats about every 63 ticks (2π / 0.10). movementBob repeats about every 13
        // ticks, with amplitude 0.28. movementOpposite is shifted half a cycle, so it is the
        // negation of movementBob and paired limbs swing against each other. Example: when
        // movementBob is 0.28, left_leg pitch is +0.134 rad and right_leg pitch is -0.134 rad.
        final double liveness = Math.sin(animationTick * 0.10D);
        final double movementBob = moving ? Math.sin(animationTick * 0.48D) * 0.28D : 0.0D;
        final double movementOpposite = moving ? Math.sin((animationTick * 0.48D) + Math.PI) * 0.28D : 0.0D;

        for (RenderedBone renderedBone : rendered.parts.values()) {
            final CreatorBoneDefinition bone = renderedBone.definition;
            double x = bone.getX();
            double y = bone.getY();
            double z = bone.getZ();
            float pitch = 0.0F;
            float yaw = 0.0F;
            float roll = 0.0F;
            // Angles are radians, because Quaternionf.rotationXYZ takes radians. Ids not listed
            // below keep their authored offset and scale.
            float scale = (float) bone.getScale();

            switch (bone.getId()) {
                case "pelvis" -> { y += Math.abs(movementBob) * 0.035D; yaw += (float) (movementBob * 0.055D); }
                case "torso" -> { y += liveness * 0.018D; yaw += (float) (-movementBob * 0.045D); roll += (float) (-movementBob * 0.018D); }
                // Pulses by up to 4.5%, only on the positive half of liveness. When enraged, the
                // result is multiplied by a further 1.10.
                case "chest_core" -> { y += liveness * 0.025D; scale *= (float) (1.0D + Math.max(0.0D, liveness) * 0.045D); if (enraged) scale *= 1.10F; }
                case "head" -> { y += liveness * 0.015D; yaw += (float) (-movementBob * 0.025D); }
                case "horn_left", "horn_right" -> y += liveness * 0.015D;
                case "left_shoulder" -> roll += (float) (-movementBob * 0.025D);
                case "right_shoulder" -> roll += (float) (movementBob * 0.025D);
                case "left_arm" -> pitch += (float) (movementOpposite * 0.58D);
                case "right_arm" -> pitch += (float) (movementBob * 0.58D);
                case "left_leg" -> pitch += (float) (movementBob * 0.48D);
                case "right_leg" -> pitch += (float) (movementOpposite * 0.48D);
                default -> { }
            }

            // Animation names are compared exactly, so any other name leaves only the idle and
            // walk layer. The swing is sin(min(1, t/14)·π): it rises from 0 to 1 at tick 7, falls
            // back to 0 at tick 14 and stays there. At tick 7, right_arm pitch drops by 1.25 rad.
            if ("attack".equals(animation)) {
                final double swing = Math.sin(Math.min(1.0D, animationTick / 14.0D) * Math.PI);
                if ("right_shoulder".equals(bone.getId())) { pitch -= (float) (swing * 0.38D); yaw -= (float) (swing * 0.28D); }
                if ("right_arm".equals(bone.getId())) { pitch -= (float) (swing * 1.25D); roll += (float) (swing * 0.18D); }
                if ("left_arm".equals(bone.getId())) pitch += (float) (swing * 0.22D);
                if ("torso".equals(bone.getId())) yaw -= (float) (swing * 0.22D);
                if ("head".equals(bone.getId())) yaw -= (float) (swing * 0.10D);
            } else if ("hurt".equals(animation)) {
                final double flinch = Math.sin(animationTick * 1.45D);
                if ("torso".equals(bone.getId())) pitch += (float) (flinch * 0.10D);
                if ("head".equals(bone.getId())) pitch += (float) (flinch * 0.16D);
                if ("left_arm".equals(bone.getId())) roll -= (float) (flinch * 0.08D);
                if ("right_arm".equals(bone.getId())) roll += (float) (flinch * 0.08D);
            } else if ("summon_65".equals(animation)) {
                // Peaks at tick 15 and returns to zero at tick 30. At the peak, chest_core is 1.28
                // times its scale.
                final double reveal = Math.sin(Math.min(1.0D, animationTick / 30.0D) * Math.PI);
                if ("left_arm".equals(bone.getId())) { pitch -= (float) (reveal * 0.45D); roll -= (float) (reveal * 0.85D); }
                if ("right_arm".equals(bone.getId())) { pitch -= (float) (reveal * 0.45D); roll += (float) (reveal * 0.85D); }
                if ("head".equals(bone.getId())) pitch -= (float) (reveal * 0.16D);
                if ("chest_core".equals(bone.getId())) scale *= (float) (1.0D + reveal * 0.28D);
            } else if ("enrage_30".equals(animation)) {
                // Peaks at tick 20 and returns to zero at tick 40.
                final double roar = Math.sin(Math.min(1.0D, animationTick / 40.0D) * Math.PI);
                if ("left_arm".equals(bone.getId())) roll -= (float) (roar * 0.62D);
                if ("right_arm".equals(bone.getId())) roll += (float) (roar * 0.62D);
                if ("torso".equals(bone.getId())) pitch -= (float) (roar * 0.10D);
                if ("head".equals(bone.getId())) pitch -= (float) (roar * 0.22D);
                if ("chest_core".equals(bone.getId())) scale *= (float) (1.0D + roar * 0.38D);
            } else if ("death".equals(animation)) {
                // A linear ramp, unlike the other animations: every bone sinks, by 0.575 blocks at
                // tick 17 and by 1.15 from tick 34 on.
                final double death = Math.min(1.0D, animationTick / 34.0D);
                y -= death * 1.15D;
                if ("torso".equals(bone.getId())) pitch += (float) (death * 0.22D);
                if ("left_arm".equals(bone.getId())) roll -= (float) (death * 0.72D);
                if ("right_arm".equals(bone.getId())) roll += (float) (death * 0.72D);
                if ("head".equals(bone.getId())) pitch += (float) (death * 0.45D);
            }

            place(renderedBone.display, bodyLocation, bone, x, y, z, pitch, yaw, roll, scale);
        }
    }

    private void place(
            ItemDisplay display,
            Location bodyLocation,
            CreatorBoneDefinition bone,
            double offsetX,
            double offsetY,
            double offsetZ,
            float pitch,
            float yaw,
            float roll,
            float scale) {
        // Displays that were removed or unloaded are skipped without error.
        if (display == null || !display.isValid()) {
            return;
        }

        final float renderYaw = bodyLocation.getYaw() + MODEL_YAW_OFFSET_DEGREES;
        final double radians = Math.toRadians(renderYaw);
        final double cos = Math.cos(radians);
        final double sin = Math.sin(radians);
        final double pivotX = bone.getPivotX();
        final double pivotY = bone.getPivotY();
        final double pivotZ = bone.getPivotZ();
        // Rotating the pivot and adding (pivot − rotated pivot) to the offset makes the bone turn
        // about its pivot rather than its origin. Example: pivot (0,1,0) with pitch π/2 rotates to
        // (0,0,1), shifting the bone by (0,1,-1). A zero pivot gives no shift.
        final Quaternionf boneRotation = new Quaternionf().rotationXYZ(pitch, yaw, roll);
        final Vector3f pivot = new Vector3f((float) pivotX, (float) pivotY, (float) pivotZ);
        final Vector3f rotatedPivot = new Vector3f(pivot);
        boneRotation.transform(rotatedPivot);
        final double renderedX = offsetX + (pivotX - rotatedPivot.x);
        final double renderedY = offsetY + (pivotY - rotatedPivot.y);
        final double renderedZ = offsetZ + (pivotZ - rotatedPivot.z);

        // Turns the local x/z offset by renderYaw into world space; y is unchanged. Example:
        // renderYaw 90 gives cos 0 and sin 1, so local (1,0,0) lands at world (0,0,1).
        final Location target = bodyLocation.clone().add(
                (renderedX * cos) - (renderedZ * sin),
                renderedY,
                (renderedX * sin) + (renderedZ * cos));
        // The display's yaw carries the body facing, while the bone's own rotation is applied
        // through the transformation below.
        target.setYaw(renderYaw);
        display.teleport(target);
        // Translation is zero because position comes from the teleport. The display holds the bone
        // rotation and a uniform scale, and changes are smoothed over the interpolation duration
        // set at spawn.
        display.setTransformation(new Transformation(
                new Vector3f(0.0F, 0.0F, 0.0F),
                boneRotation,
                new Vector3f(scale, scale, scale),
                new Quaternionf()));
    }

    /**
     * setItemModel is looked up by reflection. Where the running server API lacks it, the
     * ReflectiveOperationException is logged and the method returns false. Any exception thrown
     * inside the invoked method also arrives as that type. NamespacedKey.fromString returns null
     * for a malformed key, which also returns false.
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
            plugin.getLogger().warning("[CreatorRuntime] Server API could not bind item model '"
                    + itemModel + "': " + exception.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Owns the spawned displays. remove despawns the ones still valid and clears the map, so size
     * becomes 0 and a second call does nothing.
     */
    public static final class RenderedModel {
        private final Map<String, RenderedBone> parts = new LinkedHashMap<>();

        public void remove() {
            for (RenderedBone renderedBone : parts.values()) {
                if (renderedBone.display.isValid()) {
                    renderedBone.display.remove();
                }
            }
            parts.clear();
        }

        public int size() {
            return parts.size();
        }
    }

    /**
     * Pairs each display with its bone definition, so pose can read the authored offsets, scale
     * and pivot.
     */
    private static final class RenderedBone {
        private final CreatorBoneDefinition definition;
        private final ItemDisplay display;

        private RenderedBone(CreatorBoneDefinition definition, ItemDisplay display) {
            this.definition = definition;
            this.display = display;
        }
    }
}
