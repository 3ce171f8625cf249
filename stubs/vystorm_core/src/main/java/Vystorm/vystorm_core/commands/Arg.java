// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a positional command argument.
package Vystorm.vystorm_core.commands;

import java.util.List;
import java.util.function.BiFunction;

public final class Arg {
    final String name;
    boolean optional;
    BiFunction<CommandContext, String, List<String>> suggestions = (ctx, prefix) -> List.of();

    private Arg(String name) {
        this.name = name;
    }

    /** One word. */
    public static Arg word(String name) {
        return new Arg(name);
    }

    public Arg optional() {
        optional = true;
        return this;
    }

    /** Tab suggestions from the context (earlier arguments readable) and the typed prefix. */
    public Arg suggests(BiFunction<CommandContext, String, List<String>> suggestions) {
        this.suggestions = suggestions;
        return this;
    }
}
