package net.velrirel.startflow;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Fetches the latest version once from config.yml's update-check-url and tells admins on join. */
final class UpdateCheck implements Listener {
    private final StartFlowPlugin plugin;
    private final Messages messages;
    private final Tasks tasks;
    private volatile String latest;
    private volatile CompletableFuture<HttpResponse<String>> pending;

    UpdateCheck(StartFlowPlugin plugin, Messages messages, Tasks tasks) {
        this.plugin = plugin;
        this.messages = messages;
        this.tasks = tasks;
    }

    void start() {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // The file is read straight from disk. A broken file only stops the check here.
            config.load(new File(plugin.getDataFolder(), "config.yml"));
        } catch (IOException | InvalidConfigurationException unreadable) {
            return; // no check; GuideSettingsLoader reports a broken file
        }
        String url = config.getString("update-check-url", "");
        if (url == null || url.isBlank()) {
            return;
        }
        try {
            // A malformed URL or an unsupported scheme throws IllegalArgumentException. The catch
            // below logs it as a failed check.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim())).timeout(Duration.ofSeconds(10)).build();
            CompletableFuture<HttpResponse<String>> fetch = HttpClient.newHttpClient()
                    .sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Kept so close() can cancel a request still in flight.
            pending = fetch;
            fetch.whenComplete((response, error) -> {
                // A cancel from close() also lands here. It is skipped so shutdown logs no
                // warning.
                if (fetch.isCancelled()) {
                    return;
                }
                // Any non-2xx status is a failure, e.g. 404 / 100 = 4 logs "HTTP 404".
                if (error == null && response.statusCode() / 100 != 2) {
                    error = new IllegalStateException("HTTP " + response.statusCode());
                }
                if (error != null) {
                    failed(error);
                    return;
                }
                String version = response.body().trim();
                String current = plugin.getPluginMeta().getVersion();
                // Any non-empty body that differs from the running version is announced. No
                // ordering is checked, so an older version is reported too.
                if (!version.isEmpty() && !version.equals(current)) {
                    latest = version;
                    plugin.getLogger().info("A new StartFlow version is available: " + version + " (running " + current + ").");
                }
            });
        } catch (IllegalArgumentException error) {
            failed(error);
        }
    }

    void close() {
        CompletableFuture<HttpResponse<String>> fetch = pending;
        if (fetch != null) {
            fetch.cancel(true);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Read once, so the delayed message shows the value seen at join.
        String version = latest;
        if (version != null && player.hasPermission("startflow.admin")) {
            // Sent 40 ticks after join. The player may have quit by then, hence the online check.
            tasks.playerLater(player, () -> {
                if (player.isOnline()) {
                    messages.send(player, "update-available",
                            Map.of("current", plugin.getPluginMeta().getVersion(), "latest", version));
                }
            }, 40L);
        }
    }

    private void failed(Throwable error) {
        plugin.getLogger().warning("Could not check for StartFlow updates: " + Errors.concise(error));
    }
}
