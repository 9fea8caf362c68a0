// Stand-in for the Paper 1.21.1 API; see README.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
    public FileConfiguration() {}

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        try (BufferedReader input = new BufferedReader(reader)) {
            // This stub joins the lines without a trailing newline. Bukkit appends a newline after
            // every line it reads.
            loadFromString(input.lines().collect(Collectors.joining("\n")));
        }
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
