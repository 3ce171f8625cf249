// Stand-in for vystorm_core (replacement written from CustomTrees' calls): placeholders for other plug-ins' text, and the console command "placeholders".
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.lang.Lang;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PlaceholderService implements PlaceholderInterface {
    private static final Pattern TOKEN = Pattern.compile("%([A-Za-z0-9-]+)_([^%\\s]+)%");

    private final CorePlugin core;
    private final Map<String, PlaceholderNamespace> namespaces = new ConcurrentSkipListMap<>();

    public PlaceholderService(CorePlugin core) {
        this.core = core;
        Bukkit.getServer().getCommandMap().register("vystorm_core", new Command("placeholders") {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (!sender.hasPermission("vystorm_core.placeholders")) sender.sendMessage("You may not use placeholders here.");
                else if (args.length == 1 && args[0].equals("list")) sender.sendMessage(list(sender));
                else if (args.length < 2) sender.sendMessage("placeholders list | placeholders <player> <text...>");
                else {
                    Player player = Bukkit.getPlayerExact(args[0]);
                    sender.sendMessage(player == null ? "No player " + args[0] + " online."
                            : resolve(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
                }
                return true;
            }
        });
    }

    @Override
    public PlaceholderNamespace register(Plugin owner, String namespace) {
        return namespaces.computeIfAbsent(namespace.toLowerCase(Locale.ROOT), id -> new PlaceholderNamespace(owner.getName(), id));
    }

    @Override
    public Optional<PlaceholderNamespace> namespace(String namespace) {
        return Optional.ofNullable(namespaces.get(namespace.toLowerCase(Locale.ROOT)));
    }

    /**
     * Replaces each {@code %<namespace>_...%} in the text as seen by the player (null = nobody).
     * Unknown or invalid placeholders, and those not safe off the main thread, stay as written.
     */
    public String resolve(Player player, String text) {
        boolean mainThread = Bukkit.isPrimaryThread();
        Matcher token = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (token.find()) {
            PlaceholderNamespace namespace = namespaces.get(token.group(1).toLowerCase(Locale.ROOT));
            Object value = null;
            try {
                value = namespace == null ? null : namespace.resolve(player, token.group(2), mainThread);
            } catch (RuntimeException failure) {
                core.getLogger().warning("Placeholder " + token.group() + " failed: " + failure);
            }
            token.appendReplacement(out, Matcher.quoteReplacement(value == null ? token.group() : String.valueOf(value)));
        }
        token.appendTail(out);
        return out.toString();
    }

    private String list(CommandSender viewer) {
        StringBuilder out = new StringBuilder("Placeholders:");
        for (PlaceholderNamespace ns : namespaces.values()) {
            for (PlaceholderValue v : ns.values.values()) {
                out.append("\n %").append(ns.name).append('_').append(v.name).append(v.usage == null ? "" : "_" + v.usage)
                        .append("% (").append(ns.owner).append(v.asyncSafe ? ", async-safe" : "").append(") ")
                        .append(Lang.resolveRef(v.description, viewer));
            }
            ns.rankings.forEach((id, r) -> out.append("\n %").append(ns.name).append("_ranking_").append(id)
                    .append("_<place>_<name|value>% ranking ").append(Lang.resolveRef(r.info().label(), viewer))
                    .append(": ").append(Lang.resolveRef(r.info().description(), viewer)));
        }
        return out.toString();
    }
}
