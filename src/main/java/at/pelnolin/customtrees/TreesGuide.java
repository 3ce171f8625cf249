/*
 * Turns a TreeSettings snapshot into a Gson JSON object for the player guide. The object records
 * the layout version, the grow permission, the enabled worlds and per-size growth flags and
 * limits. It also covers glowstone and coal growth, generated-tree replacement, the variant names
 * and the list of available species. build reads each setting once and nests small objects under
 * fixed property names; giant and colossal share one helper for their identical layout. Species
 * come from TreeSpecies.values() filtered through the Poplar checks, with material and shape names
 * lowercased.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.TreeSpecies;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Builds the player-facing guide data: worlds, permissions, growth settings, and species. */
final class TreesGuide{
    /**
     * Written as the "format" property of every guide object.
     */
    static final int FORMAT=1;
    /**
     * Emitted under "variants" in this array order.
     */
    static final String[] VARIANTS={"open-grown","forest","windswept","ancient"};

    private TreesGuide(){
    }

    /**
     * Several flags combine settings. "single" and "square" both copy customPlayerGrownTrees,
     * "shrubs" needs that flag and connected shrubs together, and "generation" needs both
     * replacement and new-chunk post-processing to be true.
     */
    static JsonObject build(TreeSettings settings){
        JsonObject json=new JsonObject();
        json.addProperty("format",FORMAT);
        json.addProperty("growPermission","customtrees.grow");
        JsonArray worlds=new JsonArray();
        // Sorting gives a stable alphabetical world list no matter how the enabled-world
        // collection iterates.
        settings.enabledWorlds().stream().sorted().forEach(worlds::add);
        json.add("worlds",worlds);
        boolean custom=settings.customPlayerGrownTrees();
        JsonObject single=new JsonObject();
        single.addProperty("enabled",custom);
        json.add("single",single);
        JsonObject square=new JsonObject();
        square.addProperty("enabled",custom);
        json.add("square",square);
        JsonObject shrubs=new JsonObject();
        // Shrubs report enabled only when custom growth is on too, e.g. connected shrubs on but
        // custom growth off gives false.
        shrubs.addProperty("enabled",custom&&settings.connectedShrubsAndHedges());
        shrubs.addProperty("shrubMin",2);
        shrubs.addProperty("shrubMax",3);
        shrubs.addProperty("hedgeMin",GiantSaplingListener.HEDGE_MIN_LENGTH);
        shrubs.addProperty("max",GiantSaplingListener.MAX_CONNECTED_SAPLINGS);
        json.add("shrubs",shrubs);
        json.add("giant",size(settings.giantSaplings(),settings.naturalGiantGrowth(),settings.bonemealGiantGrowth(),
                settings.giantMinHeight(),settings.giantMaxHeight(),settings.giantCanopyRadius()));
        json.add("colossal",size(settings.colossalSaplings(),settings.naturalColossalGrowth(),settings.bonemealColossalGrowth(),
                settings.colossalMinHeight(),settings.colossalMaxHeight(),settings.colossalCanopyRadius()));
        JsonObject glowstone=new JsonObject();
        glowstone.addProperty("enabled",settings.glowstoneGrowth());
        glowstone.addProperty("xpCost",settings.glowstoneXpCost());
        glowstone.addProperty("leavesPerBlock",settings.glowstoneLeavesPerBlock());
        glowstone.addProperty("maxBlocks",settings.glowstoneMaxBlocks());
        glowstone.addProperty("darkLightLevel",settings.glowstoneDarkLightLevel());
        json.add("glowstone",glowstone);
        JsonObject coal=new JsonObject();
        coal.addProperty("enabled",settings.coalGrowth());
        json.add("coal",coal);
        JsonObject generation=new JsonObject();
        // Replacement counts as enabled only when new chunks are also post-processed. The chance
        // is still written when this flag is false.
        generation.addProperty("enabled",settings.replaceGeneratedTrees()&&settings.postProcessNewChunks());
        generation.addProperty("chance",settings.replacementChance());
        json.add("generation",generation);
        JsonArray variants=new JsonArray();
        for(String variant:VARIANTS)variants.add(variant);
        json.add("variants",variants);
        JsonArray species=new JsonArray();
        // A species is skipped when Poplar.available(value) is false. A species that Poplar.is
        // reports must also pass the global Poplar.available() check.
        for(TreeSpecies value:TreeSpecies.values()){
            if(!Poplar.available(value))continue;
            if(Poplar.is(value)&&!Poplar.available())continue;
            JsonObject entry=new JsonObject();
            entry.addProperty("id",value.name().toLowerCase(Locale.ROOT));
            entry.addProperty("sapling",key(value.sapling.name()));
            entry.addProperty("log",key(value.log.name()));
            entry.addProperty("leaves",key(value.leaves.name()));
            entry.addProperty("shape",value.shape.name().toLowerCase(Locale.ROOT));
            entry.addProperty("minHeight",value.minHeight);
            entry.addProperty("maxHeight",value.maxHeight);
            species.add(entry);
        }
        json.add("species",species);
        return json;
    }

    /**
     * Shared by "giant" and "colossal" so both objects carry the same six properties.
     */
    private static JsonObject size(boolean enabled,boolean natural,boolean bonemeal,int minHeight,int maxHeight,int radius){
        JsonObject json=new JsonObject();
        json.addProperty("enabled",enabled);
        json.addProperty("natural",natural);
        json.addProperty("bonemeal",bonemeal);
        json.addProperty("minHeight",minHeight);
        json.addProperty("maxHeight",maxHeight);
        json.addProperty("radius",radius);
        return json;
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the server locale, e.g. "DARK_OAK_LOG"
     * always becomes "dark_oak_log".
     */
    private static String key(String material){
        return material.toLowerCase(Locale.ROOT);
    }
}
