// Stand-in for vystorm_core (replacement written from CustomTrees' calls): groups of the main menu.
package Vystorm.vystorm_core._uiMethods.menu;

import java.util.Locale;

/** Main-menu groups; {@link #group()} is the key handed to {@code gui().registerMenu}. */
public enum MenuCategory {
    CHARACTER, BUILDING;

    public String group() {
        return name().toLowerCase(Locale.ROOT);
    }
}
