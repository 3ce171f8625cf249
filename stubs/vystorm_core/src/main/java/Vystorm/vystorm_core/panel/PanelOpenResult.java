// Stand-in for vystorm_core (replacement written from CustomTrees' calls): how Panels.open showed a panel.
package Vystorm.vystorm_core.panel;

/** NONE: nothing shown; PANEL / DIALOG: the page is shown (DIALOG when its spec allows the dialog form); FALLBACK: its fallback ran. */
public enum PanelOpenResult {
    NONE, PANEL, DIALOG, FALLBACK
}
