/*
 * Loads visual definitions from YAML files in the visuals folder into an id-keyed map, and applies
 * them to living entities by writing persistent-data entries and a scoreboard tag, then handing
 * the definition to a renderer. A reload runs in two steps: preparedCopy builds an empty registry
 * that shares this one's two renderers, load fills that copy's map (and, during a preparing pass,
 * a prepared model), and applyReload on the live registry copies the result in. Ids are trimmed
 * and lower-cased both when loading and when looking up, so lookups ignore case and surrounding
 * spaces. In apply, the resource-pack renderer is tried first, and the Java renderer is used only
 * when it returns false.
 */
package com.Cydetec.airdrop.event;

import com.Cydetec.airdrop.AirdropPlugin;
import com.Cydetec.airdrop.ContentFiles;
import com.Cydetec.airdrop.ReloadInputs;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.persistence.PersistentDataType;

/**
 * VISUAL SYSTEM
 *
 * This class controls the user-facing presentation of spawned entities.
 *
 * The key idea:
 * - Encounters define gameplay
 * - Visuals define appearance
 *
 * Visual definitions are loaded from the visuals folder. Applying a visual
 * stores its references on the entity as persistent data and hands the
 * definition to the resource-pack renderer, falling back to the Java
 * visual renderer when that one does not take it.
 */
public class VisualRegistry {

    private final AirdropPlugin plugin;

    /**
     * Folder where visual definitions are stored.
     */
    private final File visualsFolder;

    /**
     * Map of all loaded visuals (by id)
     */
    private final Map<String, VisualDefinition> visuals = new LinkedHashMap<>();

    /**
     * Persistent data keys (attached to entities)
     *
     * These allow querying entity visuals later.
     */
    private final NamespacedKey visualIdKey;
    private final NamespacedKey javaModelKey;
    private final NamespacedKey javaItemKey;
    private final NamespacedKey javaCustomModelDataKey;
    private final NamespacedKey bedrockModelKey;
    private final NamespacedKey skinKey;

    /**
     * These renderer instances are shared with any copy made by preparedCopy, so a reload replaces
     * the visuals map but keeps the same renderers.
     */
    private final JavaVisualRenderer javaVisualRenderer;
    private final JavaResourcePackVisualRenderer javaResourcePackVisualRenderer;

    /**
     * Set only by load during a preparing pass and null otherwise, so applyReload changes the
     * renderer's model only when the copy actually prepared one.
     */
    private CreatorModelDefinition preparedModel;

    public VisualRegistry(AirdropPlugin plugin) {
        // A null previous registry makes the private constructor create new renderers.
        this(plugin, null);
    }

    private VisualRegistry(AirdropPlugin plugin, VisualRegistry previous) {
        this.plugin = plugin;
        visualsFolder = ContentFiles.file(plugin, "visuals");

        // The key names are fixed strings in the plugin's namespace; renaming one means values
        // already stored on entities under the old name are no longer found.
        visualIdKey = new NamespacedKey(plugin, "visual_id");
        javaModelKey = new NamespacedKey(plugin, "java_model");
        javaItemKey = new NamespacedKey(plugin, "java_item");
        javaCustomModelDataKey = new NamespacedKey(plugin, "java_custom_model_data");
        bedrockModelKey = new NamespacedKey(plugin, "bedrock_model");
        skinKey = new NamespacedKey(plugin, "visual_skin");

        javaVisualRenderer = previous == null ? new JavaVisualRenderer(plugin) : previous.javaVisualRenderer;
        javaResourcePackVisualRenderer = previous == null
                ? new JavaResourcePackVisualRenderer(plugin)
                : previous.javaResourcePackVisualRenderer;
    }

    /**
     * Call load on the returned copy, then pass it to applyReload on the live registry.
     */
    public VisualRegistry preparedCopy() {
        return new VisualRegistry(plugin, this);
    }

    public void applyReload(VisualRegistry prepared) {
        // The entries are copied into the existing map rather than replacing it, so views returned
        // earlier by getVisuals show the new contents.
        visuals.clear();
        visuals.putAll(prepared.visuals);
        if (prepared.preparedModel != null) {
            javaResourcePackVisualRenderer.applyModel(prepared.preparedModel);
        }
    }

