/*
 * Stores a list of data provider descriptions as a tree of "/"-separated path segments. Each
 * attribute sits on the highest node whose descendants all share its value, and structurally equal
 * sibling subtrees are merged into one node whose names are joined with "+". The constructor works
 * in three stages on a mutable BuilderNode tree: insertion with attribute push-down, bottom-up
 * merging in tryToMergeChildren, then conversion into compact serializable Node objects, with name
 * strings and attribute arrays shared through two build-only caches. getDataProviderInfoForPath
 * and the Iter list iterator rebuild each DataProviderInfo on demand: they walk from root to leaf,
 * overlay attributes, and hand the full path and the leaf's flag to makeDPI. The tree is not
 * changed after construction, and the list view rejects every write.
 */
package org.galvirio.ccs.services;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.DataProviderInfo.Attribute;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * A compressed implementation of a
 * {@link org.galvirio.ccs.bus.data.DataProviderDictionary}.
 */
public final class DataDictionaryCompro implements DataProviderDictionary {

    /**
     * NO_PATH is the default flag of every BuilderNode and stays on inner nodes, so makeDPI
     * returns null for them; the other four sentinels mark null or empty path and key, and makeDPI
     * checks all five before the segment-count cases.
     */
    private static final int NO_PATH = 1000;
    private static final int NULL_PATH = 1001;
    private static final int EMPTY_PATH = 1002;
    private static final int NULL_KEY = 1003;
    private static final int EMPTY_KEY = 1004;
    
    private static final long serialVersionUID = 1L;

    /**
     * Root of the compressed tree. Its name is the empty string, it has no attributes, and its
     * children array is null only when the dictionary was built from an empty list.
     */
    private final Node root;
    /**
     * Number of leaves, which equals the number of input descriptions because a duplicate aborts
     * construction; the list view and the iterator use it as their bound.
     */
    private final int size;

    //These are used to build the dictionary but not afterwards
    private transient HashMap<String, String> stringCache;
    /**
     * Keyed by the builder's attribute maps, so nodes whose maps are equal share one pair of key
     * and value arrays in the final tree.
     */
    private transient Map<Map<Attribute, String>, Map.Entry<Attribute[], String[]>> mapCache;

    public DataDictionaryCompro(DataProviderDictionary other) {
        // Rebuilds by running the list constructor over the other dictionary's descriptions.
        this(other.getDataProviderInfos());
    }

