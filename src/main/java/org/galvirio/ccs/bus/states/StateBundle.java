package org.galvirio.ccs.bus.states;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The states of a set of components, by component name.
 */
public class StateBundle implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Enum<?>> states = new LinkedHashMap<>();

    public void setComponentState(String component, Enum<?> state) {
        states.put(component, state);
    }

    /**
     * @return a bundle of the entries of this one whose state differs from (or is missing in)
     * the previous one
     */
    public StateBundle diffState(StateBundle previous) {
        StateBundle diff = new StateBundle();
        states.forEach((component, state) -> {
            if (previous.states.get(component) != state) {
                diff.setComponentState(component, state);
            }
        });
        return diff;
    }

    /**
     * @return the components whose state is of the given enum class, with that state
     */
    public <T extends Enum<T>> Map<String, T> getComponentsWithState(Class<T> stateClass) {
        Map<String, T> out = new LinkedHashMap<>();
        states.forEach((component, state) -> {
            if (stateClass.isInstance(state)) {
                out.put(component, stateClass.cast(state));
            }
        });
        return out;
    }
}