    /**
     * Load all visual definitions from /visuals folder.
     */
    public void load() {
        if (ReloadInputs.preparing()) {
            // The model is prepared before the folder checks, so it is still prepared when the
            // load then throws for a missing folder.
            preparedModel = javaResourcePackVisualRenderer.prepareModel();
        }
        // Cleared before any early return, so a folder that can't be created or listed leaves the
        // registry with no visuals.
        visuals.clear();
        ReloadInputs.directory(visualsFolder);
        // During a preparing pass a missing folder is an error; otherwise the folder is created
        // below.
        if (ReloadInputs.preparing() && !visualsFolder.exists()) {
            throw new IllegalArgumentException("Visuals folder is missing");
        }

        if (!visualsFolder.exists() && !visualsFolder.mkdirs()) {
            plugin.getLogger().warning("Could not create visuals folder.");
            return;
        }

        // Each bundled file is copied only when absent, so edited copies on disk are kept.
        copyBundledVisual("infernal_golem.yml");
        copyBundledVisual("infernal_zombie.yml");
        copyBundledVisual("infernal_skeleton.yml");

        // Comparing absolute paths keeps these named content files out of the scan when they
        // resolve inside the visuals folder.
        Set<File> systemFiles = Stream.of(
                "resource-pack.yml",
                "mob-cosmetics.yml",
                "visual-upgrade.yml"
        ).map(name -> ContentFiles.file(plugin, name).getAbsoluteFile()).collect(Collectors.toSet());
        // Only plain files directly in the folder are read, and the extension check ignores case,
        // so "Golem.YML" is accepted while subfolders are skipped.
        File[] files = visualsFolder.listFiles(file ->
                file.isFile()
                        && !systemFiles.contains(file.getAbsoluteFile())
                        && (file.getName().toLowerCase(Locale.ROOT).endsWith(".yml")
                        || file.getName().toLowerCase(Locale.ROOT).endsWith(".yaml"))
        );
        // listFiles returns null when the folder can't be listed, which leaves the map empty.
        if (files == null) {
            return;
        }

        for (File file : files) {
            YamlConfiguration config = ReloadInputs.read(file);

            /*
             * FILE STRUCTURE
             *
             * id: <visual id>
             * renderer: <renderer name>
             * java:
             *   model: <model key>
             *   item: <item>
             *   custom-model-data: <number>
             * bedrock:
             *   model: <model key>
             * skin: <skin key>
             * fallback-name: <name with & color codes>
             */

            // REQUIRED field
            String id = normalize(config.getString("id"));
            // normalize returns null for a missing or blank id, so such files are skipped with a
            // warning.
            if (id == null) {
                ReloadInputs.warning(plugin, "Visual file '" + file.getName() + "' has no id.");
                continue;
            }

            // getInt returns 0 for a missing key, so contains is checked first to keep "not set"
            // (null) apart from an explicit 0.
            Integer customModelData = config.contains("java.custom-model-data")
                    ? config.getInt("java.custom-model-data")
                    : null;

            // clean turns blank strings into null, so every optional field is either trimmed text
            // or null.
            VisualDefinition def = new VisualDefinition(
                    id,
                    clean(config.getString("renderer")),                 // renderer strategy
                    clean(config.getString("java.model")),               // Java model key
                    clean(config.getString("java.item")),                // base item
                    customModelData,                                      // CMD support
                    clean(config.getString("bedrock.model")),            // Bedrock visual reference
                    clean(config.getString("skin")),                     // optional texture key
                    clean(config.getString("fallback-name"))             // fallback appearance
            );

            // A duplicate still replaces the earlier entry; because listFiles has no guaranteed
            // order, which file wins is not fixed.
            if (visuals.containsKey(id)) {
                ReloadInputs.warning(plugin, "Duplicate visual id: " + id);
            }

            visuals.put(id, def);
        }

        plugin.getLogger().info("Loaded " + visuals.size() + " visual definition(s).");
    }

    private void copyBundledVisual(String fileName) {
        if (new File(visualsFolder, fileName).exists()) {
            return;
        }

        try {
            // Passing false never overwrites an existing file; Bukkit throws
            // IllegalArgumentException when the resource is not in the plugin jar.
            plugin.saveResource("visuals/" + fileName, false);
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("Bundled visual '" + fileName + "' was not found.");
        }
    }

    /**
     * Uses the same trimming and lower-casing as load, so " Infernal_Golem " finds
     * "infernal_golem"; a null or blank id returns null.
     */
    public VisualDefinition get(String id) {
        String normalizedId = normalize(id);
        return normalizedId == null ? null : visuals.get(normalizedId);
    }

    public Map<String, VisualDefinition> getVisuals() {
        return Collections.unmodifiableMap(visuals);
    }

