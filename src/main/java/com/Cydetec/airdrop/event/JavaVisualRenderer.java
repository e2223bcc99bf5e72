/*
 * Builds a blocky golem out of nine non-persistent BlockDisplay entities and moves them every tick
 * to follow a living host, which is made invisible. render accepts only the renderer key
 * DISPLAY_INFERNAL_GOLEM, trimmed and case-insensitive, and returns false for anything else so the
 * caller can fall back. One repeating task holds all per-model state: the last position and
 * health, flags for the 65% and 30% health phases, and hurt, attack and cooldown counters. Each
 * tick it turns that state into pose offsets that place applies to every part. Once the host is
 * gone, the same task plays a 30-tick collapse at the last seen position, removes every part and
 * cancels itself.
 */
package com.Cydetec.airdrop.event;

import com.Cydetec.airdrop.AirdropPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class JavaVisualRenderer {

    private final AirdropPlugin plugin;

    public JavaVisualRenderer(AirdropPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true only when the golem was built and its task started. A null host, visual or
     * renderer string, or any other renderer name, returns false and spawns nothing.
     */
    public boolean render(LivingEntity host, VisualDefinition visual) {
        if (host == null || visual == null || visual.getRenderer() == null) {
            return false;
        }

        // Locale.ROOT keeps the upper-casing independent of the server locale, so "
        // display_infernal_golem " still matches.
        String renderer = visual.getRenderer().trim().toUpperCase(Locale.ROOT);
        if (!renderer.equals("DISPLAY_INFERNAL_GOLEM")) {
            return false;
        }

        renderInfernalGolem(host);
        return true;
    }

    private void renderInfernalGolem(LivingEntity host) {
        // Kept only so the death animation can remove every display at the end; placement goes
        // through the named locals, not this list.
        List<Part> parts = new ArrayList<>();

        // Every part spawns at the host's feet and is moved into pose by the first tick, which
        // runs at once because the timer delay is 0.
        Part leftLeg = part(host, Material.POLISHED_BASALT);
        Part rightLeg = part(host, Material.POLISHED_BASALT);
        Part body = part(host, Material.BLACKSTONE);
        Part belly = part(host, Material.POLISHED_BLACKSTONE);
        Part head = part(host, Material.MAGMA_BLOCK);
        Part leftArm = part(host, Material.BASALT);
        Part rightArm = part(host, Material.BASALT);
        Part leftFist = part(host, Material.MAGMA_BLOCK);
        Part rightFist = part(host, Material.MAGMA_BLOCK);

        parts.add(leftLeg);
        parts.add(rightLeg);
        parts.add(body);
        parts.add(belly);
        parts.add(head);
        parts.add(leftArm);
        parts.add(rightArm);
        parts.add(leftFist);
        parts.add(rightFist);

        // Hide the host's own model; the BlockDisplay parts follow it every tick.
        host.setInvisible(true);

        // Runs every tick from the first one (delay 0, period 1). The fields of this anonymous
        // runnable are the only per-model state, so each render call gets its own counters.
        new BukkitRunnable() {
            private int ticks = 0;
            // Seeded with the spawn position and health, so the first tick sees no movement and no
            // damage.
            private Location lastLocation = host.getLocation().clone();
            private double lastHealth = host.getHealth();

            // Each phase effect fires at most once per model, even if the host heals back above
            // the threshold.
            private boolean phase65Played = false;
            private boolean phase30Played = false;

            // Countdowns in ticks: hurtTicks drives the shake, attackTicks the 14-tick arm swing,
            // and attackCooldown the gap before another swing may start.
            private int hurtTicks = 0;
            private int attackTicks = 0;
            private int attackCooldown = 0;

            private boolean deathPlayed = false;
            private int deathTicks = 0;

            @Override
            public void run() {
                ticks++;

                // Once the collapse has begun the host is no longer read; each tick only advances
                // the collapse until it cleans up.
                if (deathPlayed) {
                    animateDeath();
                    return;
                }

                // Covers both death and removal. The collapse is placed at lastLocation, the
                // position from the last live tick.
                if (!host.isValid() || host.isDead()) {
                    deathPlayed = true;
                    deathTicks = 0;
                    playDeathStart();
                    animateDeath();
                    return;
                }

                Location currentLocation = host.getLocation();
                double currentHealth = host.getHealth();

                // The 0.001 margin ignores floating-point noise, so only a real drop in health
                // restarts the 8-tick shake.
                if (currentHealth + 0.001 < lastHealth) {
                    hurtTicks = 8;
                    playHurtEffect(currentLocation);
                }

                double maxHealth = host.getMaxHealth();
                // A non-positive max health counts as full health, which avoids dividing by zero.
                // Example: 130 of 200 gives 65.0, which starts the first phase on that tick.
                double percent = maxHealth <= 0.0 ? 100.0 : currentHealth / maxHealth * 100.0;

                // Crossing a phase clears the hurt and attack countdowns, so the phase pose is not
                // mixed with a half-finished swing. A single hit from above 65% to below 30% fires
                // both effects on the same tick, the calm one first.
                if (!phase65Played && percent <= 65.0) {
                    phase65Played = true;
                    hurtTicks = 0;
                    attackTicks = 0;
                    playPhaseEffect(currentLocation, false);
                }

                if (!phase30Played && percent <= 30.0) {
                    phase30Played = true;
                    hurtTicks = 0;
                    attackTicks = 0;
                    playPhaseEffect(currentLocation, true);
                }

                // Set to 24 when a swing starts and counted down here, so the next swing can start
                // 24 ticks later at the earliest.
                if (attackCooldown > 0) {
                    attackCooldown--;
                }

                // Only a Mob has a target. 12.25 is 3.5 squared, so a swing starts when the target
                // is within 3.5 blocks; the swing is only visual and deals no damage.
                if (attackCooldown == 0 && host instanceof Mob mob) {
                    if (mob.getTarget() != null
                            && mob.getTarget().isValid()
                            && mob.getLocation().distanceSquared(mob.getTarget().getLocation()) <= 12.25) {
                        attackTicks = 14;
                        attackCooldown = 24;
                    }
                }

                // Movement since the previous tick. Only X and Z count toward speed, so jumping or
                // falling does not start the walk cycle.
                Vector delta = currentLocation.toVector().subtract(lastLocation.toVector());
                double horizontalSpeed = Math.sqrt(delta.getX() * delta.getX() + delta.getZ() * delta.getZ());

                // Idle bob of 0.035 blocks with a period of about 63 ticks (2π / 0.1).
                double yOffset = Math.sin(ticks * 0.1) * 0.035;

                double legSwing = 0.0;
                double armSwing = 0.0;
                double armRaise = 0.0;
                double armSpread = 0.0;
                double lean = 0.0;

                // While enraged, the upper body sits 0.035 higher for 4 ticks out of every 8, a
                // tremble on top of the bob.
                if (phase30Played && percent <= 30.0 && ticks % 8 < 4) {
                    yOffset += 0.035;
                }

                // Only one pose source applies per tick, in the order hurt, attack, walk. A hurt
                // during a swing pauses attackTicks until the shake ends.
                if (hurtTicks > 0) {
                    lean = Math.sin(hurtTicks * 1.7) * 0.14;
                    armSpread = 0.15;
                    hurtTicks--;
                } else if (attackTicks > 0) {
                    // p runs from 0 at attackTicks 14 to 13/14 at attackTicks 1, and sin(p·π)
                    // rises and then falls. At attackTicks 7, p is 0.5, so the arms reach the full
                    // 1.05 raise.
                    double p = 1.0 - attackTicks / 14.0;
                    p = Math.max(0.0, Math.min(1.0, p));
                    double curve = Math.sin(p * Math.PI);
                    armRaise = curve * 1.05;
                    lean = curve * 0.22;
                    attackTicks--;
                } else if (horizontalSpeed > 0.015) {
                    double walk = Math.sin(ticks * 0.42);
                    legSwing = walk * 0.34;
                    armSwing = -walk * 0.38;
                }

                // Between 30% and 65% health, a 16-tick flourish repeats every 120 ticks; below
                // 30%, a 20-tick one repeats every 100. A tick value of -1 disables each, and
                // Math.max keeps any larger pose from an attack.
                boolean rollAlive = phase65Played && percent <= 65.0 && percent > 30.0;
                int rollTick = rollAlive ? ticks % 120 : -1;

                boolean rageAlive = phase30Played && percent <= 30.0;
                int rageTick = rageAlive ? ticks % 100 : -1;

                if (rollTick >= 0 && rollTick < 16) {
                    armRaise = Math.max(armRaise, 0.55);
                    armSpread = Math.max(armSpread, 0.18);
                    yOffset += 0.08;
                }

                if (rageTick >= 0 && rageTick < 20) {
                    armRaise = Math.max(armRaise, 0.85);
                    armSpread = Math.max(armSpread, 0.28);
                    yOffset += 0.12;
                }

                // Offsets are local to the host and are turned by its yaw in place. The legs take
                // opposite legSwing, so one steps forward while the other steps back.
                place(leftLeg, currentLocation, -0.48, 0.10, -0.48 + legSwing);
                place(rightLeg, currentLocation, 0.48, 0.10, -0.48 - legSwing);

                // The torso blocks stack one block apart from 1.10 and share the bob and the lean;
                // the legs do not, so the body rises over fixed feet.
                place(body, currentLocation, -0.48, 1.10 + yOffset, -0.48 + lean);
                place(belly, currentLocation, -0.48, 2.10 + yOffset, -0.48 + lean);
                place(head, currentLocation, -0.48, 3.10 + yOffset, -0.48 + lean);

                // Arms sit 1.95 up with the fists one block below them. armSpread pushes both
                // sides outward, and armSwing moves the two sides opposite to each other.
                place(leftArm, currentLocation, -1.45 - armSpread, 1.95 + yOffset + armRaise, -0.48 + armSwing + lean);
                place(rightArm, currentLocation, 0.49 + armSpread, 1.95 + yOffset + armRaise, -0.48 - armSwing + lean);
                place(leftFist, currentLocation, -1.45 - armSpread, 0.95 + yOffset + armRaise, -0.48 + armSwing + lean);
                place(rightFist, currentLocation, 0.49 + armSpread, 0.95 + yOffset + armRaise, -0.48 - armSwing + lean);

                // Stored for the next tick's movement delta and health comparison, and used as the
                // collapse point if the host is gone next tick.
                lastLocation = currentLocation.clone();
                lastHealth = currentHealth;
            }

            private void playHurtEffect(Location location) {
                if (location.getWorld() == null) {
                    return;
                }

                location.getWorld().spawnParticle(
                        Particle.LARGE_SMOKE,
                        location.clone().add(0, 1.5, 0),
                        10,
                        0.55,
                        0.70,
                        0.55,
                        0.02
                );
            }

            private void playPhaseEffect(Location location, boolean rage) {
                if (location.getWorld() == null) {
                    return;
                }

                // Both phase bursts are centered 1.4 blocks up, around the middle of the model.
                Location center = location.clone().add(0, 1.4, 0);

                if (rage) {
                    location.getWorld().spawnParticle(
                            Particle.FLAME,
                            center,
                            70,
                            1.30,
                            1.40,
                            1.30,
                            0.06
                    );

                    location.getWorld().spawnParticle(
                            Particle.LAVA,
                            center,
                            28,
                            1.00,
                            1.20,
                            1.00,
                            0.02
                    );

                    location.getWorld().playSound(location, Sound.ENTITY_RAVAGER_ROAR, 1.30f, 0.72f);
                } else {
                    location.getWorld().spawnParticle(
                            Particle.FLAME,
                            center,
                            45,
                            1.00,
                            1.20,
                            1.00,
                            0.04
                    );

                    location.getWorld().playSound(location, Sound.ENTITY_IRON_GOLEM_REPAIR, 1.20f, 0.65f);
                }
            }

            // Uses lastLocation because it is called right after the host is found dead or
            // invalid.
            private void playDeathStart() {
                Location location = lastLocation.clone();

                if (location.getWorld() == null) {
                    return;
                }

                location.getWorld().playSound(location, Sound.ENTITY_IRON_GOLEM_DEATH, 1.30f, 0.65f);
            }

            // progress reaches 1 at tick 30: the parts sink 1.7 blocks and the side parts spread
            // 0.6 outward, with the lean and swing dropped. At tick 15, progress is 0.5, so the
            // head sits at 3.10 - 0.85 = 2.25.
            private void animateDeath() {
                deathTicks++;

                Location location = lastLocation.clone();
                double progress = Math.min(1.0, deathTicks / 30.0);

                double collapse = progress * 1.7;
                double spread = progress * 0.6;

                place(leftLeg, location, -0.48 - spread, 0.10 - collapse, -0.48);
                place(rightLeg, location, 0.48 + spread, 0.10 - collapse, -0.48);
                place(body, location, -0.48, 1.10 - collapse, -0.48);
                place(belly, location, -0.48, 2.10 - collapse, -0.48);
                place(head, location, -0.48, 3.10 - collapse, -0.48);
                place(leftArm, location, -1.45 - spread, 1.95 - collapse, -0.48);
                place(rightArm, location, 0.49 + spread, 1.95 - collapse, -0.48);
                place(leftFist, location, -1.45 - spread, 0.95 - collapse, -0.48);
                place(rightFist, location, 0.49 + spread, 0.95 - collapse, -0.48);

                // Lava drips every fourth tick of the collapse.
                if (deathTicks % 4 == 0 && location.getWorld() != null) {
                    location.getWorld().spawnParticle(
                            Particle.LAVA,
                            location.clone().add(0, 0.8, 0),
                            7,
                            0.8,
                            0.7,
                            0.8,
                            0.02
                    );
                }

                // At tick 30 a final burst plays, every display is removed and the task is
                // cancelled, so nothing keeps running once the model is gone.
                if (deathTicks >= 30) {
                    if (location.getWorld() != null) {
                        location.getWorld().spawnParticle(
                                Particle.FLAME,
                                location.clone().add(0, 0.7, 0),
                                70,
                                1.10,
                                0.80,
                                1.10,
                                0.07
                        );

                        location.getWorld().spawnParticle(
                                Particle.LARGE_SMOKE,
                                location.clone().add(0, 0.7, 0),
                                40,
                                1.00,
                                0.70,
                                1.00,
                                0.04
                        );
                    }

                    cleanup(parts);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * The display is configured in the spawn callback, before it appears. It is not persistent, so
     * it is not saved with the chunk, and the interpolation and teleport durations smooth the
     * moves made every tick.
     */
    private Part part(LivingEntity host, Material material) {
        BlockDisplay display = host.getWorld().spawn(host.getLocation().clone(), BlockDisplay.class, raw -> {
            raw.setBlock(material.createBlockData());
            raw.setPersistent(false);
            raw.setInvulnerable(true);
            raw.setGravity(false);
            raw.setInterpolationDuration(2);
            raw.setTeleportDuration(1);
        });

        return new Part(display);
    }

    /**
     * Turns the local (x, z) by the yaw so the model faces the host's way; height is added
     * unturned. At yaw 90, local (1, 0) becomes (0, 1). Displays that are no longer valid are
     * skipped.
     */
    private void place(Part part, Location base, double localX, double y, double localZ) {
        if (!part.display.isValid()) {
            return;
        }

        float yaw = base.getYaw();
        double yawRadians = Math.toRadians(yaw);

        double rotatedX = localX * Math.cos(yawRadians) - localZ * Math.sin(yawRadians);
        double rotatedZ = localX * Math.sin(yawRadians) + localZ * Math.cos(yawRadians);

        Location to = base.clone().add(rotatedX, y, rotatedZ);
        to.setYaw(yaw);

        part.display.teleport(to);
    }

    private void cleanup(List<Part> parts) {
        for (Part part : parts) {
            if (part.display.isValid()) {
                part.display.remove();
            }
        }
    }

    /**
     * Wraps one display; its validity is checked before each move and before removal.
     */
    private static class Part {
        private final BlockDisplay display;

        private Part(BlockDisplay display) {
            this.display = display;
        }
    }
}
