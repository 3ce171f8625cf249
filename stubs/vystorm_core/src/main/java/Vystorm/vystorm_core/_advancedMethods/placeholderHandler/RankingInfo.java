// Stand-in for vystorm_core (replacement written from CustomTrees' calls): how a ranking is shown.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

/** Label and description are Lang refs or plain text. */
public record RankingInfo(String label, String description) {
    public static RankingInfo of(String label, String description) {
        return new RankingInfo(label, description);
    }
}
