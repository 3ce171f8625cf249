/*
 * Looks up, once, a reflective handle to an optional expandCrown operation on the structure
 * generator interface, then calls it with the planned tree positions. When the lookup failed,
 * expand does nothing and runs the warning callback only on the first such call of each instance,
 * as the warned flag records.
 */
package at.pelnolin.customtrees;

import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureAccess;
import Vystorm.vystorm_core._advancedMethods.structureGeneratorHandler.StructureGeneratorInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

final class CatalystCrown {
    private final Method expand;
    private boolean warned;

    CatalystCrown(Method expand) {
        this.expand = expand;
    }

    /**
     * Matches the exact parameter types; if no such method exists, the instance holds a null
     * handle instead of failing.
     */
    static CatalystCrown detect() {
        try {
            return new CatalystCrown(StructureGeneratorInterface.class.getMethod("expandCrown",
                    StructureAccess.class, Set.class, int.class, int.class, int.class, double.class));
        } catch (NoSuchMethodException unavailable) {
            return new CatalystCrown(null);
        }
    }

    void expand(StructureGeneratorInterface manager, BufferedTreeAccess plan,
            int baseX, int baseZ, int adultTrunk, double radiusBoost, Runnable warn) {
        if (expand == null) {
            if (!warned) {
                warned = true;
                warn.run();
            }
            return;
        }
        try {
            // The Set argument is the key set of the plan's pending changes.
            expand.invoke(manager, plan, plan.changes().keySet(), baseX, baseZ, adultTrunk, radiusBoost);
        } catch (IllegalAccessException | InvocationTargetException failure) {
            // InvocationTargetException also covers exceptions thrown inside expandCrown, so those
            // surface here wrapped.
            throw new IllegalStateException("expandCrown", failure);
        }
    }
}
