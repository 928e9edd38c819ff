/*
 * Cancels block breaks that would damage a taxi platform, the same 3×3 layout PlatformValidator
 * checks. A platform is a configured target block whose eight horizontal neighbours match the
 * materials under platform.layout. A broken block counts if it is such a center itself or if one
 * of its eight neighbours is. Materials are read from the config on every check.
 */
package com.obrelia.rstaxi.platform;

import com.obrelia.rstaxi.RSTaxi;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public final class PlatformProtectionListener implements Listener {

    /**
     * x and z offsets in Bukkit's axes, where north is -z and east is +x; each key is also the
     * config key suffix under platform.layout.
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

    private final RSTaxi plugin;

    public PlatformProtectionListener(RSTaxi plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // Protection is on unless the config turns it off.
        if (!plugin.getConfig().getBoolean("platform.protect-platforms", true)) {
            return;
        }

        Block block = event.getBlock();

        if (isPlatformBlock(block)) {
            event.setCancelled(true);
        }
    }

    private boolean isPlatformBlock(Block block) {

        // getMaterial throws IllegalArgumentException for an unknown or non-block name, and the
        // exception leaves the handler before the event can be cancelled.
        Material target = getMaterial("platform.target-block");

        // Player broke the center block
        if (block.getType() == target && hasRequiredSurroundings(block)) {
            return true;
        }

        // Player broke a surrounding block
        for (int[] offset : OFFSETS.values()) {

            // Offsets are negated to step back to the center: if the broken block is the north
            // neighbour at center + (0, -1), the center is at block + (0, +1).
            Block possibleCenter =
                    block.getRelative(-offset[0], 0, -offset[1]);

            if (possibleCenter.getType() == target &&
                    hasRequiredSurroundings(possibleCenter)) {

                return true;
            }
        }

        return false;
    }

    private boolean hasRequiredSurroundings(Block center) {

        for (Map.Entry<String, int[]> entry : OFFSETS.entrySet()) {

            // Each direction's required material is read from the config on every check.
            Material required = getMaterial("platform.layout." + entry.getKey());

            int[] offset = entry.getValue();

            Block surrounding =
                    center.getRelative(offset[0], 0, offset[1]);

            if (surrounding.getType() != required) {
                return false;
            }
        }

        return true;
    }

    private Material getMaterial(String path) {

        String name = plugin.getConfig().getString(path, "");

        Material material = Material.matchMaterial(name);

        if (material == null || !material.isBlock()) {

            throw new IllegalArgumentException(
                    "Invalid platform material at " + path + ": " + name
            );
        }

        return material;
    }
}
