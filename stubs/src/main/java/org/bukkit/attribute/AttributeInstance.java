// Stand-in of the Bukkit API for the stand-in server: an attribute's base value and modifiers, combined as the game does.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttributeInstance {
    private double base;
    private final double max;
    private final List<AttributeModifier> modifiers = new ArrayList<>();
    private final Runnable changed;

    public AttributeInstance(double base, Runnable changed) { this(base, Double.MAX_VALUE, changed); }
    /** A base value above max is refused, as the server refuses one above its attribute cap. */
    public AttributeInstance(double base, double max, Runnable changed) { this.base = base; this.max = max; this.changed = changed; }
    public double getBaseValue() { return base; }
    public void setBaseValue(double value) {
        if (value > max) throw new IllegalArgumentException("Attribute value " + value + " is above the server's cap " + max);
        base = value; changed.run();
    }
    public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers); }
    public void addModifier(AttributeModifier modifier) {
        if (modifiers.stream().anyMatch(m -> m.getKey().equals(modifier.getKey()))) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.add(modifier); changed.run();
    }
    public void removeModifier(AttributeModifier modifier) { modifiers.removeIf(m -> m.getKey().equals(modifier.getKey())); changed.run(); }
    /**
     * The result is not clamped to the attribute's allowed range, as the server's value is.
     */
    public double getValue() {
        double value = base;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) value += m.getAmount();
        double scaled = value;
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scaled += value * m.getAmount();
        for (AttributeModifier m : modifiers) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) scaled *= 1 + m.getAmount();
        return scaled;
    }
}
