// Stand-in server: living entities (health, attributes, equipment, effects, damage and death with their events).
package standin;

import java.util.*;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

/**
 * Holds a living entity's health, seven attributes seeded from Entities.stats, its equipment and
 * its potion effects. damage picks the attacking player, either direct or as a projectile's
 * shooter, and passes it to hurt. hurt fires the damage event through the plug-in manager, records
 * that player as killer and lowers health. At zero health, die collects the drops, marks the
 * entity dead, fires the death event and drops whatever the event's list still holds. tick wears
 * effects down every 20 ticks and applies fire damage then while the entity burns. save and
 * restore carry modifiers, health, invisibility and worn items.
 */
public class LivingImpl extends EntityImpl implements LivingEntity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected EntityEquipment equipment;
    private double health;
    private boolean ai = true, removeWhenFarAway = true, invisible;
    private int noDamageTicks;
    private Player killer;
    private long lastPlayerHit = -1000;

    public LivingImpl(EntityType type, Location location) { this(type, location, UUID.randomUUID()); }
    public LivingImpl(EntityType type, Location location, UUID uuid) {
        super(type, location, uuid);
        double[] stats = Entities.stats(type);
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(stats[0], 1024, () -> health = Math.min(health, getMaxHealth())));
        attributes.put(Attribute.MOVEMENT_SPEED, new AttributeInstance(stats[1], () -> {}));
        attributes.put(Attribute.ATTACK_DAMAGE, new AttributeInstance(stats[2], () -> {}));
        attributes.put(Attribute.ARMOR, new AttributeInstance(0, () -> {}));
        attributes.put(Attribute.KNOCKBACK_RESISTANCE, new AttributeInstance(0, () -> {}));
        attributes.put(Attribute.FOLLOW_RANGE, new AttributeInstance(32, () -> {}));
        attributes.put(Attribute.SCALE, new AttributeInstance(1, () -> {}));
        health = stats[0];
        equipment = new EntityEquipment(null);
    }

    public double getHealth() { return health; }
    public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + value + ")");
        health = value;
        if (health <= 0 && !isDead()) die();
    }
    public double getMaxHealth() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public void damage(double amount, Entity source) {
        if (isDead() || !isValid()) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, amount)
                : new EntityDamageByEntityEvent(source, this, amount);
        hurt(event, source instanceof Player p ? p : source instanceof Projectile pr && pr.getShooter() instanceof Player p2 ? p2 : null);
    }
    /** Applies a damage event through the plug-ins, then the health loss and, at zero, death. */
    public void hurt(EntityDamageEvent event, Player attacker) {
        // An armour stand reports hits to plug-ins even when invulnerable, but loses no health then.
        boolean stand = this instanceof ArmorStand;
        if (isInvulnerable() && !(this instanceof Player) && !stand) event.setCancelled(true);
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled() || isDead() || stand && isInvulnerable()) return;
        if (attacker != null) { killer = attacker; lastPlayerHit = ticksLived; }
        health = Math.max(0, health - event.getFinalDamage());
        if (health <= 0) die();
    }
    protected void die() {
        if (ticksLived - lastPlayerHit > 100) killer = null;
        List<ItemStack> drops = new ArrayList<>(Entities.drops(getType()));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack item = equipment.getItem(slot);
            // A worn item drops only when its drop chance is at least 1, unlike Bukkit, where a
            // lower chance can still drop it at random.
            if (item != null && !item.getType().isAir() && equipment.getDropChance(slot) >= 1) drops.add(item.clone());
        }
        EntityDeathEvent event = new EntityDeathEvent(this, drops);
        markDead();
        Bukkit.getServer().getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) if (drop != null && !drop.getType().isAir()) getWorld().dropItemNaturally(getLocation(), drop);
    }
    void revive() { undie(); health = getMaxHealth(); setFireTicks(0); }
    public Player getKiller() { return killer; }
    public EntityEquipment getEquipment() { return equipment; }
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /** True when the box overlaps a solid block of the world. */
    public boolean wouldCollideUsing(BoundingBox box) {
        for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX() - 1e-7); x++)
            for (int y = (int) Math.floor(box.getMinY()); y <= (int) Math.floor(box.getMaxY() - 1e-7); y++)
                for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ() - 1e-7); z++)
                    if (getWorld().getBlockAt(x, y, z).getType().isSolid()) return true;
        return false;
    }

    @Override public Map<String, Object> save() {
        Map<String, Object> map = super.save(), worn = new LinkedHashMap<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) { ItemStack item = equipment.getItem(slot); if (item != null && !item.getType().isAir()) worn.put(slot.name(), item.serialize()); }
        List<Object> modifiers = new ArrayList<>();
        attributes.forEach((attribute, instance) -> instance.getModifiers().forEach(m -> modifiers.add(List.of(attribute.name(), m.getKey().asString(), m.getAmount(), m.getOperation().name()))));
        map.put("modifiers", modifiers);
        map.put("health", health);
        map.put("invisible", invisible);
        map.put("equipment", worn);
        return map;
    }
    @Override void restore(Map<?, ?> map) {
        super.restore(map);
        for (Object saved : (List<?>) map.get("modifiers")) {
            List<?> m = (List<?>) saved;
            attributes.get(Attribute.valueOf((String) m.get(0))).addModifier(new AttributeModifier(NamespacedKey.fromString((String) m.get(1)), (Double) m.get(2), AttributeModifier.Operation.valueOf((String) m.get(3))));
        }
        health = Math.min(getMaxHealth(), (Double) map.get("health"));
        invisible = (Boolean) map.get("invisible");
        ((Map<?, ?>) map.get("equipment")).forEach((slot, item) -> equipment.setItem(EquipmentSlot.valueOf((String) slot), ItemStack.deserialize((Map<?, ?>) item)));
    }

    @Override public void tick() {
        super.tick();
        if (noDamageTicks > 0) noDamageTicks--;
        if (ticksLived % 20 == 0) {
            effects.replaceAll((type, e) -> e.isInfinite() ? e : e.withDuration(e.getDuration() - 20));
            effects.values().removeIf(e -> !e.isInfinite() && e.getDuration() <= 0);
            if (getFireTicks() > 0 && !isDead()) hurt(new EntityDamageEvent(this, 1), null);
            Entities.daylight(this);
        }
    }
}
