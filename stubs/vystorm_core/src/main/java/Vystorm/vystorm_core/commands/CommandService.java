// Stand-in for vystorm_core (replacement written from CustomTrees' calls): puts CommandSpec trees in the server's command map.
package Vystorm.vystorm_core.commands;

import Vystorm.vystorm_core.lang.Lang;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class CommandService {
    private final Lang messages;

    public CommandService(Lang messages) {
        this.messages = messages;
    }

    /** The root and its aliases become server commands; the plug-in's Lang localises keywords. */
    public void register(Plugin plugin, Lang lang, CommandSpec spec) {
        Bukkit.getServer().getCommandMap().register(plugin.getName().toLowerCase(Locale.ROOT), new Tree(spec, lang));
    }

    /** Resends the command lists, so visibleWhen answers are asked again. */
    public void refresh() {
        for (Player player : Bukkit.getOnlinePlayers()) player.updateCommands();
    }

    private static boolean allowed(CommandSender sender, CommandSpec node) {
        return node.permission == null || sender.hasPermission(node.permission);
    }

    private final class Tree extends Command {
        private final CommandSpec root;
        private final Lang lang;

        Tree(CommandSpec root, Lang lang) {
            super(root.name);
            setAliases(root.aliases);
            this.root = root;
            this.lang = lang;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            CommandSpec node = root;
            int used = 0;
            StringBuilder path = new StringBuilder("/" + label);
            for (CommandSpec sub; used < args.length && (sub = node.sub(args[used])) != null; used++) {
                node = sub;
                path.append(' ').append(sub.name);
                if (!allowed(sender, node)) {
                    messages.send(sender, "no-permission");
                    return true;
                }
            }
            if (node.playerOnly && !(sender instanceof Player)) {
                messages.send(sender, "players-only");
                return true;
            }
            int given = args.length - used;
            long required = node.args.stream().filter(arg -> !arg.optional).count();
            if (node.executor == null || given > node.args.size() || given < required) {
                messages.send(sender, "usage", "usage", usage(sender, path, node));
                return true;
            }
            node.executor.accept(new CommandContext(sender, lang, values(node, args, used, args.length)));
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            CommandSpec node = root;
            int used = 0;
            for (CommandSpec sub; used < args.length - 1 && (sub = node.sub(args[used])) != null
                    && sub.visible.getAsBoolean() && allowed(sender, sub); used++) {
                node = sub;
            }
            String prefix = args[args.length - 1];
            List<String> options = new ArrayList<>();
            int argIndex = args.length - 1 - used;
            if (argIndex == 0) {
                for (CommandSpec sub : node.subs) {
                    if (sub.visible.getAsBoolean() && allowed(sender, sub)) options.add(sub.name);
                }
            }
            if (argIndex < node.args.size()) {
                var ctx = new CommandContext(sender, lang, values(node, args, used, args.length - 1));
                options.addAll(node.args.get(argIndex).suggestions.apply(ctx, prefix));
            }
            String typed = prefix.toLowerCase(Locale.ROOT);
            return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
        }

        /** Binds args[from..to) to the node's arguments in order. */
        private static Map<String, String> values(CommandSpec node, String[] args, int from, int to) {
            Map<String, String> values = new HashMap<>();
            for (int i = from; i < to && i - from < node.args.size(); i++) values.put(node.args.get(i - from).name, args[i]);
            return values;
        }

        /** "/label sub <a|b> [arg]" with the subcommands this sender may see. */
        private static String usage(CommandSender sender, StringBuilder path, CommandSpec node) {
            List<String> subs = node.subs.stream().filter(sub -> sub.visible.getAsBoolean() && allowed(sender, sub))
                    .map(sub -> sub.name).toList();
            if (!subs.isEmpty()) path.append(" <").append(String.join("|", subs)).append('>');
            for (Arg arg : node.args) path.append(arg.optional ? " [" + arg.name + "]" : " <" + arg.name + ">");
            return path.toString();
        }
    }
}
