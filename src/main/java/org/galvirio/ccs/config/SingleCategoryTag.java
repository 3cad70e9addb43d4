package org.galvirio.ccs.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default configuration tag of each category, used at startup when no tag is given.
 */
public class SingleCategoryTag {

    private static final Map<String, String> DEFAULT_TAGS = new ConcurrentHashMap<>();

    public static void setDefaultForCategory(String category, String tag) {
        DEFAULT_TAGS.put(category, tag);
    }

    /**
     * Returns null when no default tag is set for the category.
     */
    public static String getDefaultForCategory(String category) {
        return DEFAULT_TAGS.get(category);
    }
}
