package org.galvirio.ccs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.description.groovy.CCSBuilder;

import groovy.lang.Binding;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyShell;
import groovy.util.DelegatingScript;

/**
 * Builds subsystems from Groovy descriptions.
 */
public class BootUtils {

    /**
     * Runs the Groovy description named by the "descriptionName" build argument (a file, else
     * that file with ".groovy" added, else a class-path resource) with a new {@link CCSBuilder}
     * as its delegate and the build arguments as its variables. The alias is applied later, by
     * {@link #getSubsystemFromLookup(ComponentLookup, String)}.
     *
     * @return the component lookup built by the description, holding the build arguments
     */
    public static ComponentLookup buildComponentLookupFromDescription(Map<String, String> buildArgs, String alias) {
        String descriptionName = buildArgs.get("descriptionName");
        CompilerConfiguration configuration = new CompilerConfiguration();
        configuration.setScriptBaseClass(DelegatingScript.class.getName());
        GroovyShell shell = new GroovyShell(BootUtils.class.getClassLoader(), new Binding(new HashMap<>(buildArgs)), configuration);
        DelegatingScript script;
        try {
            script = (DelegatingScript) shell.parse(new GroovyCodeSource(findDescription(descriptionName)));
        } catch (IOException e) {
            throw new RuntimeException("Cannot read description " + descriptionName, e);
        }
        CCSBuilder builder = new CCSBuilder();
        script.setDelegate(builder);
        script.run();
        ComponentLookup lookup = builder.getComponentLookup();
        lookup.setBuildArgs(buildArgs);
        return lookup;
    }

    private static URL findDescription(String descriptionName) throws IOException {
        for (String name : new String[] {descriptionName, descriptionName + ".groovy"}) {
            if (new File(name).isFile()) {
                return new File(name).toURI().toURL();
            }
        }
        for (String name : new String[] {descriptionName, descriptionName + ".groovy"}) {
            URL resource = BootUtils.class.getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
            if (resource != null) {
                return resource;
            }
        }
        throw new IllegalArgumentException("No description found for " + descriptionName);
    }

    /**
     * The subsystem of a lookup: its top component when that is a Subsystem, else a new worker
     * subsystem named after the top node. The alias, when not null, becomes its name. The
     * subsystem takes the lookup and is built.
     */
    public static Subsystem getSubsystemFromLookup(ComponentLookup lookup, String alias) {
        ComponentNode top = lookup.getTopComponentNode();
        Subsystem subsystem = top.getComponent() instanceof Subsystem ? (Subsystem) top.getComponent()
                : new Subsystem(top.getKey(), AgentType.WORKER);
        if (alias != null) {
            subsystem.setName(alias);
        } else if (subsystem.getName() == null) {
            subsystem.setName(top.getKey());
        }
        subsystem.setComponentLookup(lookup);
        subsystem.build();
        return subsystem;
    }

    public static Subsystem getSubsystemFromFile(String description) {
        return getSubsystemFromFile(description, null, null);
    }

    /**
     * Builds the subsystem of a description, with an optional startup configuration and alias.
     */
    public static Subsystem getSubsystemFromFile(String description, String startupConfig, String alias) {
        Map<String, String> buildArgs = new HashMap<>();
        buildArgs.put("descriptionName", description);
        if (startupConfig != null) {
            buildArgs.put("startupConfig", startupConfig);
        }
        return getSubsystemFromLookup(buildComponentLookupFromDescription(buildArgs, alias), alias);
    }
}
