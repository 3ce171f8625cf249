/*
 * Converts a Custom Trees biome profile into the core library's TreeGrowthProfile and asks the
 * API's structure generator for a tree generator that uses it.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureAccess;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeGenerator;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeGrowthProfile;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;

import java.util.Random;

/// Adapts Custom Trees' configuration to Core's explicit growth-profile API.
final class CoreTreeProfiles {
  private CoreTreeProfiles() {}

  static TreeGenerator tree(
      API api,
      StructureAccess access,
      Random random,
      TreeSpecies species,
      BiomeGrowthProfiles.Profile profile) {
    // The crown form is mapped by constant name, so valueOf throws IllegalArgumentException if
    // CrownForm has no constant with the same name.
    TreeGrowthProfile coreProfile = new TreeGrowthProfile(
        profile.heightScale(),
        profile.crownScale(),
        TreeGrowthProfile.CrownForm.valueOf(profile.crownForm().name()));
    return api.structureGenerator().tree(access, random, species, coreProfile);
  }
}