    /**
     * Apply visual data to an already spawned entity.
     *
     * This does NOT replace the mob.
     *
     * Instead:
     * - We keep the real entity for mechanics (combat, logic)
     * - We attach metadata and hand the definition to the renderers
     */
    public void apply(LivingEntity entity, String visualId) {

        if (entity == null || visualId == null || visualId.isBlank()) {
            return;
        }

        // The guard above rules out a blank id, so the normalized id is never null here.
        String normalizedId = normalize(visualId);
        VisualDefinition def = visuals.get(normalizedId);

        // --- Persistent Data ---
        entity.getPersistentDataContainer().set(visualIdKey, PersistentDataType.STRING, normalizedId);

        // --- Scoreboard tag ---
        entity.addScoreboardTag("airdrop_visual_" + safeTag(normalizedId));

        // The id and tag are written before this check, so an entity keeps them even when no
        // definition matches.
        if (def == null) {
            plugin.getLogger().warning(
                    "Encounter requested unknown visual '" + visualId + "'. Using vanilla entity appearance."
            );
            return;
        }

        // --- Java model mapping ---
        setOptional(entity, javaModelKey, def.getJavaModel());
        setOptional(entity, javaItemKey, def.getJavaItem());

        // --- Bedrock ---
        setOptional(entity, bedrockModelKey, def.getBedrockModel());

        // --- Visual variation ---
        setOptional(entity, skinKey, def.getSkin());

        // The integer is stored separately because setOptional only writes string values.
        if (def.getJavaCustomModelData() != null) {
            entity.getPersistentDataContainer().set(
                    javaCustomModelDataKey,
                    PersistentDataType.INTEGER,
                    def.getJavaCustomModelData()
            );
        }

        // --- Default fallback name ---
        if (def.getFallbackName() != null) {
            // Ampersand codes become section-sign color codes, so "&cGolem" shows as a red name.
            entity.setCustomName(ChatColor.translateAlternateColorCodes('&', def.getFallbackName()));
            entity.setCustomNameVisible(true);
        }

        plugin.getLogger().info("Applying visual '" + normalizedId + "' to " + entity.getType().name() + " " + entity.getUniqueId() + ".");

        // A false result means the resource-pack renderer did not take the definition, so a
        // Java-side renderer is tried next.
        if (!javaResourcePackVisualRenderer.render(entity, def)) {
            // Only a definition with renderer RESOURCE_PACK (in any case) and the id
            // infernal_golem gets this path: a copy identical except for its renderer name is
            // passed to the Java renderer.
            if ("RESOURCE_PACK".equalsIgnoreCase(def.getRenderer())
                    && "infernal_golem".equalsIgnoreCase(def.getId())) {
                plugin.getLogger().info("Resource-pack renderer unavailable; activating DISPLAY_INFERNAL_GOLEM fallback.");
                VisualDefinition displayDefinition = new VisualDefinition(
                        def.getId(),
                        "DISPLAY_INFERNAL_GOLEM",
                        def.getJavaModel(),
                        def.getJavaItem(),
                        def.getJavaCustomModelData(),
                        def.getBedrockModel(),
                        def.getSkin(),
                        def.getFallbackName()
                );
                if (javaVisualRenderer.render(entity, displayDefinition)) {
                    plugin.getLogger().info("Infernal Golem fallback renderer attached successfully.");
                } else {
                    plugin.getLogger().warning("Infernal Golem fallback renderer refused the visual definition.");
                }
                // Returning here stops the generic Java render below from running a second time
                // for the same entity.
                return;
            }

            // The result is ignored, so a refusal here leaves only the persistent data and the
            // fallback name.
            javaVisualRenderer.render(entity, def);
        }
    }

    /**
     * Null or blank values write nothing, so any value already stored under that key on the entity
     * is kept.
     */
    private void setOptional(LivingEntity entity, NamespacedKey key, String value) {
        if (value == null || value.isBlank()) {
            return;
        }

        entity.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
    }

    /**
     * For example, "  stone  " becomes "stone", and "   " becomes null.
     */
    private static String clean(String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String normalize(String value) {
        String cleaned = clean(value);
        return cleaned == null ? null : cleaned.toLowerCase(Locale.ROOT);
    }

    /**
     * Each character outside lower-case letters, digits, underscore and hyphen becomes an
     * underscore, so "golem.v2" becomes "golem_v2".
     */
    private static String safeTag(String value) {
        return value.replaceAll("[^a-z0-9_\\-]", "_");
    }
}
