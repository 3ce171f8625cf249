package at.pelnolin.customtrees;

import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;

import java.util.List;
import java.util.Random;

import org.bukkit.Material;

/**
 * The optional poplar tree. The species and its materials are reached by name, so the plugin still
 * loads and runs against a core that has no poplar.
 */
final class Poplar {
    static final String CAPABILITY = "tree-poplar";

    /** Orange, red and yellow poplar leaves, in the order of {@link #WEIGHTS}. */
    static final List<String> LEAVES = List.of(
            "ORANGE_POPLAR_LEAVES", "RED_POPLAR_LEAVES", "YELLOW_POPLAR_LEAVES");

    /** Weights of the leaf colours. */
    private static final int[] WEIGHTS = {240, 200, 90};

    /**
     * Resolved once. A null result is cached too, so a poplar that appears later is not picked up.
     */
    private static volatile TreeSpecies species;
    private static volatile boolean resolved;

    private Poplar() {}

    /** The POPLAR id, or null when the plugin cannot plant one. */
    static TreeSpecies species() {
        if (!resolved) {
            TreeSpecies found = null;
            try {
                if (CoreApi.has(CAPABILITY) && PaperCompat.material("POPLAR_SAPLING") != null) {
                    TreeSpecies candidate = TreeSpecies.valueOf("POPLAR");
                    if (available(candidate)) found = candidate;
                }
            } catch (LinkageError | RuntimeException noPoplar) {
                found = null;
            }
            // Writing species before resolved lets a thread that sees resolved as true also see
            // the species.
            species = found;
            resolved = true;
        }
        return species;
    }

    static boolean available() {
        return species() != null;
    }

    static boolean is(TreeSpecies candidate) {
        // Compares by name, so this works when TreeSpecies has no POPLAR constant.
        return candidate != null && candidate.name().equals("POPLAR");
    }

    /**
     * Whether this core offers the species, using its {@code available} flag when the core has one.
     */
    static boolean available(TreeSpecies candidate) {
        if (candidate == null) return false;
        try {
            Object answer = TreeSpecies.class.getMethod("available").invoke(candidate);
            if (answer instanceof Boolean available) return available;
        } catch (ReflectiveOperationException | RuntimeException noFlag) {
            // No usable flag: fall back to the checks below.
        }
        // Without a usable flag, only pale oak needs its sapling material. Every other species
        // counts as available.
        if (candidate.name().equals("PALE_OAK")) return PaperCompat.material("PALE_OAK_SAPLING") != null;
        return true;
    }

    static boolean leaves(Material material) {
        return material != null && LEAVES.contains(material.name());
    }

    /** A weighted colour pick from the seed. */
    static Material pickLeaves(long seed) {
        // Weights total 530: a roll of 300 passes orange (240) and lands in red. That gives about
        // 45% orange, 38% red and 17% yellow, and the same seed always gives the same colour.
        int roll = new Random(seed ^ 0x504f504cL).nextInt(WEIGHTS[0] + WEIGHTS[1] + WEIGHTS[2]);
        for (int i = 0; i < WEIGHTS.length; i++) {
            roll -= WEIGHTS[i];
            if (roll < 0) return PaperCompat.material(LEAVES.get(i));
        }
        // Unreachable while the roll stays below the weight total.
        return PaperCompat.material(LEAVES.getFirst());
    }
}
