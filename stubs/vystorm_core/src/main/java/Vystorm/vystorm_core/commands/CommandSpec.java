// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a command tree.
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

public final class CommandSpec {
    final String name;
    final List<String> aliases;
    final Consumer<CommandContext> executor;
    final String permission;
    final boolean playerOnly;
    final BooleanSupplier visible;
    final List<Arg> args;
    final List<CommandSpec> subs;

    private CommandSpec(Builder b) {
        name = b.name;
        aliases = List.copyOf(b.aliases);
        executor = b.executor;
        permission = b.permission;
        playerOnly = b.playerOnly;
        visible = b.visible;
        args = List.copyOf(b.args);
        subs = List.copyOf(b.subs);
    }

    public static Builder command(String name) {
        return new Builder(name);
    }

    /** The subcommand named (or aliased) by the word, or null. */
    CommandSpec sub(String word) {
        for (CommandSpec sub : subs) {
            if (sub.name.equalsIgnoreCase(word) || sub.aliases.stream().anyMatch(word::equalsIgnoreCase)) return sub;
        }
        return null;
    }

    public static final class Builder {
        private final String name;
        private final List<String> aliases = new ArrayList<>();
        private Consumer<CommandContext> executor;
        private String permission;
        private boolean playerOnly;
        private BooleanSupplier visible = () -> true;
        private final List<Arg> args = new ArrayList<>();
        private final List<CommandSpec> subs = new ArrayList<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder aliases(String... names) {
            aliases.addAll(List.of(names));
            return this;
        }

        public Builder executes(Consumer<CommandContext> executor) {
            this.executor = executor;
            return this;
        }

        public Builder sub(String name, UnaryOperator<Builder> body) {
            subs.add(body.apply(new Builder(name)).build());
            return this;
        }

        public Builder permission(String permission) {
            this.permission = permission;
            return this;
        }

        public Builder playerOnly() {
            playerOnly = true;
            return this;
        }

        /** Hides the command from usage lists and tab completion while false; it still runs. */
        public Builder visibleWhen(BooleanSupplier visible) {
            this.visible = visible;
            return this;
        }

        public Builder arg(Arg arg) {
            args.add(arg);
            return this;
        }

        public CommandSpec build() {
            return new CommandSpec(this);
        }
    }
}
