/*
 * Keeps a process-wide map from each FortuneType to an enabled flag, plus the module in use, which
 * starts as ARTICLE. The map starts empty, so isModuleEnabled returns false for every module until
 * setModuleEnabled or reset fills it. reset() clears the map and puts false for every FortuneType,
 * so each module then has an explicit false entry. All state is static, so every caller shares it.
 */
package app.modules;

import app.model.FortuneType;

import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModuleRegistry {

    /**
     * Insertion-ordered, so after reset() the keys follow FortuneType declaration order.
     */
    public static final Map<FortuneType, Boolean> moduleStates;

    public static FortuneType currentModule;

    public static final ModuleRegistry INSTANCE = new ModuleRegistry();

    public final void setCurrentModule(FortuneType fortuneType) {
        currentModule = fortuneType;
    }

    public final FortuneType getCurrentModule() {
        return currentModule;
    }

    public final boolean isModuleEnabled(FortuneType module) {
        try {
            Map<FortuneType, Boolean> moduleStates2 = moduleStates;
            // A module with no entry is reported as disabled instead of causing the failure
            // getValue raises for a missing key.
            if (!(moduleStates2 == null || moduleStates2.isEmpty()) && moduleStates.containsKey(module)) {
                return MapsKt.getValue(moduleStates, module).booleanValue();
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The map is cleared first so that entries added by setModuleEnabled do not survive;
     * afterwards every module is false.
     */
    public final void reset() {
        moduleStates.clear();
        for (FortuneType fortuneType : FortuneType.values()) {
            moduleStates.put(fortuneType, false);
        }
    }

    public final void setModuleEnabled(FortuneType module, boolean enabled) {
        // Overwrites any earlier value for the module, and works whether or not reset() has run.
        moduleStates.put(module, enabled);
    }

    static {
        LinkedHashMap moduleStates2 = new LinkedHashMap();
        moduleStates = moduleStates2;
        // ARTICLE is the module in use until setCurrentModule changes it.
        currentModule = FortuneType.ARTICLE;
    }
}
