/*
 * Collects, for each component, its @ConfigurationParameter fields paired with any one-argument
 * @ConfigChanger method, kept as Parameter records in the order they were added. initialize reads
 * the current values into a ConfigurationInfo. load parses each property's text by the changer's
 * parameter type or else the field's generic type, checks maxLength, then calls the changer or
 * writes the field. Components must be added before initialize or load can see them.
 */
package org.galvirio.ccs.config;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.ConfigurationParameterInfo;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.framework.ConfigurationServiceException;
import org.galvirio.ccs.framework.annotations.ConfigChanger;

/**
 * The {@code @ConfigurationParameter} fields of a set of components: reads their current values
 * and sets them from properties keyed {@code path/name}, through their {@code @ConfigChanger}
 * method when they have one.
 */
public class ConfigurationHandlerSet {

    private static final Logger LOG = Logger.getLogger(ConfigurationHandlerSet.class.getName());

    /**
     * Converters that throw on a value they cannot convert instead of using a default.
     */
    private static final ConvertUtilsBean CONVERTER = new ConvertUtilsBean();

    static {
        // Registers the standard converters to throw on text they cannot convert rather than fall
        // back to a default, so "abc" for an int parameter makes load fail.
        CONVERTER.register(true, false, 0);
    }

    private final List<Parameter> parameters = new ArrayList<>();

