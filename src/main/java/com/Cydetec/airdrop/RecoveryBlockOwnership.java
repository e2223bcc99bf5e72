/*
 * Decides whether a block state string read from the world still counts as the state recorded as
 * owned, allowing a fixed set of changes beyond exact equality. A state is an id, optionally
 * followed by a bracketed, comma-separated key=value list. matches splits each string at its first
 * '[' and tries the tolerated changes in order: grass turning to dirt, then rail, connected-block,
 * note block and leaf property changes, then copper aging with identical properties. Each private
 * helper parses both property lists through properties and answers false on any malformed or
 * unexpected list.
 */
package com.Cydetec.airdrop;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RecoveryBlockOwnership {
    /**
     * Each inner list orders one copper family from unweathered to fully oxidized, and matches
     * uses a block's index in its list as an aging rank.
     */
    private static final List<List<String>> COPPER = List.of(
        List.of("copper_block","exposed_copper","weathered_copper","oxidized_copper"),
        List.of("cut_copper","exposed_cut_copper","weathered_cut_copper","oxidized_cut_copper"),
        List.of("cut_copper_stairs","exposed_cut_copper_stairs","weathered_cut_copper_stairs","oxidized_cut_copper_stairs"),
        List.of("cut_copper_slab","exposed_cut_copper_slab","weathered_cut_copper_slab","oxidized_cut_copper_slab"),
        List.of("chiseled_copper","exposed_chiseled_copper","weathered_chiseled_copper","oxidized_chiseled_copper"),
        List.of("copper_grate","exposed_copper_grate","weathered_copper_grate","oxidized_copper_grate"),
        List.of("copper_bulb","exposed_copper_bulb","weathered_copper_bulb","oxidized_copper_bulb"),
        List.of("copper_door","exposed_copper_door","weathered_copper_door","oxidized_copper_door"),
        List.of("copper_trapdoor","exposed_copper_trapdoor","weathered_copper_trapdoor","oxidized_copper_trapdoor"));

    /**
     * Returns true when current equals owned or is a tolerated change of it. Ids without the
     * "minecraft:" prefix match only when the whole strings are equal, and a null argument gives
     * false.
     */
    static boolean matches(String current, String owned) {
        if (owned == null || current == null) {
            return false;
        }
        if (current.equals(owned)) {
            return true;
        }
        // Splitting at the first '[' keeps the bracket on the property part, which is the form
        // properties expects. A string without '[' gets an empty property part, which every helper
        // rejects.
        int ownedSeparator = owned.indexOf('[');
        int currentSeparator = current.indexOf('[');
        String ownedId = ownedSeparator < 0 ? owned : owned.substring(0, ownedSeparator);
        String currentId = currentSeparator < 0 ? current : current.substring(0, currentSeparator);
        String ownedProperties = ownedSeparator < 0 ? "" : owned.substring(ownedSeparator);
        String currentProperties = currentSeparator < 0 ? "" : current.substring(currentSeparator);
        if (!ownedId.startsWith("minecraft:") || !currentId.startsWith("minecraft:")) {
            return false;
        }
        // An owned grass block that now reads as plain dirt still counts as owned.
        if (currentId.equals("minecraft:dirt") && currentProperties.isEmpty()
                && ownedId.equals("minecraft:grass_block")
                && (ownedProperties.equals("[snowy=false]")
                || ownedProperties.equals("[snowy=true]"))) {
            return true;
        }
        // The rail, connected, note and leaf checks apply only when both ids are equal. They test
        // the id with its "minecraft:" prefix removed.
        if (ownedId.equals(currentId) && railPropertiesMatch(
                ownedId.substring("minecraft:".length()), ownedProperties,
                currentProperties)) {
            return true;
        }
        if (ownedId.equals(currentId) && connectedPropertiesMatch(
                ownedId.substring("minecraft:".length()), ownedProperties,
                currentProperties)) {
            return true;
        }
        if (ownedId.equals("minecraft:note_block")
                && ownedId.equals(currentId)
                && notePropertiesMatch(ownedProperties, currentProperties)) {
            return true;
        }
        // For example, owned "minecraft:oak_leaves[distance=1,persistent=false,waterlogged=false]"
        // and the same state with distance=4 match, because only distance may differ.
        if (ownedId.equals(currentId) && ownedId.endsWith("_leaves")
                && leafPropertiesMatch(ownedProperties, currentProperties)) {
            return true;
        }
        // From here on the property lists must be identical, so the only tolerance left is a
        // change of id within one copper list.
        if (!ownedProperties.equals(currentProperties)) {
            return false;
        }
        // A later rank in the same list counts as owned. Owned exposed_copper (rank 1) against
        // current weathered_copper (rank 2) returns true, and the reverse returns false. Equal ids
        // never get here with equal properties, because the exact comparison already returned
        // true.
        for (List<String> chain : COPPER) {
            int ownedRank = chain.indexOf(ownedId.substring(
                    "minecraft:".length()));
            int currentRank = chain.indexOf(currentId.substring(
                    "minecraft:".length()));
            if (ownedRank >= 0 && currentRank > ownedRank) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain rail may take curved shapes, while the three other rail types take only straight and
     * ascending shapes. Both lists must carry exactly the expected keys.
     */
    private static boolean railPropertiesMatch(String ownedId,
            String ownedProperties, String currentProperties) {
        boolean plain = ownedId.equals("rail");
        boolean powered = Set.of("powered_rail", "detector_rail",
                "activator_rail").contains(ownedId);
        if (!plain && !powered) {
            return false;
        }
        Map<String, String> owned = properties(ownedProperties);
        Map<String, String> current = properties(currentProperties);
        Set<String> keys = plain ? Set.of("shape", "waterlogged")
                : Set.of("shape", "waterlogged", "powered");
        if (owned == null || current == null || !owned.keySet().equals(keys)
                || !current.keySet().equals(keys)) {
            return false;
        }
        Set<String> shapes = plain ? Set.of("north_south", "east_west",
                "ascending_east", "ascending_west", "ascending_north",
                "ascending_south", "south_east", "south_west", "north_west",
                "north_east")
                : Set.of("north_south", "east_west", "ascending_east",
                "ascending_west", "ascending_north", "ascending_south");
        if (!shapes.contains(owned.get("shape"))
                || !shapes.contains(current.get("shape"))) {
            return false;
        }
        // Every key except shape must hold true or false and equal the owned value. Shape only has
        // to be valid on both sides, so north_south changing to east_west passes.
        for (String key : keys) {
            if (!key.equals("shape")
                    && (!Set.of("true", "false").contains(owned.get(key))
                    || !owned.get(key).equals(current.get(key)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Leaves match when persistent and waterlogged hold the same true/false values and both
     * distances are valid, however much the distances differ.
     */
    private static boolean leafPropertiesMatch(String ownedProperties,
            String currentProperties) {
        Map<String, String> owned = properties(ownedProperties);
        Map<String, String> current = properties(currentProperties);
        Set<String> keys = Set.of("distance", "persistent", "waterlogged");
        if (owned == null || current == null || !owned.keySet().equals(keys)
                || !current.keySet().equals(keys)) {
            return false;
        }
        for (String key : List.of("persistent", "waterlogged")) {
            if (!Set.of("true", "false").contains(owned.get(key))
                    || !owned.get(key).equals(current.get(key))) {
                return false;
            }
        }
        return validLeafDistance(owned.get("distance"))
                && validLeafDistance(current.get("distance"));
    }

    /**
     * Only the single characters 1 to 7 pass, so "0", "8" and "07" fail.
     */
    private static boolean validLeafDistance(String distance) {
        return distance.length() == 1 && distance.charAt(0) >= '1'
                && distance.charAt(0) <= '7';
    }

    /**
     * A note block matches when its instrument is unchanged, both notes are valid and both powered
     * values are true or false. The note and powered values may differ.
     */
    private static boolean notePropertiesMatch(String ownedProperties,
            String currentProperties) {
        Map<String, String> owned = properties(ownedProperties);
        Map<String, String> current = properties(currentProperties);
        Set<String> keys = Set.of("instrument", "note", "powered");
        if (owned == null || current == null || !owned.keySet().equals(keys)
                || !current.keySet().equals(keys)
                || !owned.get("instrument").equals(current.get("instrument"))) {
            return false;
        }
        return validNote(owned.get("note")) && validNote(current.get("note"))
                && Set.of("true", "false").contains(owned.get("powered"))
                && Set.of("true", "false").contains(current.get("powered"));
    }

    /**
     * Comparing with toString rejects strings that parseInt accepts but that are not in plain
     * form, such as "07" or "+7". Accepted values run from 0 to 24.
     */
    private static boolean validNote(String note) {
        try {
            int value = Integer.parseInt(note);
            return value >= 0 && value <= 24 && Integer.toString(value)
                    .equals(note);
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Walls, fences, glass panes and iron bars match when their key sets are equal and include all
     * four sides, plus up for walls. Other keys must be unchanged, and each connection value must
     * be in its allowed set on both sides. Wall sides take none, low or tall; up, and the sides of
     * the other types, take true or false.
     */
    private static boolean connectedPropertiesMatch(String ownedId,
            String ownedProperties, String currentProperties) {
        boolean wall = ownedId.endsWith("_wall");
        boolean fence = ownedId.endsWith("_fence");
        boolean pane = ownedId.equals("glass_pane")
                || ownedId.endsWith("_glass_pane") || ownedId.equals("iron_bars");
        if (!wall && !fence && !pane) {
            return false;
        }
        Map<String, String> owned = properties(ownedProperties);
        Map<String, String> current = properties(currentProperties);
        if (owned == null || current == null
                || !owned.keySet().equals(current.keySet())) {
            return false;
        }
        Set<String> sides = Set.of("north", "south", "east", "west");
        if (!owned.keySet().containsAll(sides)
                || wall && !owned.containsKey("up")) {
            return false;
        }
        // Connection values may change freely within their allowed set. For example, a fence
        // recorded with north=false that now reads north=true still matches.
        for (String key : owned.keySet()) {
            boolean valueProperty = sides.contains(key) || wall && key.equals("up");
            if (!valueProperty) {
                if (!owned.get(key).equals(current.get(key))) {
                    return false;
                }
                continue;
            }
            Set<String> allowed = wall && sides.contains(key)
                    ? Set.of("none", "low", "tall") : Set.of("true", "false");
            if (!allowed.contains(owned.get(key)) || !allowed.contains(
                    current.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses "[a=b,c=d]" into a map that keeps entry order. It returns null when a bracket is
     * missing, an entry is not exactly one key and one value, a key or value is blank, or a key
     * repeats. An empty string and "[]" both give null.
     */
    private static Map<String, String> properties(String encoded) {
        if (!encoded.startsWith("[") || !encoded.endsWith("]")) {
            return null;
        }
        Map<String, String> result = new LinkedHashMap<>();
        String[] parts = encoded.substring(1, encoded.length() - 1).split(",");
        for (String part : parts) {
            String[] pair = part.split("=", -1);
            if (pair.length != 2 || pair[0].isBlank() || pair[1].isBlank()
                    || result.putIfAbsent(pair[0], pair[1]) != null) {
                return null;
            }
        }
        return result;
    }
}
