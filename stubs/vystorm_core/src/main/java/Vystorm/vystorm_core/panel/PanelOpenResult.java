// Stand-in for vystorm_core (replacement written from CustomTrees' calls): how Panels.open showed a panel.
package Vystorm.vystorm_core.panel;

/** NONE: nothing shown; PANEL: the page is shown; FALLBACK: its fallback ran. */
public enum PanelOpenResult {
    NONE, PANEL, FALLBACK
}
