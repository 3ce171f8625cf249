// Stand-in for vystorm_core (replacement written from CustomTrees' calls): the answer of a web route.
package Vystorm.vystorm_core.web;

import com.google.gson.JsonElement;

public final class WebResponse {
    final JsonElement json;

    private WebResponse(JsonElement json) {
        this.json = json;
    }

    /** 200 with the JSON as body. */
    public static WebResponse json(JsonElement json) {
        return new WebResponse(json);
    }
}
