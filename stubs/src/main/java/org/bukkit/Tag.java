// Stand-in of the Bukkit API for the stand-in server: material tags, derived from the material names.
package org.bukkit;

import java.util.function.Predicate;

public interface Tag<T> {
    Tag<Material> LOGS = of("logs", m -> m.name().endsWith("_LOG") || m.name().endsWith("_WOOD") || m.name().endsWith("_STEM") || m.name().endsWith("_HYPHAE"));
    Tag<Material> LEAVES = of("leaves", m -> m.name().endsWith("_LEAVES"));

    boolean isTagged(T item);

    private static Tag<Material> of(String key, Predicate<Material> test) {
        return new Tag<>() {
            public boolean isTagged(Material item) { return item != null && test.test(item); }
        };
    }
}
