// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the answer of a panel callback.
package Vystorm.vystorm_core.panel;

/** An error keeps the panel open and shows the message; a success message is shown as well. */
public record Result(boolean success, String message) {
    public static Result ok() { return new Result(true, null); }
    public static Result ok(String message) { return new Result(true, message); }
    public static Result error(String message) { return new Result(false, message); }
}
