/*
 * Decides whether a player stands on a correctly built taxi platform. The block under their feet
 * must be the configured target block, and each of the eight blocks around it at the same height
 * must be the material configured for that direction. When platform.enabled is false, every player
 * passes. Materials are read from the config on each call.
 */
package com.obrelia.rstaxi.platform;

import com.obrelia.rstaxi.RSTaxi;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class PlatformValidator {

    private final RSTaxi plugin;

    /**
     * Relative offsets from the platform's center block.
     */
    private static final Map<String, int[]> OFFSETS = Map.of(
            "north", new int[]{0, -1},
            "northeast", new int[]{1, -1},
            "east", new int[]{1, 0},
            "southeast", new int[]{1, 1},
            "south", new int[]{0, 1},
            "southwest", new int[]{-1, 1},
            "west", new int[]{-1, 0},
            "northwest", new int[]{-1, -1}
    );

    public PlatformValidator(RSTaxi plugin) {
        this.plugin = plugin;
    }

    public boolean isValid(Player player) {

        if (!plugin.getConfig().getBoolean("platform.enabled", true)) {
            return true;
        }

        // The block one below the player's position; a player at y = 64.0 is checked against the
        // block at y = 63.
        Block center = player.getLocation()
                .subtract(0, 1, 0)
                .getBlock();

        // An invalid material name makes isValid throw IllegalArgumentException instead of
        // returning false.
        Material target = getConfiguredMaterial("platform.target-block");

        if (center.getType() != target) {
            return false;
        }

        // Map.of gives no fixed iteration order, but all eight neighbours must match, so order
        // only affects which mismatch ends the loop.
        for (Map.Entry<String, int[]> entry : OFFSETS.entrySet()) {

            String direction = entry.getKey();
            int[] offset = entry.getValue();

            Material required = getConfiguredMaterial(
                    "platform.layout." + direction
            );

            Block surrounding = center.getRelative(
                    offset[0],
                    0,
                    offset[1]
            );

            if (surrounding.getType() != required) {
                return false;
            }
        }

        return true;
    }

    private Material getConfiguredMaterial(String path) {

        String name = plugin.getConfig().getString(path, "");

        // matchMaterial accepts names such as "stone" or "minecraft:stone" in any case; the empty
        // default for a missing key matches nothing and leads to the exception below.
        Material material = Material.matchMaterial(name);

        if (material == null || !material.isBlock()) {

            throw new IllegalArgumentException(
                    "Invalid platform material at "
                            + path + ": " + name
            );
        }

        return material;
    }
}
