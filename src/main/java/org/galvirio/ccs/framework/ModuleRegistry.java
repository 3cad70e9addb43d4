package org.galvirio.ccs.framework;

/**
 * Finds the modules and configurable beans of a modular subsystem by name.
 */
public interface ModuleRegistry {

    /**
     * @param name the bean name (or alias)
     * @return the module of that name
     */
    Module getModule(String name);

    /**
     * @param name the bean name (or alias)
     * @return the configurable of that name
     */
    Configurable getConfigurable(String name);

    /**
     * Registers another name for a module.
     * @param alias the new name
     * @param module the module
     */
    void aliasModule(String alias, Configurable module);
}