    public DataDictionaryCompro(List<DataProviderInfo> data) {

        int size = 0;
        BuilderNode builderRoot = new BuilderNode(null, Collections.emptyMap());

        for (DataProviderInfo d : data) {
            String[] path = d.getFullPath().split("/");
            Map<Attribute, String> att = new HashMap<>();

            for (Attribute a : d.getAttributes()) {
                att.put(a, d.getAttributeValue(a));
            }

            BuilderNode parent = builderRoot;

            // Every segment but the last becomes an inner node, and the last names the leaf, so
            // "a/b/c" gives inner nodes a and b and leaf c.
            for (int i = 0; i < path.length - 1; i++) {

                //find the child node corresponding to the first name
                String name = path[i];
                BuilderNode child = parent.children.get(name);

                //If the child is null make one using all the attributes from 
                //the path.
                if (child == null) {
                    child = new BuilderNode(name, att);
                    parent.children.put(name, child);
                    //the node keeps its own copy, so the map can be cleared.
                    att.clear();
                } else {

                    //Check if the path's attributes match the node's attributes. 
                    Iterator<Map.Entry<Attribute, String>> it = child.att.entrySet().iterator();
                    // Only the node's own attributes are walked; attributes the description has
                    // but the node lacks stay in att and travel further down. Example: a/x with
                    // unit V creates node a holding unit V; a later a/y with unit A mismatches, so
                    // a drops unit, leaf x gets V, and A stays in att for leaf y.
                    while (it.hasNext()) {
                        Map.Entry<Attribute, String> e = it.next();
                        Attribute key = e.getKey();

                        String oldValue = e.getValue();
                        String newValue = att.get(key);

                        if (Objects.equals(oldValue, newValue)) {
                            //remove from the dpi's map so we don't re test it
                            att.remove(key);
                        } else {
                            //Mismatch on at least one attribute.
                            //Push it down to the children and remove it from this node.
                            it.remove();
                            // Descendants that were already inserted receive the old value so
                            // their lookups still see it, while the current description's own
                            // value stays in att.
                            child.children.values().forEach((node) -> node.att.put(key, oldValue));
                            child.leaves.values().forEach((node) -> node.att.put(key, oldValue));
                        }
                    }
                }
                parent = child;
            }

            //Each DPI must be unique
            String lastName = path[path.length - 1];
            // Whatever attributes no inner node kept end up on the leaf.
            BuilderNode leaf = new BuilderNode(lastName, att);
            // Leaves and inner children are separate maps, so a leaf may share its name with an
            // inner node, as with "a/b" and "a/b/c".
            if (parent.leaves.put(lastName, leaf) != null) {
                throw new RuntimeException("Duplicate path: " + d.getFullPath());
            } else {
                size++;

                //Set the key flag
                String p = d.getPath();
                String k = d.getKey();
                // The flag lets makeDPI rebuild path and key from the full path alone. For path
                // "a/b/c" with key "b/c" the flag is 2. For key "c" with path "a/b" or "a/bc", the
                // key is not a whole-segment suffix, so the flag is -1.
                if (p == null) {
                    leaf.keyFlag = NULL_PATH;
                } else if (p.isEmpty()) {
                    leaf.keyFlag = EMPTY_PATH;
                } else if (k == null) {
                    leaf.keyFlag = NULL_KEY;
                } else if (k.isEmpty()) {
                    leaf.keyFlag = EMPTY_KEY;
                } else if (p.equals(k) || p.endsWith("/" + k)) {
                    leaf.keyFlag = k.split("/").length;
                } else {
                    leaf.keyFlag = -k.split("/").length;
                }
            }
        }

        //compress the tree by merging identical nodes at each level
        tryToMergeChildren(builderRoot);

        // The caches exist only while convert runs and are dropped right after; both fields are
        // transient.
        stringCache = new HashMap<>(2048);
        mapCache = new HashMap<>(2048);
        root = convert(builderRoot);
        this.size = size;

        stringCache = null;
        mapCache = null;
    }

    /**
     * Works bottom-up: each child subtree is compressed and hashed first, then equal siblings are
     * merged within the children map and, separately, within the leaves map, so an inner node
     * never merges with a leaf. Parent equality compares children maps keyed by merged names, so
     * two subtrees merge only if their descendants merged the same way.
     */
    private void tryToMergeChildren(BuilderNode node) {
        // The hash starts from the node's own attributes and then folds in each child's subtree
        // hash; it serves only as a quick reject in BuilderNode.equals.
        node.hash = node.att.hashCode();

        if (!node.children.isEmpty() || !node.leaves.isEmpty()) {

            ArrayList<Map<String, BuilderNode>> all = new ArrayList<>(2);
            all.add(node.children);
            all.add(node.leaves);

            for (Map<String, BuilderNode> daughters : all) {

                daughters.values().forEach((child) -> {
                    tryToMergeChildren(child);

                    //compute an additive hash over the whole subtree
                    node.hash = 97 * node.hash + child.hash;
                });

                //more work to be done
                if (!daughters.isEmpty()) {

                    //make a list of the remaining values
                    //try to merge them
                    LinkedList<BuilderNode> nodes = new LinkedList<>(daughters.values());

                    // Pairwise scan, quadratic in the number of siblings: each node taken from the
                    // front absorbs every later node equal to it. Example: leaves x, y and z with
                    // equal attributes and flags end up as one node named [x, y, z].
                    while (!nodes.isEmpty()) {
                        BuilderNode child1 = nodes.pollFirst();
                        Iterator<BuilderNode> it = nodes.iterator();

                        while (it.hasNext()) {
                            BuilderNode child2 = it.next();
                            if (child1.equals(child2)) {
                                //merge 2 into 1 and remove it from the list
                                child1.names.addAll(child2.names);
                                it.remove();

                                //remove 2 from the map
                                child2.names.forEach((name) -> {
                                    // child2 never absorbed anything, because only nodes polled
                                    // from the front do, so its names are exactly the single key
                                    // it is stored under.
                                    daughters.remove(name);
                                });
                            }
                        }
                    }

                    //build merged key for all the merged nodes
                    if (!daughters.isEmpty()) {
                        // Re-keys the surviving nodes by their joined names, such as "x+y+z",
                        // keeping insertion order; the parent's equals compares these keys.
                        LinkedHashMap<String, BuilderNode> temp = new LinkedHashMap<>();
                        daughters.forEach((key, child) -> {
                            String newKey = String.join("+", child.names);
                            temp.put(newKey, child);
                        });

                        daughters.clear();
                        daughters.putAll(temp);
                    }
                }
            }
        }
    }

