/*
 * Describes the plugin's settings to a shared config editor. A fixed table of setting paths marks
 * each one as either a labelled entry or a numeric range with min, max and step, and a separate
 * map gives dropdown option lists for the enumerated timber settings. register hands the config
 * file and reload callback to the editor and registers every value. It then attaches label and
 * description language references to each table entry, adds ranges where bounds exist, and finally
 * adds translated dropdown options. The helper factories add path prefixes, so short names in the
 * table map onto full config keys.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

final class TreesConfigEditor{
    /**
     * One editable config path. NaN bounds mean the entry only gets a label and description, while
     * finite bounds turn it into a slider from min to max moving by step.
     */
    record Entry(String path, double min, double max, double step){
        /**
         * Only min is checked, so an entry counts as ranged exactly when its min is a real number.
         * isNaN is required here because NaN never compares equal to itself.
         */
        boolean ranged(){
            return !Double.isNaN(min);
        }
    }

    /**
     * Shared by the four timber.tree-types dropdowns, so all four offer the same values in the
     * same order and resolve to the same choice language keys.
     */
    private static final List<String> TREE_TYPE_CHOICES=List.of("server-mode","fall","drop","disabled");

    /**
     * List order is the order in which labels and ranges are registered. Entries built with label
     * or range live under "settings.", so range("crown-scale",1,2,0.01) becomes path
     * "settings.crown-scale" with a 1 to 2 slider in 0.01 steps. Entries built with new Entry keep
     * their literal top-level path. The forest group ids here are written out by hand and are not
     * read from MIX_GROUPS, so a group added there gets no editor entries unless it is also added
     * here.
     */
    static final List<Entry> ENTRIES=List.of(
            label("share-growth-worlds"),label("spruce-ground"),label("spruce-snow"),label("spruce-snow-cold-only"),
            label("pale-oak-hearts"),label("pale-oak-hearts-in-planted-trees"),
            range("pale-oak-heart-planted-percent",0,100,0.1),range("pale-oak-heart-generated-percent",0,100,0.1),
            label("jungle-cocoa"),range("jungle-cocoa-percent",0,100,0.1),range("jungle-cocoa-max-per-width",1,16,1),
            label("custom-player-grown-trees"),range("crown-scale",1,2,0.01),label("connected-shrubs-and-hedges"),
            label("replace-generated-trees"),range("replacement-chance",0,1,0.01),range("generated-tree-scan-depth",24,160,1),
            label("new-chunk-post-processing"),range("new-chunk-post-process-delay-ticks",1,40,1),
            label("giant-3x3-saplings"),label("natural-3x3-growth"),label("bonemeal-3x3-growth"),
            range("giant-min-height",16,96,1),range("giant-max-height",16,96,1),range("giant-canopy-radius",5,20,1),
            range("giant-world-form-percent",0,100,1),
            label("colossal-5x5-saplings"),label("natural-5x5-growth"),label("bonemeal-5x5-growth"),
            range("colossal-min-height",32,120,1),range("colossal-max-height",32,120,1),range("colossal-canopy-radius",10,28,1),
            range("colossal-world-form-percent",0,100,1),range("world-form-percent-by-species.cherry.giant",0,100,1),
            label("glowstone-growth"),range("glowstone-xp-cost",0,10000,1),range("glowstone-leaves-per-block",16,1024,1),
            range("glowstone-max-blocks",1,128,1),range("glowstone-dark-light-level",0,15,1),
            range("glowstone-growth-cooldown-seconds",0,604800,1),range("glowstone-growth-daily-limit",0,1000,1),
            label("coal-growth"),range("coal-growth-cooldown-seconds",0,604800,1),range("coal-growth-daily-limit",0,1000,1),
            range("coal-costs.normal",1,64,1),range("coal-costs.medium",1,64,1),range("coal-costs.giant",1,64,1),
            range("coal-costs.colossal",1,64,1),range("coal-costs.hedge",1,64,1),
            label("fire-protect-trunks"),label("fire-protect-crowns"),range("garden-regrowth-seconds",10,86400,1),
            range("garden-max-trees",16,1024,1),
            // Forest mix.
            new Entry("forest-mix.enabled",Double.NaN,Double.NaN,Double.NaN),new Entry("forest-mix.natural-forms",Double.NaN,Double.NaN,Double.NaN),
            new Entry("forest-mix.vanilla-percent",0,100,1),new Entry("forest-mix.min-spacing",0,32,1),
            group("jungle"),spacing("jungle"),group("bamboo-jungle"),spacing("bamboo-jungle"),
            group("taiga"),spacing("taiga"),group("old-growth-taiga"),spacing("old-growth-taiga"),
            group("forest"),spacing("forest"),group("birch-forest"),spacing("birch-forest"),
            group("dark-forest"),spacing("dark-forest"),
            // Ground cover.
            new Entry("ground-cover.enabled",Double.NaN,Double.NaN,Double.NaN),new Entry("ground-cover.hedges",Double.NaN,Double.NaN,Double.NaN),
            new Entry("ground-cover.density-percent",0,400,1),
            // World trees.
            new Entry("world-trees.enabled",Double.NaN,Double.NaN,Double.NaN),new Entry("world-trees.tree-height",32,192,1),
            new Entry("world-trees.mushroom-height",32,192,1),new Entry("world-trees.nether-height",32,192,1),
            new Entry("world-trees.tree-radius",12,48,1),new Entry("world-trees.mushroom-radius",12,40,1),
            new Entry("world-trees.nether-radius",12,40,1),new Entry("world-trees.blocks-per-tick",64,4096,1),
            new Entry("world-trees.replace-stone",Double.NaN,Double.NaN,Double.NaN),new Entry("world-trees.max-skipped-percent",0,100,1),
            new Entry("world-trees.fungi.1x1.mushroom-height",6,192,1),new Entry("world-trees.fungi.1x1.mushroom-radius",2,40,1),
            new Entry("world-trees.fungi.1x1.nether-height",6,192,1),new Entry("world-trees.fungi.1x1.nether-radius",2,40,1),
            new Entry("world-trees.fungi.2x2.mushroom-height",6,192,1),new Entry("world-trees.fungi.2x2.mushroom-radius",2,40,1),
            new Entry("world-trees.fungi.2x2.nether-height",6,192,1),new Entry("world-trees.fungi.2x2.nether-radius",2,40,1),
            new Entry("world-trees.fungi.3x3.mushroom-height",6,192,1),new Entry("world-trees.fungi.3x3.mushroom-radius",2,40,1),
            new Entry("world-trees.fungi.3x3.nether-height",6,192,1),new Entry("world-trees.fungi.3x3.nether-radius",2,40,1),
            new Entry("world-trees.fungi.5x5.mushroom-height",6,192,1),new Entry("world-trees.fungi.5x5.mushroom-radius",2,40,1),
            new Entry("world-trees.fungi.5x5.nether-height",6,192,1),new Entry("world-trees.fungi.5x5.nether-radius",2,40,1),
            // SHAKING!
            new Entry("shaking.enabled",Double.NaN,Double.NaN,Double.NaN),new Entry("shaking.cooldown-seconds",0,86400,1),
            new Entry("shaking.max-rolls",1,32,1),new Entry("shaking.min-leaves",1,1000,1),
            new Entry("shaking.golden-apples",Double.NaN,Double.NaN,Double.NaN),
            // Herbarium and planting helper.
            new Entry("herbarium.enabled",Double.NaN,Double.NaN,Double.NaN),new Entry("herbarium.announce-ranks",Double.NaN,Double.NaN,Double.NaN),
            new Entry("planting-helper.enabled",Double.NaN,Double.NaN,Double.NaN),new Entry("planting-helper.max-size",2,10,1),
            new Entry("planting-helper.max-hedge-length",0,32,1),new Entry("planting-helper.keep-active",Double.NaN,Double.NaN,Double.NaN),
            new Entry("planting-helper.timeout-seconds",10,3600,1),
            // TIMBER! controls.
            new Entry("timber.enabled",Double.NaN,Double.NaN,Double.NaN),new Entry("timber.mode",Double.NaN,Double.NaN,Double.NaN),
            new Entry("timber.trigger",Double.NaN,Double.NaN,Double.NaN),new Entry("timber.trunk-percent",1,100,1),
            new Entry("timber.sneaking",Double.NaN,Double.NaN,Double.NaN),new Entry("timber.require-axe",Double.NaN,Double.NaN,Double.NaN),
            new Entry("timber.worlds",Double.NaN,Double.NaN,Double.NaN),new Entry("timber.player-choice",Double.NaN,Double.NaN,Double.NaN),
            new Entry("timber.tree-types.small",Double.NaN,Double.NaN,Double.NaN),new Entry("timber.tree-types.giant",Double.NaN,Double.NaN,Double.NaN),
            new Entry("timber.tree-types.colossal",Double.NaN,Double.NaN,Double.NaN),new Entry("timber.tree-types.world",Double.NaN,Double.NaN,Double.NaN),
            new Entry("timber.tool.durability-per-log",0,10,0.1),new Entry("timber.tool.spare-tool",Double.NaN,Double.NaN,Double.NaN),
            new Entry("timber.drops.leaves",Double.NaN,Double.NaN,Double.NaN),new Entry("timber.drops.into-inventory",Double.NaN,Double.NaN,Double.NaN),
            new Entry("timber.replant",Double.NaN,Double.NaN,Double.NaN),
            new Entry("timber.detection.max-blocks",16,250000,1),new Entry("timber.detection.max-radius",4,96,1),
            new Entry("timber.detection.max-height",8,384,1),new Entry("timber.detection.min-leaves",0,1000,1),
            new Entry("timber.detection.natural-ground",Double.NaN,Double.NaN,Double.NaN),new Entry("timber.detection.coreprotect-check",Double.NaN,Double.NaN,Double.NaN),
            new Entry("timber.detection.only-generated-trees",Double.NaN,Double.NaN,Double.NaN),
            new Entry("timber.fall.max-displays",16,2000,1),new Entry("timber.fall.duration-ticks",10,200,1),
            new Entry("timber.fall.max-tree-blocks",0,250000,1),new Entry("timber.fall.view-distance",0,256,1),
            new Entry("timber.performance.blocks-per-tick",64,20000,1),
            new Entry("timber.performance.checks-per-tick",64,20000,1),
            new Entry("timber.performance.displays-per-tick",16,5000,1),
            new Entry("timber.performance.max-ms-per-tick",1,50,1),
            new Entry("timber.performance.max-falling-trees-per-player",1,64,1),
            new Entry("timber.performance.max-falling-trees-total",1,512,1),
            new Entry("timber.other-timber-plugins",Double.NaN,Double.NaN,Double.NaN),new Entry("timber.percent-memory-seconds",10,86400,1),
            new Entry("timber.protected-region-kinds",Double.NaN,Double.NaN,Double.NaN));

    /** Enum-valued settings rendered as a multiple-choice dropdown. */
    static final Map<String,List<String>> CHOICES=Map.of(
            "timber.mode",List.of("fall","drop"),
            "timber.trigger",List.of("first-log","percent"),
            "timber.sneaking",List.of("standing","sneaking","any"),
            "timber.tree-types.small",TREE_TYPE_CHOICES,"timber.tree-types.giant",TREE_TYPE_CHOICES,
            "timber.tree-types.colossal",TREE_TYPE_CHOICES,"timber.tree-types.world",TREE_TYPE_CHOICES,
            "timber.drops.leaves",List.of("vanilla","none"),
            "timber.other-timber-plugins",List.of("pause","run-both"));

    /** Lang key for one of the choices above (shared wherever dropdowns of that value exist). */
    static String choiceKey(String value){return "timber.choice."+value;}

    /**
     * Holds only static data and helpers, so it is never instantiated.
     */
    private TreesConfigEditor(){
    }

    /**
     * Prefixes "settings." and keeps the given bounds. For example,
     * range("jungle-cocoa-max-per-width",1,16,1) gives an integer-step slider from 1 to 16.
     */
    private static Entry range(String name,double min,double max,double step){
        return new Entry("settings."+name,min,max,step);
    }

    /** Forest groups whose vanilla mix can be tuned. */
    static final List<String> MIX_GROUPS=List.of("jungle","bamboo-jungle","taiga","old-growth-taiga","forest","birch-forest","dark-forest");

    /**
     * Builds the per-group vanilla share path, e.g. "jungle" gives
     * "forest-mix.groups.jungle.vanilla-percent" with bounds 0 to 100 in steps of 1.
     */
    private static Entry group(String id){return new Entry("forest-mix.groups."+id+".vanilla-percent",0,100,1);}

    /**
     * Same group path scheme as group, but for the minimum spacing setting, bounded 0 to 32.
     */
    private static Entry spacing(String id){return new Entry("forest-mix.groups."+id+".min-spacing",0,32,1);}

    /**
     * All-NaN bounds make ranged() false, so the entry receives only a label and description.
     */
    private static Entry label(String name){return new Entry("settings."+name,Double.NaN,Double.NaN,Double.NaN);}

    /**
     * The language key is the full config path plus a suffix, e.g. "settings.crown-scale" gives
     * "settings.crown-scale.label".
     */
    static String labelKey(String path){return path+".label";}

    /**
     * Same scheme as labelKey, e.g. "timber.mode" gives "timber.mode.description".
     */
    static String descriptionKey(String path){return path+".description";}

    /**
     * The same reload callback is passed to both the file registration and the bulk value
     * registration. Labels, ranges and choices are attached only after every value has been
     * registered.
     */
    static void register(ConfigEditorInterface config,Plugin plugin,Lang lang,Runnable reload){
        config.register(plugin,"config.yml",reload);
        // Register all values, then add labels and ranges for the known entries.
        config.registerAll(plugin,reload);
        // Every table entry gets its label and description references, and only ranged entries
        // also get min, max and step.
        for(Entry entry:ENTRIES){
            config.label(plugin,entry.path(),lang.ref(labelKey(entry.path())),lang.ref(descriptionKey(entry.path())));
            if(entry.ranged())config.range(plugin,entry.path(),entry.min(),entry.max(),entry.step());
        }
        // Any RuntimeException from lang.ref or config.choices ends the dropdown loop quietly. Any
        // remaining dropdowns are then skipped, while labels and ranges registered above stay in
        // place. Map.of has no defined iteration order, so which dropdowns were already registered
        // when this happens is not fixed.
        try{
            for(Map.Entry<String,List<String>> choice:CHOICES.entrySet()){
                // LinkedHashMap keeps the options in the order of the CHOICES list, so
                // timber.sneaking shows standing, sneaking, any. Each value maps to
                // "timber.choice.<value>", which means "fall" in timber.mode and in the tree-type
                // dropdowns shares one language key.
                LinkedHashMap<String,String> labels=new LinkedHashMap<>();
                for(String value:choice.getValue())labels.put(value,lang.ref(choiceKey(value)));
                config.choices(plugin,choice.getKey(),labels);
            }
        }catch(RuntimeException ignored){
        }
    }
}
