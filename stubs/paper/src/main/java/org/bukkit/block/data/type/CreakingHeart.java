// Stand-in for the Paper API (not Paper).
package org.bukkit.block.data.type;

import org.bukkit.block.data.Orientable;

public interface CreakingHeart extends Orientable {

    void setCreakingHeartState(State state);

    void setNatural(boolean natural);

    enum State {
        UPROOTED, DORMANT
    }
}
