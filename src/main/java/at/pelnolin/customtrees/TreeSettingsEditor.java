/*
 * Exposes the "settings" keys of a FileConfiguration as an admin settings section and checks each
 * saved edit by reloading it. load parses the settings and biome profiles from the config, hands
 * both to the apply callback, and records the "settings" and "biome-profiles" subtrees as flat
 * path-to-value snapshots. section() registers afterSave with the section, and afterSave reloads
 * after an edit: on success it confirms to the player, on failure it rewrites both subtrees from
 * the snapshots, saves, and reports the error. Until one load succeeds, the snapshots are empty,
 * so a failed edit then clears both subtrees.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._uiMethods.settings.ConfigSettings;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

final class TreeSettingsEditor {
    /**
     * Both constants are passed, together with this::afterSave, to the final .section call in
     * section().
     */
    static final String SECTION_ID = "server";
	static final String PERMISSION = "customtrees.admin";
	private final Supplier<FileConfiguration> config;
	private final Runnable save;
	/**
	 * Receives the parsed settings and biome profiles only after both have parsed without error;
	 * the constructor taking a settings-only Consumer adapts it here by ignoring the profiles.
	 */
	private final BiConsumer<TreeSettings, BiomeGrowthProfiles> apply;
	private final Lang lang;
	/**
	 * Sends the rejection message to the player; the shortest constructor routes it through
	 * PlatformCompatInterface.DEFAULT.sendMessage.
	 */
	private final BiConsumer<Player, Component> rejected;
	/**
	 * Leaf values of the "settings" subtree from the last successful load, keyed by paths relative
	 * to that subtree such as "coal-costs.giant"; afterSave writes them back when an edit fails.
	 */
	private Map<String, Object> lastValid = Map.of();
	/**
	 * Same kind of snapshot for the "biome-profiles" subtree, refreshed and restored together with
	 * lastValid.
	 */
	private Map<String, Object> lastValidProfiles = Map.of();

	/**
	 * The constructors chain: this one supplies the default message sender, the next adapts apply,
	 * and the last one stores the fields.
	 */
	TreeSettingsEditor(Supplier<FileConfiguration> config, Runnable save, Consumer<TreeSettings> apply, Lang lang) {
		this(config, save, apply, lang, (player, message) -> PlatformCompatInterface.DEFAULT.sendMessage(player, message));
	}

	TreeSettingsEditor(Supplier<FileConfiguration> config, Runnable save, Consumer<TreeSettings> apply, Lang lang,
			BiConsumer<Player, Component> rejected) {
		this(config, save, (settings, profiles) -> apply.accept(settings), lang, rejected);
	}

	TreeSettingsEditor(Supplier<FileConfiguration> config, Runnable save,
			BiConsumer<TreeSettings, BiomeGrowthProfiles> apply, Lang lang,
			BiConsumer<Player, Component> rejected) {
		// requireNonNull makes a null argument fail at construction instead of later inside load
		// or afterSave.
		this.config = java.util.Objects.requireNonNull(config);
		this.save = java.util.Objects.requireNonNull(save);
		this.apply = java.util.Objects.requireNonNull(apply);
	this.lang = java.util.Objects.requireNonNull(lang);
		this.rejected = java.util.Objects.requireNonNull(rejected);
	}

	/**
	 * Resolves the error message language with a null player, since no player is involved here.
	 */
	String load() {
		return load(lang.language(null));
	}

	/**
	 * Returns null on success, otherwise a readable error message; a RuntimeException from parsing
	 * or from apply is turned into that message rather than thrown.
	 */
	String load(String language) {
		try {
			// Both parsers must succeed before apply runs, so an error in either section means
			// apply is not called and the snapshots keep their old values.
			TreeSettings loaded = TreeSettings.load(this.config.get());
			BiomeGrowthProfiles profiles = BiomeGrowthProfiles.load(this.config.get());
			this.apply.accept(loaded, profiles);
			// The snapshots are taken only after apply returned, so they always hold the values
			// apply last accepted.
			this.lastValid = this.snapshot();
			this.lastValidProfiles = this.profileSnapshot();
			return null;
		} catch (TreeSettingsException exception) {
			// TreeSettingsException extends IllegalArgumentException, so this clause has to come
			// before the RuntimeException one; its key and arguments produce a localized message.
			return lang.plain(language, exception.languageKey(), exception.arguments());
		} catch (RuntimeException exception) {
			// Any other runtime failure falls back to its message, or to toString when the message
			// is null.
			return exception.getMessage() != null ? exception.getMessage() : exception.toString();
		}
	}

	/**
	 * Runs after the settings section saves an edit; player may be null, in which case nothing is
	 * sent.
	 */
	void afterSave(Player player) {
		// The reload both validates the edit and, when it passes, applies it and refreshes the
		// snapshots.
		String error = this.load(lang.language(player));
		if (error == null) {
			if (player != null) {
				lang.send(player, "settings.applied");
			}
			return;
		}
		// Invalid edit: restore the last configuration that loaded successfully
		FileConfiguration yaml = this.config.get();
		// Clearing the subtree first also removes keys the edit added: a new "settings.foo" is not
		// in lastValid, so it would otherwise survive the restore.
		yaml.set("settings", null);
		// Each snapshot path goes back under the "settings." prefix; copying the lists again keeps
		// the config and the snapshot from sharing a list, so a later edit to the config cannot
		// change the snapshot.
		this.lastValid.forEach((key, value) -> yaml.set("settings." + key, copyValue(value)));
		yaml.set("biome-profiles", null);
		this.lastValidProfiles.forEach((key, value) -> yaml.set("biome-profiles." + key, copyValue(value)));
		// The restored values are only saved, not reloaded, because apply last received exactly
		// the values these snapshots came from.
		this.save.run();
		if (player != null) {
			// The load error is passed to the localized message as its "error" argument.
			this.rejected.accept(player, lang.component(player, "settings.rejected", "error", error));
		}
	}

	private Map<String, Object> snapshot() {
		return snapshotSection(this.config.get().getConfigurationSection("settings"));
	}

	private Map<String, Object> profileSnapshot() {
		return snapshotSection(this.config.get().getConfigurationSection("biome-profiles"));
	}

	/**
	 * A missing section gives an immutable empty map; otherwise the LinkedHashMap keeps the keys
	 * in the order the section returns them.
	 */
	private static Map<String, Object> snapshotSection(ConfigurationSection section) {
		if (section == null) {
			return Map.of();
		}
		Map<String, Object> result = new LinkedHashMap<>();
		flatten(section, "", result);
		return result;
	}

	/**
	 * Walks the section depth-first and records only leaf values, each under its dot-joined path;
	 * for example settings {coal-costs: {normal: 2}} yields "coal-costs.normal" → 2. An empty
	 * nested section records nothing, so it does not come back on restore.
	 */
	private static void flatten(ConfigurationSection section, String prefix, Map<String, Object> result) {
		for (String key : section.getKeys(false)) {
			ConfigurationSection nested = section.getConfigurationSection(key);
			// The prefix is empty only at the top level, which keeps paths from starting with a
			// dot.
			String path = prefix.isEmpty() ? key : prefix + "." + key;
			if (nested != null) {
				flatten(nested, path, result);
				continue;
			}
			result.put(path, copyValue(section.get(key)));
		}
	}

	/**
	 * Lists are copied recursively, so a list of lists is copied at every level; any other value,
	 * including a map inside a list, is returned unchanged.
	 */
	private static Object copyValue(Object value) {
		if (value instanceof List<?> list) {
			List<Object> copy = new java.util.ArrayList<>(list.size());
			for (Object item : list) {
				copy.add(copyValue(item));
			}
			return copy;
		}
		return value;
	}

	/**
	 * Each entry binds a "settings." path to label and description language references, and
	 * numeric entries pass three more numbers to the builder. SETTING_NAMES holds the same names
	 * in a different order and is a separate list, so adding an entry here does not add it there.
	 */
	SettingsSection section() {
		// The builder gets the same config supplier and save runnable that load and afterSave use,
		// so edits made through the section are what afterSave then validates.
		return ConfigSettings.of(this.config, this.save)
			.toggle(path("custom-player-grown-trees"), label("custom-player-grown-trees"), description("custom-player-grown-trees"))
			.toggle(path("connected-shrubs-and-hedges"), label("connected-shrubs-and-hedges"), description("connected-shrubs-and-hedges"))
			.toggle(path("replace-generated-trees"), label("replace-generated-trees"), description("replace-generated-trees"))
			.decimal(
				path("replacement-chance"),
				label("replacement-chance"),
				description("replacement-chance"),
				0.0,
				1.0,
				0.05
			)
			.integer(
				path("generated-tree-scan-depth"),
				label("generated-tree-scan-depth"),
				description("generated-tree-scan-depth"),
				TreeSettings.MIN_SCAN_DEPTH,
				TreeSettings.MAX_SCAN_DEPTH,
				4
			)
			.toggle(path("new-chunk-post-processing"), label("new-chunk-post-processing"), description("new-chunk-post-processing"))
			.integer(
				path("new-chunk-post-process-delay-ticks"),
				label("new-chunk-post-process-delay-ticks"),
				description("new-chunk-post-process-delay-ticks"),
				1,
				40,
				1
			)
			.toggle(path("giant-3x3-saplings"), label("giant-3x3-saplings"), description("giant-3x3-saplings"))
			.toggle(path("natural-3x3-growth"), label("natural-3x3-growth"), description("natural-3x3-growth"))
			.toggle(path("bonemeal-3x3-growth"), label("bonemeal-3x3-growth"), description("bonemeal-3x3-growth"))
			.integer(path("giant-min-height"), label("giant-min-height"), description("giant-min-height"), 16, 96, 1)
			.integer(path("giant-max-height"), label("giant-max-height"), description("giant-max-height"), 16, 96, 1)
			.integer(
				path("giant-canopy-radius"),
				label("giant-canopy-radius"),
				description("giant-canopy-radius"),
				5,
				20,
				1
			)
			.integer(
				path("giant-world-form-percent"),
				label("giant-world-form-percent"),
				description("giant-world-form-percent"),
				0,
				100,
				10
			)
			.toggle(path("colossal-5x5-saplings"), label("colossal-5x5-saplings"), description("colossal-5x5-saplings"))
			.toggle(path("natural-5x5-growth"), label("natural-5x5-growth"), description("natural-5x5-growth"))
			.toggle(path("bonemeal-5x5-growth"), label("bonemeal-5x5-growth"), description("bonemeal-5x5-growth"))
			.integer(path("colossal-min-height"), label("colossal-min-height"), description("colossal-min-height"), 32, 120, 1)
			.integer(path("colossal-max-height"), label("colossal-max-height"), description("colossal-max-height"), 32, 120, 1)
			.integer(
				path("colossal-canopy-radius"),
				label("colossal-canopy-radius"),
				description("colossal-canopy-radius"),
				10,
				28,
				1
			)
			.integer(
				path("colossal-world-form-percent"),
				label("colossal-world-form-percent"),
				description("colossal-world-form-percent"),
				0,
				100,
				10
			)
			.toggle(path("glowstone-growth"), label("glowstone-growth"), description("glowstone-growth"))
			.integer(
				path("glowstone-xp-cost"),
				label("glowstone-xp-cost"),
				description("glowstone-xp-cost"),
				0,
				TreeSettings.MAX_GLOWSTONE_XP_COST,
				10
			)
			.integer(
				path("glowstone-leaves-per-block"),
				label("glowstone-leaves-per-block"),
				description("glowstone-leaves-per-block"),
				16,
				1024,
				8
			)
			.integer(
				path("glowstone-max-blocks"),
				label("glowstone-max-blocks"),
				description("glowstone-max-blocks"),
				1,
				128,
				1
			)
			.integer(
				path("glowstone-dark-light-level"),
				label("glowstone-dark-light-level"),
				description("glowstone-dark-light-level"),
				0,
				15,
				1
			)
			.integer(
				path("glowstone-growth-cooldown-seconds"),
				label("glowstone-growth-cooldown-seconds"),
				description("glowstone-growth-cooldown-seconds"),
				0,
				TreeSettings.MAX_CATALYST_COOLDOWN_SECONDS,
				60
			)
			.integer(
				path("glowstone-growth-daily-limit"),
				label("glowstone-growth-daily-limit"),
				description("glowstone-growth-daily-limit"),
				0,
				TreeSettings.MAX_CATALYST_DAILY_LIMIT,
				1
			)
			.toggle(path("coal-growth"), label("coal-growth"), description("coal-growth"))
			.integer(
				path("coal-growth-cooldown-seconds"),
				label("coal-growth-cooldown-seconds"),
				description("coal-growth-cooldown-seconds"),
				0,
				TreeSettings.MAX_CATALYST_COOLDOWN_SECONDS,
				60
			)
			.integer(
				path("coal-growth-daily-limit"),
				label("coal-growth-daily-limit"),
				description("coal-growth-daily-limit"),
				0,
				TreeSettings.MAX_CATALYST_DAILY_LIMIT,
				1
			)
			.integer(
				path("coal-costs.normal"),
				label("coal-costs.normal"),
				description("coal-costs.normal"),
				1,
				64,
				1
			)
			.integer(
				path("coal-costs.medium"),
				label("coal-costs.medium"),
				description("coal-costs.medium"),
				1,
				64,
				1
			)
			.integer(
				path("coal-costs.giant"),
				label("coal-costs.giant"),
				description("coal-costs.giant"),
				1,
				64,
				1
			)
			.integer(
				path("coal-costs.colossal"),
				label("coal-costs.colossal"),
				description("coal-costs.colossal"),
				1,
				64,
				1
			)
			.integer(
				path("coal-costs.hedge"),
				label("coal-costs.hedge"),
				description("coal-costs.hedge"),
				1,
				64,
				1
			)
			.toggle(path("fire-protect-trunks"), label("fire-protect-trunks"), description("fire-protect-trunks"))
			.toggle(path("spruce-ground"), label("spruce-ground"), description("spruce-ground"))
			.toggle(path("spruce-snow"), label("spruce-snow"), description("spruce-snow"))
			.toggle(path("spruce-snow-cold-only"), label("spruce-snow-cold-only"), description("spruce-snow-cold-only"))
			.toggle(path("pale-oak-hearts"), label("pale-oak-hearts"), description("pale-oak-hearts"))
			.toggle(path("pale-oak-hearts-in-planted-trees"), label("pale-oak-hearts-in-planted-trees"), description("pale-oak-hearts-in-planted-trees"))
			.decimal(
				path("pale-oak-heart-planted-percent"),
				label("pale-oak-heart-planted-percent"),
				description("pale-oak-heart-planted-percent"),
				0.0,
				100.0,
				0.5
			)
			.decimal(
				path("pale-oak-heart-generated-percent"),
				label("pale-oak-heart-generated-percent"),
				description("pale-oak-heart-generated-percent"),
				0.0,
				100.0,
				0.5
			)
			.toggle(path("jungle-cocoa"), label("jungle-cocoa"), description("jungle-cocoa"))
			.decimal(
				path("jungle-cocoa-percent"),
				label("jungle-cocoa-percent"),
				description("jungle-cocoa-percent"),
				0.0,
				100.0,
				5.0
			)
			.toggle(path("fire-protect-crowns"), label("fire-protect-crowns"), description("fire-protect-crowns"))
			.integer(
				path("garden-regrowth-seconds"),
				label("garden-regrowth-seconds"),
				description("garden-regrowth-seconds"),
				10,
				86_400,
				1
			)
			.section(SECTION_ID, "CustomTrees", this.lang.ref("settings.section-description"), PERMISSION, this::afterSave);
	}

	/**
	 * Gives the absolute config path inside the "settings" subtree, the same subtree that snapshot
	 * reads and afterSave restores.
	 */
	private static String path(String name) {
		return "settings." + name;
	}

	/**
	 * Keys take the form settings.<name>.label; for a dotted name such as coal-costs.giant the key
	 * is settings.coal-costs.giant.label.
	 */
	private String label(String name) {
		return this.lang.ref("settings." + name + ".label");
	}

	private String description(String name) {
		return this.lang.ref("settings." + name + ".description");
	}

	/**
	 * Setting names without the "settings." prefix, each also registered in section() but listed
	 * here in another order.
	 */
	static final List<String> SETTING_NAMES = List.of(
		"spruce-ground",
		"spruce-snow",
		"spruce-snow-cold-only",
			"pale-oak-hearts",
			"pale-oak-hearts-in-planted-trees",
				"pale-oak-heart-planted-percent",
				"pale-oak-heart-generated-percent",
			"jungle-cocoa",
			"jungle-cocoa-percent",
		"custom-player-grown-trees",
		"connected-shrubs-and-hedges",
		"replace-generated-trees",
		"replacement-chance",
		"generated-tree-scan-depth",
		"new-chunk-post-processing",
		"new-chunk-post-process-delay-ticks",
		"giant-3x3-saplings",
		"natural-3x3-growth",
		"bonemeal-3x3-growth",
		"giant-min-height",
		"giant-max-height",
		"giant-canopy-radius",
		"giant-world-form-percent",
		"colossal-5x5-saplings",
		"natural-5x5-growth",
		"bonemeal-5x5-growth",
		"colossal-min-height",
		"colossal-max-height",
		"colossal-canopy-radius",
		"colossal-world-form-percent",
		"glowstone-growth",
		"glowstone-xp-cost",
		"glowstone-leaves-per-block",
		"glowstone-max-blocks",
		"glowstone-dark-light-level",
		"glowstone-growth-cooldown-seconds",
		"glowstone-growth-daily-limit",
		"coal-growth",
		"coal-growth-cooldown-seconds",
		"coal-growth-daily-limit",
		"coal-costs.normal",
		"coal-costs.medium",
		"coal-costs.giant",
		"coal-costs.colossal",
		"coal-costs.hedge",
		"fire-protect-trunks",
		"fire-protect-crowns",
			"garden-regrowth-seconds"
	);
}
