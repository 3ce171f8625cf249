// Stand-in for vystorm_core (replacement written from CustomTrees' calls): a plug-in's set of web routes.
package Vystorm.vystorm_core.web;

import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class WebModule {
    final String id;
    final String title;
    final String description;
    final List<WebRoute> routes;
    /** What a freshly opened page gets, per viewer. */
    final Function<WebContext, Map<String, JsonElement>> snapshot;

    private WebModule(Builder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        routes = List.copyOf(builder.routes);
        snapshot = builder.snapshot;
    }

    /** The id is the first path segment of the module's URLs; the title may be a Lang ref. */
    public static Builder builder(String id, String titleRef) {
        return new Builder(id, titleRef);
    }

    public static final class Builder {
        private final String id;
        private final String title;
        private String description = "";
        private final List<WebRoute> routes = new ArrayList<>();
        private Function<WebContext, Map<String, JsonElement>> snapshot = context -> Map.of();

        private Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder description(String descriptionRef) {
            this.description = descriptionRef;
            return this;
        }

        public Builder route(WebRoute route) {
            routes.add(route);
            return this;
        }

        public Builder snapshot(Function<WebContext, Map<String, JsonElement>> snapshot) {
            this.snapshot = snapshot;
            return this;
        }

        public WebModule build() {
            return new WebModule(this);
        }
    }
}
