// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String fullPath;

    protected MemorySection() {
        // Building a root section on an object that is not a MemoryConfiguration fails with
        // ClassCastException here. Bukkit throws IllegalStateException in that case.
        root = (MemoryConfiguration) this;
        fullPath = "";
    }

    private MemorySection(MemorySection parent, String key) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root.options().copyDefaults() && root.defaults != null
            && root.defaults.get(fullPath, null) instanceof MemorySection defaults) {
            result.putAll(defaults.getValues(deep));
        }
        collect(result, "", deep);
        return result;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        map.forEach((key, value) -> {
            out.put(prefix + key, value);
            if (deep && value instanceof MemorySection section) section.collect(out, prefix + key + ".", true);
        });
    }

    @Override
    public boolean isSet(String path) {
        return (root.options().copyDefaults() ? get(path) : get(path, null)) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection holder = holder(path, false);
        Object value = holder == null ? null : holder.map.get(leaf(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection holder = holder(path, value != null);
        if (holder == null) return;
        if (value == null) holder.map.remove(leaf(path)); else holder.map.put(leaf(path), value);
    }

    public ConfigurationSection createSection(String path) {
        MemorySection holder = holder(path, true);
        MemorySection section = new MemorySection(holder, leaf(path));
        holder.map.put(leaf(path), section);
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = defaultValue(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object object : list) {
                if (object instanceof String || object instanceof Number || object instanceof Boolean || object instanceof Character) {
                    result.add(String.valueOf(object));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object object : list) {
                if (object instanceof Map<?, ?> entry) result.add(entry);
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root.defaults == null) root.defaults = new MemoryConfiguration();
        root.defaults.set(absolute(path), value);
    }

    private Object defaultValue(String path) {
        return root.defaults == null ? null : root.defaults.get(absolute(path), null);
    }

    private String absolute(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    /**
     * The path separator is always '.' in this stub. Bukkit takes the separator from the root's
     * options().pathSeparator().
     */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        for (int start = 0, dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) return null;
                child = new MemorySection(section, key);
                section.map.put(key, child);
            }
            section = (MemorySection) child;
        }
        return section;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
