// Stand-in for Bukkit's Material: air, the blocks that the shipped config and the tests use, and one item.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true),
    STONE(true),
    GOLD_BLOCK(true),
    STONE_BRICKS(true),
    CHISELED_STONE_BRICKS(true),
    DIAMOND(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }
}
