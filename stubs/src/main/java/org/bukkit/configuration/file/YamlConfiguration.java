// Stand-in for the Paper 1.21.1 API (on SnakeYAML; comments are not kept); see README.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfigurationOptions options;

    public YamlConfiguration() {}

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return options;
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Values that are not sections go to SnakeYAML's default representer. Bukkit's representer
        // writes ConfigurationSerializable objects as maps with a "==" key.
        String dump = new Yaml(dumper).dump(plain(this));
        if (dump.equals("{}\n")) dump = "";
        String header = options().header();
        if (header == null || header.isEmpty()) return dump;
        StringBuilder text = new StringBuilder();
        for (String line : header.split("\n", -1)) text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        return text.append('\n').append(dump).toString();
    }

    private static Object plain(Object value) {
        if (!(value instanceof MemorySection section)) return value;
        Map<String, Object> result = new LinkedHashMap<>();
        section.getValues(false).forEach((key, child) -> result.put(key, plain(child)));
        return result;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            // SafeConstructor leaves a map with a "==" key as a plain section. Bukkit's
            // constructor deserializes such maps into ConfigurationSerializable objects.
            input = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        getKeys(false).forEach(key -> set(key, null));
        if (input != null) fill(this, (Map<?, ?>) input);
    }

    private static void fill(MemorySection section, Map<?, ?> input) {
        input.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) fill((MemorySection) section.createSection(String.valueOf(key)), child);
            else section.set(String.valueOf(key), value);
        });
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
