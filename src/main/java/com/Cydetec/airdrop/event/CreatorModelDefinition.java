/*
 * Describes a model: a normalized id, bone names, animations, source and texture strings, a scale,
 * and the bones that actually render. Every list is copied on construction and handed out
 * read-only. The set of animation ids is built once in the constructor and answers hasAnimation
 * with the same normalization.
 */
package com.Cydetec.airdrop.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class CreatorModelDefinition {
    private final String id;
    private final List<String> bones;
    private final List<CreatorAnimationDefinition> animations;
    private final Set<String> animationIds;
    private final String authoredSource;
    private final String texture;
    private final double scale;
    private final List<CreatorBoneDefinition> renderBones;

    public CreatorModelDefinition(String id, List<String> bones, List<CreatorAnimationDefinition> animations) {
        // The defaults here are no source, no texture, scale 1 and no render bones.
        this(id, bones, animations, null, null, 1.0D, Collections.emptyList());
    }

    public CreatorModelDefinition(
            String id,
            List<String> bones,
            List<CreatorAnimationDefinition> animations,
            String authoredSource,
            String texture,
            double scale) {
        this(id, bones, animations, authoredSource, texture, scale, Collections.emptyList());
    }

    public CreatorModelDefinition(
            String id,
            List<String> bones,
            List<CreatorAnimationDefinition> animations,
            String authoredSource,
            String texture,
            double scale,
            List<CreatorBoneDefinition> renderBones) {
        this.id = normalize(id);
        this.bones = bones == null ? new ArrayList<>() : new ArrayList<>(bones);
        this.animations = animations == null ? new ArrayList<>() : new ArrayList<>(animations);
        this.authoredSource = authoredSource;
        this.texture = texture;
        // Zero or negative scale becomes 1.
        this.scale = scale <= 0.0D ? 1.0D : scale;
        // The spawners read renderBones, not bones, so a model with an empty renderBones list
        // spawns nothing.
        this.renderBones = renderBones == null ? new ArrayList<>() : new ArrayList<>(renderBones);
        // Built from the copied list, skipping null entries and blank ids. The set drops duplicate
        // ids and keeps first-seen order.
        this.animationIds = new LinkedHashSet<>();
        for (CreatorAnimationDefinition animation : this.animations) {
            if (animation != null && !animation.getId().isBlank()) {
                this.animationIds.add(animation.getId());
            }
        }
    }

    public String getId() {
        return id;
    }

    public List<String> getBones() {
        return Collections.unmodifiableList(bones);
    }

    public List<CreatorAnimationDefinition> getAnimations() {
        return Collections.unmodifiableList(animations);
    }

    public String getAuthoredSource() {
        return authoredSource;
    }

    public String getTexture() {
        return texture;
    }

    public double getScale() {
        return scale;
    }

    public List<CreatorBoneDefinition> getRenderBones() {
        return Collections.unmodifiableList(renderBones);
    }

    /**
     * The argument is normalized first, so " Attack " matches an animation with id "attack".
     */
    public boolean hasAnimation(String animationId) {
        return animationIds.contains(normalize(animationId));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