    /**
     * Adds the {@code @ConfigurationParameter} fields of the component, superclasses included.
     */
    public void addConfigurationHandlerForObject(String key, String path, Object component) {
        Map<String, Method> changers = new LinkedHashMap<>();
        List<Field> fields = new ArrayList<>();
        // Walks from the runtime class up through every superclass, so inherited annotated fields
        // and changers are found too.
        for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                ConfigChanger changer = m.getAnnotation(ConfigChanger.class);
                if (changer != null && m.getParameterCount() == 1) {
                    // A changer with an empty propertyName whose name starts with "set" maps to
                    // the rest of the name with its first letter lower-cased, e.g. setMaxRate maps
                    // to "maxRate"; otherwise the annotation's propertyName is used as given.
                    String property = changer.propertyName().isEmpty() && m.getName().startsWith("set")
                            ? Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4)
                            : changer.propertyName();
                    // A subclass's changer comes first and is kept.
                    changers.putIfAbsent(property, m);
                }
            }
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(ConfigurationParameter.class)) {
                    fields.add(f);
                }
            }
        }
        for (Field f : fields) {
            f.setAccessible(true);
            // A changer is linked only when its property equals the field's own name; other
            // changers are not used.
            Method changer = changers.get(f.getName());
            if (changer != null) {
                changer.setAccessible(true);
            }
            parameters.add(new Parameter(path, component, f, changer));
        }
        LOG.log(Level.FINE, "Added {0} configuration parameters of {1} at {2}", new Object[]{fields.size(), key, path});
    }

    /**
     * The categories of all the parameters, sorted.
     */
    public Set<String> getCategorySet() {
        // The TreeSet sorts the categories and drops duplicates; parameters with no category add
        // the default empty string.
        Set<String> categories = new TreeSet<>();
        for (Parameter p : parameters) {
            categories.add(p.annotation.category());
        }
        return categories;
    }

    /**
     * Returns the parameters with their current values as text ({@code toString()}, null when
     * the value is null).
     */
    public ConfigurationInfo initialize(String descriptionName) {
        List<ConfigurationParameterInfo> infos = new ArrayList<>();
        for (Parameter p : parameters) {
            Object value;
            try {
                value = p.field.get(p.component);
            } catch (IllegalAccessException e) {
                throw new ConfigurationServiceException("Cannot read " + p.getPathName() + " of " + descriptionName, e);
            }
            // The type text is the field's generic type name, e.g.
            // "java.util.List<java.lang.String>", even when a changer exists.
            infos.add(new ConfigurationParameterInfo(p.path, p.field.getName(), p.field.getGenericType().getTypeName(),
                    value == null ? null : value.toString(), p.annotation.category(), p.annotation.isFinal()));
        }
        return new ConfigurationInfo(infos);
    }

    /**
     * Sets each parameter whose {@code path/name} is a key of the properties to the value
     * converted from its text.
     */
    public void load(Properties props) {
        for (Parameter p : parameters) {
            String pathName = p.getPathName();
            String text = props.getProperty(pathName);
            // Parameters without a matching key keep their current value.
            if (text == null) {
                continue;
            }
            try {
                // The changer's parameter type is used in preference to the field's, so a changer
                // may accept a different type from the field.
                Type type = p.changer != null ? p.changer.getGenericParameterTypes()[0] : p.field.getGenericType();
                Object value = fromText(text.trim(), type);
                // Counts the entries of a collection, map or array; any other value counts as 0,
                // so maxLength never rejects it. For example, "[a, b, c]" with maxLength 2 gives
                // length 3 and fails.
                int length = value instanceof Collection ? ((Collection<?>) value).size()
                        : value instanceof Map ? ((Map<?, ?>) value).size()
                        : value != null && value.getClass().isArray() ? Array.getLength(value) : 0;
                if (p.annotation.maxLength() > 0 && length > p.annotation.maxLength()) {
                    throw new ConfigurationServiceException(pathName + " has " + length
                            + " entries, more than its maximum length " + p.annotation.maxLength(), null);
                }
                if (p.changer != null) {
                    p.changer.invoke(p.component, value);
                } else {
                    p.field.set(p.component, value);
                }
                LOG.log(Level.FINE, "Configuration parameter {0} set to {1}", new Object[]{pathName, text});
            } catch (ConfigurationServiceException e) {
                // Rethrown unchanged so the maxLength message is not wrapped. Any other failure
                // becomes an exception naming the key and text. The first failure stops the loop,
                // so earlier parameters keep their new values and later ones are not set.
                throw e;
            } catch (Exception e) {
                throw new ConfigurationServiceException("Cannot set " + pathName + " to " + text, e);
            }
        }
    }

    /**
     * Converts text in the form {@code toString()} writes: {@code {k=v, k2=v2}} for a map,
     * {@code [a, b]} for a list, else through the bean converters; empty text is null except for
     * a String.
     */
    private static Object fromText(String text, Type type) {
        // Only the raw class decides the parsing, so map and list elements stay Strings whatever
        // the declared element types are.
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String entry : items(text)) {
                int i = entry.indexOf('=');
                // Each entry is split at its first '=', so "{a=1, b=x=y}" gives a to "1" and b to
                // "x=y"; keys and values are trimmed.
                map.put(entry.substring(0, i).trim(), entry.substring(i + 1).trim());
            }
            return map;
        } else if (List.class.isAssignableFrom(raw)) {
            return new ArrayList<>(items(text));
        } else if (text.isEmpty() && raw != String.class) {
            return null;
        }
        return CONVERTER.convert(text, raw);
    }

    private static List<String> items(String text) {
        // Strips one leading '[' or '{' and one trailing ']' or '}', then splits at commas and the
        // whitespace around them: "[a, b ,c]" gives a, b, c, and "[]" gives an empty list.
        String inner = text.replaceAll("^[\\[{]|[\\]}]$", "").trim();
        return inner.isEmpty() ? Collections.emptyList() : Arrays.asList(inner.split("\\s*,\\s*"));
    }

    private static class Parameter {

        final String path;
        final Object component;
        final Field field;
        final ConfigurationParameter annotation;
        final Method changer;

        Parameter(String path, Object component, Field field, Method changer) {
            this.path = path;
            this.component = component;
            this.field = field;
            this.annotation = field.getAnnotation(ConfigurationParameter.class);
            this.changer = changer;
        }

        String getPathName() {
            // Uses the same path/name form that load looks up as the property key.
            return path + "/" + field.getName();
        }
    }
}
