/*
 * Carries the settings of one entity visual as immutable strings, plus a custom model data number
 * that may be null. Nothing is checked or normalized on construction. JavaVisualRenderer reads
 * only the renderer name, which it trims and matches without regard to case.
 */
package com.Cydetec.airdrop.event;

public class VisualDefinition {

    private final String id;
    private final String renderer;
    private final String javaModel;
    private final String javaItem;
    /**
     * Boxed, so a missing value can be null.
     */
    private final Integer javaCustomModelData;
    private final String bedrockModel;
    private final String skin;
    private final String fallbackName;

    public VisualDefinition(
            String id,
            String renderer,
            String javaModel,
            String javaItem,
            Integer javaCustomModelData,
            String bedrockModel,
            String skin,
            String fallbackName
    ) {
        this.id = id;
        this.renderer = renderer;
        this.javaModel = javaModel;
        this.javaItem = javaItem;
        this.javaCustomModelData = javaCustomModelData;
        this.bedrockModel = bedrockModel;
        this.skin = skin;
        this.fallbackName = fallbackName;
    }

    public String getId() {
        return id;
    }

    public String getRenderer() {
        return renderer;
    }

    public String getJavaModel() {
        return javaModel;
    }

    public String getJavaItem() {
        return javaItem;
    }

    public Integer getJavaCustomModelData() {
        return javaCustomModelData;
    }

    public String getBedrockModel() {
        return bedrockModel;
    }

    public String getSkin() {
        return skin;
    }

    public String getFallbackName() {
        return fallbackName;
    }

    /**
     * True only when both the Java model and the item are non-null and hold something other than
     * whitespace. Custom model data is not needed for this to be true.
     */
    public boolean hasJavaResourcePackBinding() {
        return javaModel != null
                && !javaModel.isBlank()
                && javaItem != null
                && !javaItem.isBlank();
    }
}
