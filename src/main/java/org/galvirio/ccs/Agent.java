package org.galvirio.ccs;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.framework.TreeWalkerUtils;
import org.galvirio.ccs.mbean.MBeanService;
import org.galvirio.ccs.services.AgentService;

/**
 * An agent on the bus, owning a tree of components. {@link #build()} adds the agent services,
 * injects the lookup fields and builds the components; {@link #startAgent()} then initializes and
 * starts them.
 */
public class Agent {

    private String name;
    private final AgentType type;
    private ComponentLookup componentLookup;
    private boolean built = false;

    public Agent(String name, AgentType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AgentInfo getAgentInfo() {
        return new AgentInfo(name, type);
    }

    public ComponentLookup getComponentLookup() {
        return componentLookup;
    }

    public void setComponentLookup(ComponentLookup componentLookup) {
        this.componentLookup = componentLookup;
    }

    /**
     * The agent service of the given class, or null when the agent has none.
     */
    public <T> T getAgentService(Class<T> serviceClass) {
        for (ComponentNode node : componentLookup.getTopComponentNode().getChildren()) {
            if (node.getComponent() instanceof AgentService && serviceClass.isInstance(node.getComponent())) {
                return serviceClass.cast(node.getComponent());
            }
        }
        return null;
    }

    /**
     * Builds the agent once: the component tree (the agent alone when no lookup was set), the
     * agent services and the MBean service under its top node, the injection of the lookup
     * fields, the startup configuration, and the build of every component.
     */
    public synchronized void build() {
        if (built) {
            return;
        }
        built = true;
        if (componentLookup == null) {
            componentLookup = new ComponentLookup(new ComponentNode(null, name, this));
        }
        ComponentNode top = componentLookup.getTopComponentNode();
        for (AgentService service : ServiceLoader.load(AgentService.class)) {
            if (service.startForAgent(getAgentInfo())) {
                componentLookup.addComponentNodeToLookup(top.getKey(), new ComponentNode(top, service.getAgentServiceName(), service));
            }
        }
        new MBeanService(this);
        List<Object> components = getComponents(Object.class);
        TreeWalkerUtils.proceduralNodeWalk(componentLookup, null, n -> inject(n.getComponent(), n.getKey(), components), null);
        if (top.getComponent() != this) {
            inject(this, null, components);
        }
        getAgentService(ConfigurationService.class).loadStartupConfiguration();
        getComponents(HasLifecycle.class).forEach(HasLifecycle::build);
    }

    /**
     * Builds the agent if not done yet, then initializes and starts its services and components,
     * and calls {@link #onStart()}.
     */
    public void startAgent() {
        build();
        getComponents(ServiceLifecycle.class).forEach(ServiceLifecycle::preInit);
        getComponents(HasLifecycle.class).forEach(HasLifecycle::init);
        getComponents(ServiceLifecycle.class).forEach(ServiceLifecycle::preStart);
        getComponents(HasLifecycle.class).forEach(HasLifecycle::start);
        onStart();
    }

    /**
     * Called last by {@link #startAgent()}.
     */
    protected void onStart() {
    }

    /**
     * The components of the given type in tree order; the agent counts first when it is not in
     * the tree.
     */
    <T> List<T> getComponents(Class<T> type) {
        List<Object> components = new ArrayList<>();
        TreeWalkerUtils.proceduralNodeWalk(componentLookup, null, n -> components.add(n.getComponent()), null);
        if (components.stream().noneMatch(c -> c == this)) {
            components.add(0, this);
        }
        return components.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    private void inject(Object component, String key, List<Object> components) {
        for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Object value;
                if (field.isAnnotationPresent(LookupName.class)) {
                    value = key;
                } else if (field.isAnnotationPresent(LookupField.class) && field.getType() == List.class) {
                    Class<?> elementType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    value = components.stream().filter(elementType::isInstance).collect(Collectors.toList());
                } else if (field.isAnnotationPresent(LookupField.class)) {
                    value = components.stream().filter(field.getType()::isInstance).findFirst().orElse(null);
                } else {
                    continue;
                }
                if (value != null) {
                    try {
                        field.setAccessible(true);
                        field.set(component, value);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Cannot inject field " + field + " of " + key, e);
                    }
                }
            }
        }
    }
}
