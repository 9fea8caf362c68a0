package net.velrirel.startflow;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Loads config.yml off the main thread and keeps the current {@link GuideSettings} snapshot. */
final class GuideSettingsLoader {
    private static final List<String> DEFAULT_FILES = List.of("config.yml", "messages/tr.yml", "messages/en.yml");

    private final StartFlowPlugin plugin;
    private final ExecutorService executor;
    private final GuideSettingsParser parser;
    private volatile GuideSettings settings = GuideSettings.defaults();
    private volatile String lastError;

    GuideSettingsLoader(StartFlowPlugin plugin, ExecutorService executor, VaultLink vault, ClaimLink claim) {
        this.plugin = plugin;
        this.executor = executor;
        this.parser = new GuideSettingsParser(plugin, new StepParser(plugin, vault, claim));
    }

    GuideSettings settings() {
        return settings;
    }

    Set<String> enabledStepIds() {
        return settings.enabledStepIds();
    }

    /** The YAML error of the last reload (previous settings were kept), or null. */
    String lastError() {
        return lastError;
    }

    CompletableFuture<Void> reload(Runnable afterLoad) {
        return CompletableFuture.runAsync(() -> {
            for (String name : DEFAULT_FILES) {
                if (!new File(plugin.getDataFolder(), name).exists()) {
                    plugin.saveResource(name, false);
                }
            }
            try {
                YamlConfiguration config = new YamlConfiguration();
                config.load(new File(plugin.getDataFolder(), "config.yml"));
                settings = parser.parse(config);
                lastError = null;
            } catch (InvalidConfigurationException error) {
                lastError = Errors.concise(error);
                plugin.getLogger().warning("config.yml is not valid YAML; keeping the previous settings: " + lastError);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            afterLoad.run();
        }, executor);
    }
}
