// Stand-in for the Paper API (not Paper): a display entity (shown to clients; the stand-in shows none).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setTransformation(Transformation transformation);

    void setInterpolationDelay(int ticks);

    void setInterpolationDuration(int ticks);

    void setViewRange(float range);

    void setBillboard(Billboard billboard);

    enum Billboard {
        CENTER
    }
}
