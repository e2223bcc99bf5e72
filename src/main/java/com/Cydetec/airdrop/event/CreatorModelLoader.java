/*
 * Reads a creator model manifest (YAML) from the creator-models content folder, copying a bundled
 * copy into place when the file is absent, and turns it into a CreatorModelDefinition. load is the
 * only entry point: it normalizes the id, consults the content install and reload state, then
 * reads bones, animations, render bones and authored settings in that order. Ids, bone names and
 * animation keys pass through normalize, so they are matched as trimmed lowercase text, and blank
 * values become null and are skipped. Most failure paths return null, some after a warning; the
 * one that throws is the missing-folder check while ReloadInputs.preparing() is true.
 */
package com.Cydetec.airdrop.event;

import com.Cydetec.airdrop.AirdropPlugin;
import com.Cydetec.airdrop.ContentFiles;
import com.Cydetec.airdrop.ContentInstall;
import com.Cydetec.airdrop.ReloadInputs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class CreatorModelLoader {
    private final AirdropPlugin plugin;
    /**
     * Resolved once at construction through ContentFiles; every load reads and writes manifests
     * beneath this folder.
     */
    private final File modelsFolder;

    public CreatorModelLoader(AirdropPlugin plugin) {
        this.plugin = plugin;
        this.modelsFolder = ContentFiles.file(plugin, "creator-models");
    }

    /**
     * Returns null for a null or blank id, an omitted manifest, a folder that can't be created, a
     * manifest with no bundled copy, or a manifest whose id key is blank. The definition takes the
     * id written inside the file, not the requested one.
     */
    public CreatorModelDefinition load(String rawId) {
        String id = normalize(rawId);
        if (id == null) {
            return null;
        }
        File optionalManifest = new File(modelsFolder, id + ".yml");
        // A manifest missing on disk that ContentInstall.omit reports for this path is passed to
        // ReloadInputs.absent and skipped before any folder is registered or created.
        if (!optionalManifest.exists() && ContentInstall.omit(plugin, "creator-models/" + id + ".yml")) {
            ReloadInputs.absent(optionalManifest);
            return null;
        }
        ReloadInputs.directory(modelsFolder);
        // While ReloadInputs.preparing() is true, a missing folder is an error rather than
        // something to create, so this throws instead of reaching mkdirs below.
        if (ReloadInputs.preparing() && !modelsFolder.exists()) throw new IllegalArgumentException("Creator model folder is missing");
        if (!modelsFolder.exists() && !modelsFolder.mkdirs()) {
            ReloadInputs.warning(plugin, "[CreatorRuntime] Could not create creator-models folder.");
            return null;
        }
        File file = new File(modelsFolder, id + ".yml");
        // Copies the bundled creator-models/<id>.yml without overwriting; the catch covers an id
        // with no bundled resource, which is logged and gives null.
        if (!file.exists()) {
            try {
                plugin.saveResource("creator-models/" + id + ".yml", false);
            } catch (IllegalArgumentException missingBundled) {
                ReloadInputs.warning(plugin, "[CreatorRuntime] No bundled model manifest for '" + id + "'.");
                return null;
            }
        }
        YamlConfiguration config = ReloadInputs.read(file);
        // The id key inside the file is normalized the same way, so a file boss.yml declaring id '
        // Golem ' gives a definition with id golem.
        String manifestId = normalize(config.getString("id"));
        if (manifestId == null) {
            ReloadInputs.warning(plugin, "[CreatorRuntime] Model manifest '" + file.getName() + "' has no id.");
            return null;
        }

        // Bones are normalized and deduplicated in first-seen order: the entries Head, 'head ' and
        // a blank entry give just head.
        List<String> bones = new ArrayList<>();
        for (String rawBone : config.getStringList("bones")) {
            String bone = normalize(rawBone);
            if (bone != null && !bones.contains(bone)) {
                bones.add(bone);
            }
        }

        List<CreatorAnimationDefinition> animations = new ArrayList<>();
        ConfigurationSection animationSection = config.getConfigurationSection("animations");
        if (animationSection != null) {
            for (String raw : animationSection.getKeys(false)) {
                String animation = normalize(raw);
                if (animation == null) {
                    continue;
                }
                // Each animation key becomes one definition; loop defaults to false, and a missing
                // or negative duration-ticks becomes 0, so -5 gives 0.
                animations.add(new CreatorAnimationDefinition(animation,
                        animationSection.getBoolean(raw + ".loop", false),
                        Math.max(0, animationSection.getInt(raw + ".duration-ticks", 0))));
            }
        }

        List<CreatorBoneDefinition> renderBones = new ArrayList<>();
        ConfigurationSection renderSection = config.getConfigurationSection("render-bones");
        if (renderSection != null) {
            for (String raw : renderSection.getKeys(false)) {
                String bone = normalize(raw);
                if (bone == null) {
                    continue;
                }
                // Parent ids are normalized like bone ids so the two can match, while the item
                // model is only trimmed and keeps its case; a missing position or pivot axis is
                // 0.0 and a missing scale is 1.0.
                String parent = normalize(renderSection.getString(raw + ".parent"));
                String itemModel = clean(renderSection.getString(raw + ".item-model"));
                double x = renderSection.getDouble(raw + ".position.x", 0.0);
                double y = renderSection.getDouble(raw + ".position.y", 0.0);
                double z = renderSection.getDouble(raw + ".position.z", 0.0);
                double scale = renderSection.getDouble(raw + ".scale", 1.0);
                double pivotX = renderSection.getDouble(raw + ".pivot.x", 0.0);
                double pivotY = renderSection.getDouble(raw + ".pivot.y", 0.0);
                double pivotZ = renderSection.getDouble(raw + ".pivot.z", 0.0);
                renderBones.add(new CreatorBoneDefinition(bone, parent, itemModel, x, y, z, scale, pivotX, pivotY, pivotZ));
            }
        }
        // Authored settings are optional: a blank source or texture becomes null, and scale
        // defaults to 1.0.
        String authoredSource = clean(config.getString("authored.source"));
        String authoredTexture = clean(config.getString("authored.texture"));
        double authoredScale = config.getDouble("authored.scale", 1.0);

        CreatorModelDefinition definition = new CreatorModelDefinition(manifestId, bones, animations,
                authoredSource, authoredTexture, authoredScale, renderBones);
        // The log line prints none when no authored source was given.
        plugin.getLogger().info("[CreatorRuntime] Loaded authored model manifest '" + manifestId + "' from "
                + file.getName() + " (" + bones.size() + " bones, " + animations.size()
                + " animations, " + renderBones.size() + " render bones, source="
                + (authoredSource == null ? "none" : authoredSource) + ").");
        return definition;
    }

    /**
     * Trims, maps blank to null, then lowercases with Locale.ROOT so the result does not depend on
     * the server locale: '  Idle ' gives idle and '   ' gives null.
     */
    private static String normalize(String value) {
        String cleaned = clean(value);
        return cleaned == null ? null : cleaned.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the trimmed text, or null for null or whitespace-only input.
     */
    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
