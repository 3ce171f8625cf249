/*
 * Lets the plugin touch newer block types without linking classes or enum constants that older
 * servers lack. Materials and tree types are looked up by name, and an absent one becomes null or
 * a fallback. Two holder classes pick a block-data adapter the first time hearts() or blocks() is
 * called. Each holder checks ServerCompat.hasClass and then loads the Modern implementation
 * reflectively, or else uses a lambda that only sets defaults.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core.compat.ServerCompat;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Axis;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;

/**
 * Capability access that avoids enum constants and classes absent from older
 * servers. Newer behavior loads behind this boundary only after a class check
 * shows it is present.
 */
final class PaperCompat {

    /**
     * Null on servers without these materials; materials() drops such nulls.
     */
    static final Material PALE_HANGING_MOSS = material("PALE_HANGING_MOSS");
    static final Material CREAKING_HEART = material("CREAKING_HEART");

    private PaperCompat() { }

    /** Looks a material up by name without an enum reference; null when absent. */
    static Material material(String name) {
        return ServerCompat.material(name, null);
    }

    static String key(Keyed value) {
        return value.getKey().toString();
    }

    static Set<Material> materials(Material... values) {
        Set<Material> result = EnumSet.noneOf(Material.class);
        for (Material value : values) {
            if (value != null) result.add(value);
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown name, which yields the fallback.
     */
    static TreeType treeType(String name, TreeType fallback) {
        try {
            return TreeType.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    interface Blocks {
        BlockData hangingMoss(Material material, boolean tip);
    }

    @FunctionalInterface
    interface Hearts {
        BlockData heart(Material material);
    }

    /**
     * Initialized only on the first call to hearts(), and class initialization runs it once.
     */
    private static final class HeartHolder {
        static final Hearts HEARTS = selectHearts(ServerCompat.hasClass(
                "org.bukkit.block.data.type.CreakingHeart$State"));
    }

    static Hearts hearts() {
        return HeartHolder.HEARTS;
    }

    static Hearts selectHearts(boolean modern) {
        if (modern) {
            try {
                // Loading by name keeps ModernHearts and the CreakingHeart type unlinked unless
                // this branch runs.
                return (Hearts) Class.forName("at.pelnolin.customtrees.ModernHearts")
                        .getDeclaredConstructor()
                        .newInstance();
            } catch (ReflectiveOperationException | LinkageError ignored) { }
        }
        // Fallback when the class check fails or loading fails: only the axis is set.
        return material -> {
            BlockData data = material.createBlockData();
            if (data instanceof Orientable orientable) orientable.setAxis(Axis.Y);
            return data;
        };
    }

    private static final class Holder {
        static final Blocks BLOCKS = selectBlocks(ServerCompat.hasClass(
                "org.bukkit.block.data.type.HangingMoss"));
    }

    static Blocks blocks() {
        return Holder.BLOCKS;
    }

    static Blocks selectBlocks(boolean hangingMoss) {
        if (hangingMoss) {
            try {
                return (Blocks) Class.forName("at.pelnolin.customtrees.ModernBlocks")
                        .getDeclaredConstructor()
                        .newInstance();
            } catch (ReflectiveOperationException failure) {
                // Unlike the heart adapter, a load failure here is raised instead of falling back.
                throw new IllegalStateException("Cannot load block adapter", failure);
            }
        }
        // The tip flag is ignored, since no HangingMoss type is available to carry it.
        return (material, tip) -> material.createBlockData();
    }
}
