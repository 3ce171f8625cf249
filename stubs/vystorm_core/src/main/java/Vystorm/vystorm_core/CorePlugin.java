// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the plug-in that binds the API.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core.lang.Lang;
import org.bukkit.plugin.java.JavaPlugin;

public final class CorePlugin extends JavaPlugin {
    private static volatile CorePlugin instance;
    private volatile API api;
    private Lang lang;

    /** The enabled Core, or null. */
    public static CorePlugin instance() {
        return instance;
    }

    API api() {
        return api;
    }

    /** Core's own texts (lang/en.yml in this jar). */
    public Lang lang() {
        return lang;
    }

    @Override
    public void onEnable() {
        // Set first: the services may look the Core up while they are built. CoreApi.api() stays
        // empty until the API is complete.
        instance = this;
        lang = Lang.register(this);
        api = new API(this);
    }

    @Override
    public void onDisable() {
        if (api != null) api.close();
        api = null;
        instance = null;
    }
}
