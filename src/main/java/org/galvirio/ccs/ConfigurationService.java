/*
 * Registers the configuration parameters of every component in an agent's tree, loads their
 * startup values from properties files, and can write the loaded values back out. Agent.build
 * calls loadStartupConfiguration only after injecting the agent field, so that field is set before
 * it is read. That method first registers one handler per tree node in handlerSet, then loads
 * values from either an initial file or per-category tagged properties, and finally saves them
 * when asked. getConfigurationInfo reads back from the same handlerSet, so it reflects whatever
 * was loaded.
 */
package org.galvirio.ccs;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.config.ConfigurationHandlerSet;
import org.galvirio.ccs.config.ConfigurationWriterProvider;
import org.galvirio.ccs.config.LocalConfigurationDAO;
import org.galvirio.ccs.config.SingleCategoryTag;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.framework.ConfigurationServiceException;
import org.galvirio.ccs.framework.TreeWalkerUtils;
import org.galvirio.ccs.services.AgentService;

/**
 * Agent service holding the configuration parameters of every component of the agent, and loading
 * their startup values from properties files.
 */
public class ConfigurationService implements AgentService, ServiceLifecycle {

    private static final Logger LOG = Logger.getLogger(ConfigurationService.class.getName());

    /**
     * Prefix of a startup configuration that names an initial configuration file, not a tag.
     */
    private static final String INITIAL_CONFIGURATION = "(_initialConfiguration_)";

    /**
     * Agent.build fills this by injection with the first Agent among the components in tree order;
     * loadStartupConfiguration and getConfigurationInfo read it without a null check.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private Agent agent;

    /**
     * This is the only state shared between the methods: loadStartupConfiguration registers
     * handlers and loads values into it, and getConfigurationInfo reads from it.
     */
    private final ConfigurationHandlerSet handlerSet = new ConfigurationHandlerSet();

    @Override
    public String getAgentServiceName() {
        return "configurationService";
    }

    /**
     * Registers the parameters of every component of the lookup and sets them from the startup
     * configuration of the build arguments; saves them afterwards when asked to.
     */
    public void loadStartupConfiguration() {
        ComponentLookup lookup = agent.getComponentLookup();
        // Registration must come before loading, because the category loop below reads
        // getCategorySet from the registered handlers. Each node is registered under its key and
        // path.
        TreeWalkerUtils.proceduralNodeWalk(lookup, null,
                n -> handlerSet.addConfigurationHandlerForObject(n.getKey(), n.getPath(), n.getComponent()), null);
        Map<String, String> buildArgs = lookup.getBuildArgs();
        String startupConfig = buildArgs.get("startupConfig");
        String initialFile = null;
        try {
            // A value like "(_initialConfiguration_)/tmp/a.properties" gives initialFile
            // "/tmp/a.properties". A bare prefix gives an empty name, so nothing is loaded.
            if (startupConfig != null && startupConfig.startsWith(INITIAL_CONFIGURATION)) {
                initialFile = startupConfig.substring(INITIAL_CONFIGURATION.length());
                if (!initialFile.isEmpty()) {
                    Properties props = new Properties();
                    try (Reader reader = Files.newBufferedReader(new File(initialFile).toPath(), StandardCharsets.UTF_8)) {
                        props.load(reader);
                    }
                    LOG.log(Level.INFO, "Loading initial configuration {0}", initialFile);
                    handlerSet.load(props);
                }
            } else {
                ConfigurationWriterProvider provider = new ConfigurationWriterProvider(agent.getName());
                for (String category : handlerSet.getCategorySet()) {
                    // Without startupConfig, each category uses its own default tag; a given
                    // startupConfig is used as the tag for every category. A null tag or null
                    // properties skips the category.
                    String tag = startupConfig != null ? startupConfig : SingleCategoryTag.getDefaultForCategory(category);
                    Properties props = tag == null ? null : provider.getConfigurationProperties(tag, category);
                    if (props != null) {
                        LOG.log(Level.INFO, "Loading configuration of category {0} with tag {1}", new Object[]{category, tag});
                        handlerSet.load(props);
                    }
                }
            }
            // Saving runs after loading, so the file holds the loaded values sorted by parameter.
            // It targets the named initial file, else "<agent>_initialConfiguration.properties"
            // resolved by ConfigurationWriterProvider.
            if ("true".equals(buildArgs.get("saveInitialConfiguration"))) {
                File file = initialFile != null && !initialFile.isEmpty() ? new File(initialFile)
                        : ConfigurationWriterProvider.getConfigurationFile(agent.getName() + "_initialConfiguration.properties");
                try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8)) {
                    getConfigurationInfo().getAllParameterInfo().stream()
                            .sorted(LocalConfigurationDAO.configurationParameterComparator)
                            .forEach(p -> writer.println(LocalConfigurationDAO.toPropertyString(p)));
                }
                LOG.log(Level.INFO, "Saved initial configuration to {0}", file);
            }
        } catch (IOException e) {
            // Read and write failures alike are wrapped; the message names startupConfig, which
            // may be null.
            throw new ConfigurationServiceException("Cannot load the startup configuration " + startupConfig, e);
        }
    }

    /**
     * The parameters of every component, with their current values.
     */
    public ConfigurationInfo getConfigurationInfo() {
        // The info is rebuilt from handlerSet on each call, under the agent's name.
        return handlerSet.initialize(agent.getName());
    }
}