    /**
     * Inner children come first, then leaves. Leaves always get a null children array. Inner nodes
     * always have a descendant leaf, so they get a non-null array, and lookups rely on this; only
     * the root of an empty dictionary has none.
     */
    private Node convert(BuilderNode builderNode) {
        // Joined names go through the string cache so equal name strings across the tree share one
        // instance.
        String names = String.join("+", builderNode.names);
        names = getStringFromCache(names);

        Map.Entry<Attribute[], String[]> att = getMapFromCache(builderNode.att);

        Node children[] = null;
        if (!builderNode.children.isEmpty() || !builderNode.leaves.isEmpty()) {
            children = new Node[builderNode.children.size() + builderNode.leaves.size()];
            int i = 0;
            for (BuilderNode child : builderNode.children.values()) {
                children[i++] = convert(child);
            }
            for (BuilderNode child : builderNode.leaves.values()) {
                children[i++] = convert(child);
            }
        }

        // Leaves carry their key flag and inner nodes carry NO_PATH, which the iterator uses to
        // tell them apart.
        return new Node(names, att.getKey(), att.getValue(), children, builderNode.keyFlag);
    }

    private String getStringFromCache(String s) {
        // The first string stored stays in the cache, and every later equal string is replaced by
        // it.
        String cached = stringCache.putIfAbsent(s, s);
        return cached == null ? s : cached;
    }

    private Map.Entry<Attribute[], String[]> getMapFromCache(Map<Attribute, String> attMap) {
        // An empty map gives null arrays instead of a shared empty pair; lookups and seek skip a
        // node whose attKeys is null.
        if (attMap.isEmpty()) {
            return new AbstractMap.SimpleImmutableEntry<>(null, null);
        }

        // Found by map equality; builder maps are TreeMaps sorted by attribute, so arrays built
        // from equal maps have the same key order.
        Map.Entry<Attribute[], String[]> att = mapCache.get(attMap);

        if (att == null) {
            int n = attMap.size();
            Attribute keys[] = new Attribute[n];
            String values[] = new String[n];
            int i = 0;
            for (Map.Entry<Attribute, String> e : attMap.entrySet()) {
                keys[i] = e.getKey();
                values[i++] = getStringFromCache(e.getValue());
            }

            att = new AbstractMap.SimpleImmutableEntry<>(keys, values);
            mapCache.put(attMap, att);
        }
        return att;
    }

