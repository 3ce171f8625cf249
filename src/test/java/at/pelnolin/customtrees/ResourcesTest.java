/*
 * Checks the shipped resources against the code that reads them. The shipped config.yml must load
 * to the same settings as an empty config, which means it holds exactly the code defaults. Every
 * message key found in the main sources by a regex must exist in lang/en.yml. forms.yml and
 * masters.yml must load without problems, and broken copies must fall back to built-in values and
 * be reported under precise keys, once per file.
 */
package at.pelnolin.customtrees;

import static at.pelnolin.customtrees.TestServer.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped config.yml, forms.yml, masters.yml and lang/en.yml against the code that reads them. */
class ResourcesTest {
    /**
     * A relative path, so the tests expect the project root as the working directory.
     */
    static final Path RESOURCES = Path.of("src/main/resources");
    /**
     * A key literal as the first or second argument of a Lang-style call (send, plain, text, component, actionBar,
     * ref, message, localized on a lower-case receiver), of a SaplingResult or of a validation exception. Literals
     * followed by "+" only start a computed key and are left out.
     */
    static final Pattern KEY_CALL = Pattern.compile("(?:\\b[a-z]\\w*(?:\\(\\))?\\.(?:send|plain|text|component|actionBar|ref"
            + "|message|localized)|new SaplingResult|new TreeSettingsException|\\binvalid)\\((?:[^;\",()]*(?:\\([^()\"]*\\))?,\\s*)?"
            + "\"([a-z][a-z0-9-]*(?:\\.[a-z0-9-]+)*)\"(?!\\s*\\+)");

    @Test
    void theShippedConfigReadsAsTheCodeDefaultsWithoutAProblem() throws IOException, InvalidConfigurationException {
        YamlConfiguration shipped = new YamlConfiguration();
        shipped.load(RESOURCES.resolve("config.yml").toFile());
        YamlConfiguration none = new YamlConfiguration();
        // Each pair compares an empty config with the shipped one, so any shipped value that
        // differs from the code default fails here. This relies on the equals of each loaded
        // settings type.
        assertEquals(TreeSettings.load(none), TreeSettings.load(shipped));
        assertEquals(BiomeGrowthProfiles.load(none), BiomeGrowthProfiles.load(shipped));
        assertEquals(WorldTreeSettings.load(none), WorldTreeSettings.load(shipped));
        assertEquals(TimberOptions.read(none), TimberOptions.read(shipped));
        assertEquals(TreeShaking.Options.read(none), TreeShaking.Options.read(shipped));
        assertEquals(Herbarium.Options.read(none), Herbarium.Options.read(shipped));
        assertEquals(PlantingStencil.Options.read(none), PlantingStencil.Options.read(shipped));
        assertEquals(MasterSettings.load(none), MasterSettings.load(shipped));
        assertEquals(FruitTrees.Options.read(none), FruitTrees.Options.read(shipped));
        // The switch set read from null is compared with the shipped switch set, so the shipped
        // file switches off the same features as the default.
        assertEquals(Feature.Switches.read(null).off(), Feature.Switches.read(shipped).off());
        assertEquals(List.of(), ForestMix.load(shipped, BiomeGrowthProfiles::registeredBiome, true).problems());
        assertEquals(List.of(), GroundCover.load(shipped, BiomeGrowthProfiles::registeredBiome, true, true).problems());
        assertEquals("auto", shipped.getString("language"));
    }

    @Test
    void everyKeyTheCodeNamesHasAnEnglishText() throws IOException {
        YamlConfiguration english = YamlConfiguration.loadConfiguration(RESOURCES.resolve("lang/en.yml").toFile());
        Set<String> keys = new TreeSet<>();
        // Files.list is not recursive, so only sources directly in this package are scanned.
        try (Stream<Path> sources = Files.list(Path.of("src/main/java/at/pelnolin/customtrees"))) {
            for (Path source : sources.toList()) {
                Matcher call = KEY_CALL.matcher(Files.readString(source));
                while (call.find()) keys.add(call.group(1));
            }
        }
        // These keys cover each call shape the regex handles, so a broken regex cannot pass by
        // finding no keys.
        assertTrue(keys.containsAll(List.of("feature-off", "command.health", "repair.usage", "garden.sapling-usage",
                "validation.crown-scale", "validation.biome-profile-id", "action.settings")), keys.toString());
        // The failure lists every found key that has no string text in en.yml.
        assertEquals(List.of(), keys.stream().filter(key -> !english.isString(key)).toList());
    }

    @Test
    void theShippedFormsAndMasterRecipesLoadWithoutAProblem(@TempDir File folder) {
        List<String> problems = new ArrayList<>();
        // The folder starts empty, so both loaders work from their shipped copies, which they
        // write out (checked below).
        TreeForms forms = TreeForms.load(folder, problems::add);
        MasterRecipes recipes = MasterRecipes.load(folder, problems::add, key -> true);
        assertEquals(List.of(), problems);
        assertTrue(forms.count() > 0 && !recipes.all().isEmpty());
        assertTrue(new File(folder, "forms.yml").isFile() && new File(folder, "masters.yml").isFile());
    }

    @Test
    void aMissingRuneBlockAndATooHighWideTrunkAreReportedUnderTheirOwnKeys(@TempDir File folder) throws IOException {
        // Drops the froglight rune entry of oak and raises the jungle wide trunk to 30, above the
        // max-height limit of 24.
        Files.writeString(folder.toPath().resolve("masters.yml"), Files.readString(RESOURCES.resolve("masters.yml"))
                .replace("{default: fehu, froglight: ochre, ", "{default: fehu, "));
        Files.writeString(folder.toPath().resolve("forms.yml"), Files.readString(RESOURCES.resolve("forms.yml"))
                .replace("height-wide: [12, 18]", "height-wide: [12, 30]"));
        List<String> problems = new ArrayList<>();
        TreeForms.load(folder, problems::add);
        assertTrue(MasterRecipes.load(folder, problems::add, key -> true).all().containsKey("oak"));
        // Forms are loaded before masters, so their problem comes first, and each broken part
        // falls back to its built-in version.
        assertEquals(List.of("forms.yml: species.jungle.variants.basic.trunk.height-wide: is higher than limits.max-height 24;"
                + " the built-in basic is used.", "masters.yml: masters.oak.rune.froglight: is missing; the built-in oak is used."),
                problems);
    }

    @Test
    void brokenFormsAndRecipesFallBackToTheBuiltInOnesAndAreReportedOnce() throws IOException {
        try (TestServer s = TestServer.full()) {
            // Both files get the same unclosed YAML, then the config is reloaded twice.
            for (String file : List.of("forms.yml", "masters.yml")) Files.writeString(s.dataFile(file).toPath(), "species: [broken\n");
            String reloads = s.runText("customtrees reload", "customtrees reload");
            // Splitting with -1 keeps trailing empty parts, so the part count minus one equals the
            // number of "reloaded" messages, here 2.
            assertEquals(2, reloads.split(text("command.reloaded"), -1).length - 1, reloads);
            for (String file : List.of("forms.yml", "masters.yml")) {
                // Two reloads of the same broken file log its YAML warning only once.
                assertEquals(1, s.server.output().stream().filter(line -> line.startsWith("WARNING")
                        && line.contains(file + " has a YAML error at line")).count(), file);
                Files.delete(s.dataFile(file).toPath());
            }
            // With the broken files deleted, a reload writes fresh ones.
            s.run("customtrees reload");
            assertTrue(s.dataFile("forms.yml").isFile() && s.dataFile("masters.yml").isFile());
        }
    }
}