    @Override
    public List<DataProviderInfo> getDataProviderInfos() {

        // Each call returns a fresh read-only view over the same tree. AbstractSequentialList
        // builds get and the other operations on listIterator, so get(i) walks i elements.
        return new AbstractSequentialList<DataProviderInfo>() {

            @Override
            public ListIterator<DataProviderInfo> listIterator(int index) {
                // index may equal size, which gives an iterator positioned after the last element.
                if (index < 0 || index > size) {
                    throw new IndexOutOfBoundsException();
                }

                ListIterator<DataProviderInfo> it = new Iter();

                while (index-- > 0) {
                    it.next();
                }

                return it;
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    @Override
    public DataProviderInfo getDataProviderInfoForPath(String path) {

        // The map fills from root to leaf, and put lets a deeper node's value replace an earlier
        // one for the same attribute.
        Map<Attribute, String> att = new LinkedHashMap<>();

        String ss[] = path.split("/");

        Node parent = root;
        //an empty dictionary has no children to look into
        if (parent.children == null) {
            return null;
        }

        int n = ss.length;

        for (String name : ss) {
            Node child = null;
            // n counts the segments still left, so this branch handles every segment except the
            // last.
            if (--n > 0) {
                // A non-final segment must match an inner node, found by scanning forward through
                // the inner-first array; a leaf with the same name is passed over.
                for (Node node : parent.children) {
                    if (node.containsName(name) && node.children != null) {
                        child = node;
                        break;
                    }
                }
            } else {
                // The final segment must match a leaf, and scanning backward reaches the leaves
                // first because they sit at the end. If the name exists only as an inner node, the
                // result is null.
                int i = parent.children.length;
                while (i > 0) {
                    Node node = parent.children[--i];
                    if (node.containsName(name) && node.children == null) {
                        child = node;
                        break;
                    }
                }
            }

            if (child == null) {
                return null;
            } else {
                if (child.attKeys != null) {
                    for (int i = 0; i < child.attKeys.length; i++) {
                        att.put(child.attKeys[i], child.attValues[i]);
                    }
                }
                parent = child;
            }
        }
        return makeDPI(path, parent.keyFlag, att);
    }

    @Deprecated
    public Set<String> getGroups() {
        // Every description belongs to the one group named by the empty string.
        return Collections.singleton("");
    }

    @Deprecated
    public List<DataProviderInfo> getDataProviderDescriptionsForGroup(String group) {
        // Only the empty-string group is recognised; null or any other name gives an empty list.
        return group != null && group.isEmpty() ? getDataProviderInfos() : Collections.emptyList();
    }

    @Deprecated
    public CCSTimeStamp getCCSTimeStamp() {
        // Gives the time of the call, not the time of construction, since the dictionary holds no
        // timestamp.
        return CCSTimeStamp.currentTime();
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Rebuilds a description from its full path. A sentinel flag chooses a null or empty path or
     * key. Otherwise a positive flag counts the key's segments at the end of the unchanged full
     * path, and a negative flag splits the segments between path and key. Example: "a/b/c" with 2
     * gives path "a/b/c" and key "b/c"; with -1 it gives path "a/b" and key "c"; with 3 both are
     * "a/b/c".
     */
    private static DataProviderInfo makeDPI(String fullPath, int keyFlag, Map<Attribute, String> attributes) {

        switch (keyFlag) {
            case NO_PATH:
                return null;
            case NULL_PATH:
                return new DataProviderInfo(null, fullPath, attributes);
            case EMPTY_PATH:
                return new DataProviderInfo("", fullPath, attributes);
            case NULL_KEY:
                return new DataProviderInfo(fullPath, null, attributes);
            case EMPTY_KEY:
                return new DataProviderInfo(fullPath, "", attributes);
            default:
                List<String> ss = Arrays.asList(fullPath.split("/"));
                int n = ss.size();
                if (keyFlag == n) {
                    return new DataProviderInfo(fullPath, fullPath, attributes);
                } else if (keyFlag > 0) {
                    String key = String.join("/", ss.subList(n - keyFlag, n));
                    return new DataProviderInfo(fullPath, key, attributes);
                } else {
                    String path = String.join("/", ss.subList(0, n + keyFlag));
                    String key = String.join("/", ss.subList(n + keyFlag, n));
                    return new DataProviderInfo(path, key, attributes);
                }
        }
    }

    /**
     * Mutable node used only during construction. names grows as equal siblings merge, att keeps
     * only values shared by every description passing through, and inner nodes and leaves sit in
     * separate maps that keep insertion order.
     */
    private static class BuilderNode {

        final List<String> names;
        final Map<Attribute, String> att;
        final LinkedHashMap<String, BuilderNode> children;
        final LinkedHashMap<String, BuilderNode> leaves;
        int keyFlag = NO_PATH;
        /**
         * Subtree hash set by tryToMergeChildren; it is zero until then.
         */
        int hash;

        BuilderNode(String name, Map<Attribute, String> att) {
            this.names = new LinkedList<>();
            if (name != null) {
                names.add(name);
            }
            // The TreeMap sorts entries by attribute, which fixes the order of the arrays convert
            // builds.
            this.att = new TreeMap<>(att);
            children = new LinkedHashMap<>();
            leaves = new LinkedHashMap<>();
        }

        @Override
        public boolean equals(Object obj) {

            if (!(obj instanceof BuilderNode)) {
                return false;
            }
            BuilderNode other = (BuilderNode) obj;

            if (this.hash != other.hash) {
                return false;
            }

            if (this.keyFlag != other.keyFlag) {
                return false;
            }

            if (!Objects.equals(this.att, other.att)) {
                return false;
            }

            if (!Objects.equals(this.children, other.children)) {
                return false;
            }

            return Objects.equals(this.leaves, other.leaves);
        }

        @Override
        public int hashCode() {
            int h = 7;
            h = 73 * h + Objects.hashCode(this.att);
            h = 73 * h + Objects.hashCode(this.children);
            h = 73 * h + Objects.hashCode(this.leaves);
            h = 73 * h + this.keyFlag;
            h = 73 * h + this.hash;
            return h;
        }

    }

    /**
     * Immutable form of a BuilderNode: merged names joined by "+", attributes as parallel key and
     * value arrays that are both null when there are none, and the flag copied from the builder.
     */
    private static class Node implements Serializable {

        final String names;
        final Attribute attKeys[];
        final String attValues[];
        final Node[] children;
        final int keyFlag;

        Node(String names, Attribute[] attKeys, String[] attValues, Node[] children, int keyFlag) {
            this.names = names;
            this.attKeys = attKeys;
            this.attValues = attValues;
            this.children = children;
            this.keyFlag = keyFlag;
        }

        boolean containsName(String name) {
            // The whole string is checked first, which settles unmerged nodes without splitting;
            // otherwise any "+"-separated part may match. Example: "x+y" contains "y" but not "z".
            if (names.equals(name)) {
                return true;
            }

            for (String s : names.split("\\+")) {
                if (name.equals(s)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Walks leaves depth-first with a stack of frames from the root to the current leaf. The
     * cursor rests on the element next() will return, or on the last element once next() has run
     * out. A leaf with merged names, or under merged ancestors, yields one element per expanded
     * path.
     */
    private class Iter implements ListIterator<DataProviderInfo> {

        private int nextIndex;
        /**
         * One frame for each tree level, starting with the root; the fixed length limits how deep
         * a tree the iterator can walk.
         */
        private final IterNode nodes[] = new IterNode[50];
        private int itNodeIndex;

        Iter() {
            nextIndex = 0;
            IterNode itRoot = new IterNode();
            itRoot.node = root;
            itRoot.paths = null;
            itRoot.att = Collections.emptyMap();
            itRoot.pathIndex = -1;
            itRoot.childIndex = 0;
            nodes[0] = itRoot;
            itNodeIndex = 0;
            //an empty dictionary has no children to seek into
            if (size > 0) {
                seek(true);
            }
        }

        @Override
        public boolean hasNext() {
            return nextIndex < size;
        }

        @Override
        public DataProviderInfo next() {

            if (nextIndex == size) {
                throw new NoSuchElementException("No next element");
            }

            IterNode itNode = nodes[itNodeIndex];
            DataProviderInfo out = makeDPI(itNode.paths.get(itNode.pathIndex), itNode.node.keyFlag, itNode.att);

            // Advancing only while elements remain keeps the cursor on the last element, which
            // previous() relies on; stepping past the last leaf would climb beyond the root.
            if (++nextIndex < size) {
                stepForward();
            }

            return out;
        }

        @Override
        public boolean hasPrevious() {
            return nextIndex > 0;
        }

        @Override
        public DataProviderInfo previous() {
            if (nextIndex == 0) {
                throw new NoSuchElementException("No previous element");
            }

            // If nextIndex was size, the cursor already sits on the last element, so only the
            // count drops. Example with size 3: after three next() calls, previous() returns
            // element 2 without moving, and a second previous() steps back to element 1.
            if (nextIndex-- < size) {
                stepBack();
            }

            IterNode itNode = nodes[itNodeIndex];
            return makeDPI(itNode.paths.get(itNode.pathIndex), itNode.node.keyFlag, itNode.att);
        }

        @Override
        public int nextIndex() {
            return nextIndex;
        }

        @Override
        public int previousIndex() {
            return nextIndex - 1;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported by unmodifiable list.");
        }

        @Override
        public void set(DataProviderInfo e) {
            throw new UnsupportedOperationException("Not supported by unmodifiable list.");
        }

        @Override
        public void add(DataProviderInfo e) {
            throw new UnsupportedOperationException("Not supported by unmodifiable list.");
        }

        private void stepBack() {

            IterNode itNode = nodes[itNodeIndex];

            // pathIndex is decremented in either case. Only when it was already on the first path
            // does the walk climb to an ancestor that still has an earlier child and descend to
            // that subtree's last element.
            if (itNode.pathIndex-- == 0) {

                //find an ancestor that is not at its first child
                do {
                    itNode = nodes[--itNodeIndex];
                } while (itNode.childIndex <= 0);

                //go to the previous child
                itNode.childIndex--;

                seek(false);
                return;
            }
        }

        private void stepForward() {

            IterNode itNode = nodes[itNodeIndex];
            // Moves to the next expanded path of the same leaf. When its paths run out, the walk
            // climbs to the nearest ancestor with a later child and descends to that subtree's
            // first element.
            if (++itNode.pathIndex == itNode.paths.size()) {

                //find an ancestor that is not at its last child
                do {
                    // The leaf frame is dropped at once; callers step only when another element
                    // exists in that direction, so the climb stops at or below the root.
                    itNode = nodes[--itNodeIndex];
                } while (itNode.childIndex >= itNode.node.children.length - 1);

                //go to the next child
                itNode.childIndex++;

                seek(true);
                return;
            }
        }

        /**
         * Pushes a frame for the parent's current child, then keeps descending, to the first child
         * going forward or the last going backward, until a leaf is reached, where pathIndex lands
         * on its first or last path.
         */
        private void seek(boolean forward) {

            IterNode itParent = nodes[itNodeIndex];

            Node child = itParent.node.children[itParent.childIndex];

            //make a new iterator
            IterNode itChild = new IterNode();
            nodes[++itNodeIndex] = itChild;

            //set for the node
            itChild.node = child;

            //set paths
            String names[] = child.names.split("\\+");

            // Paths are the cross product of the parent's paths and this node's names, with parent
            // paths in the outer loop. Example: parent paths [a, b] and names x+y give [a/x, a/y,
            // b/x, b/y]. The root frame has null paths, so first-level names stand alone.
            if (itParent.paths == null) {
                itChild.paths = new ArrayList<>(Arrays.asList(names));
            } else {
                itChild.paths = new ArrayList<>(itParent.paths.size() * names.length);
                for (String path : itParent.paths) {
                    for (String name : names) {
                        itChild.paths.add(path + "/" + name);
                    }
                }
            }

            //set attributes
            itChild.att = new LinkedHashMap<>(Attribute.values().length * 2);
            // Each frame copies its parent's attributes and overlays its own, so a deeper value
            // wins, as in getDataProviderInfoForPath.
            itChild.att.putAll(itParent.att);

            if (child.attKeys != null) {
                for (int i = 0; i < child.attKeys.length; i++) {
                    itChild.att.put(child.attKeys[i], child.attValues[i]);
                }
            }

            if (child.keyFlag == NO_PATH) {
                itChild.pathIndex = -1;
                itChild.childIndex = forward ? 0 : child.children.length - 1;
                seek(forward);
            } else {
                itChild.pathIndex = forward ? 0 : itChild.paths.size() - 1;
                itChild.childIndex = -1;
            }
        }

    }

    /**
     * One stack frame: paths and att hold the full paths and attributes gathered down to node. An
     * inner frame uses childIndex with pathIndex -1, and a leaf frame uses pathIndex with
     * childIndex -1.
     */
    private static class IterNode {

        Node node;
        ArrayList<String> paths;
        Map<Attribute, String> att;
        int childIndex;
        int pathIndex;
    }

}
