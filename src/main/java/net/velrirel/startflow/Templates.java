/*
 * Runs the admin template command: it checks the startflow.admin permission, folds the template
 * name, and asks for confirmation before replacing the steps section of config.yml with a preset.
 * The first call for a template stores a pending confirmation for that sender that lasts thirty
 * seconds. Repeating the command in that time, or adding the confirm word, lets apply run. apply
 * works on the given executor: it backs up config.yml, loads the preset from the data folder or
 * the bundled resources, and writes its steps. It then reloads settings and messages, refreshes
 * step triggers and reports the step count and backup name to the sender.
 */
package net.velrirel.startflow;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

final class Templates {
    /**
     * Accepted template names. isTemplate compares folded input against these, so each entry must
     * already be in folded form: lower case, with no accents.
     */
    static final List<String> NAMES = List.of("survival", "skyblock", "anarsi");
    /**
     * Millisecond precision keeps backups taken within the same second apart; any clash that is
     * left is resolved with a numeric suffix in apply.
     */
    private static final DateTimeFormatter BACKUP_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final StartFlowPlugin plugin;
    private final ExecutorService executor;
    private final GuideSettingsLoader settings;
    private final Messages messages;
    private final StepTriggers triggers;
    private final Tasks tasks;
    /**
     * Keyed by player UUID string or "console", so each sender holds at most one entry and a new
     * request overwrites the earlier one. An expired entry is not removed here; it stays until
     * that sender makes a new request or it is matched.
     */
    private final Map<String, Confirmation> pending = new ConcurrentHashMap<>();

    Templates(
            StartFlowPlugin plugin,
            ExecutorService executor,
            GuideSettingsLoader settings,
            Messages messages,
            StepTriggers triggers,
            Tasks tasks
    ) {
        this.plugin = plugin;
        this.executor = executor;
        this.settings = settings;
        this.messages = messages;
        this.triggers = triggers;
        this.tasks = tasks;
    }

    /**
     * Always returns true, so the caller treats the command as handled. With one argument the
     * template list is shown, the second argument names the template, and an optional third
     * confirm word skips the confirmation round. Example: "template skyblock" stores a
     * confirmation, and sending it again within 30 seconds applies it.
     */
    boolean handle(CommandSender sender, String[] arguments) {
        if (!sender.hasPermission("startflow.admin")) {
            messages.send(sender, "admin-no-permission", Map.of());
            return true;
        }

        if (arguments.length == 1) {
            list(sender);
            return true;
        }

        String template = Words.fold(arguments[1]);
        if (!isTemplate(template)) {
            messages.send(sender, "template-unknown", Map.of("name", arguments[1]));
            return true;
        }

        // Words.command maps both "onayla" and "confirm" to onayla, so either word applies the
        // template at once without reading the pending map.
        boolean explicitConfirmation = arguments.length >= 3 && Words.command(arguments[2]).equals("onayla");
        if (!explicitConfirmation && !isConfirmed(sender, template)) {
            requestConfirmation(sender, template);
            messages.send(
                    sender,
                    "template-confirm-warning",
                    Map.of("name", template),
                    Map.of("template", template)
            );
            return true;
        }

        apply(sender, template);
        return true;
    }

    boolean isTemplate(String value) {
        return NAMES.contains(Words.fold(value));
    }

    void list(CommandSender sender) {
        messages.send(sender, "template-list", Map.of());
    }

    /**
     * Removes the entry on success, so one confirmation allows only one apply. A non-matching or
     * expired entry is left in place and false is returned.
     */
    boolean isConfirmed(CommandSender sender, String template) {
        String key = senderKey(sender);
        Confirmation confirmation = pending.get(key);
        if (confirmation != null && confirmation.matches(template)) {
            pending.remove(key);
            return true;
        }
        return false;
    }

    void requestConfirmation(CommandSender sender, String template) {
        // Expires 30 seconds from now, measured in wall-clock milliseconds.
        pending.put(senderKey(sender), new Confirmation(template, System.currentTimeMillis() + 30_000L));
    }

    /**
     * Returns at once and does all file work on the executor. Any exception thrown before the
     * reload starts is caught and reported as template-error. Replies to the sender go through
     * tasks.sender instead of being sent from the worker thread.
     */
    void apply(CommandSender sender, String template) {
        CompletableFuture.runAsync(() -> {
            try {
                File dataFolder = plugin.getDataFolder();
                File configFile = new File(dataFolder, "config.yml");
                File backupDirectory = new File(dataFolder, "backups");
                if (!backupDirectory.exists()) {
                    backupDirectory.mkdirs();
                }
                String timestamp = BACKUP_FORMAT.format(LocalDateTime.now());
                File backup = new File(backupDirectory, "config-" + timestamp + ".yml");
                // With no config.yml no copy is made, yet the backup name is still reported.
                // Files.copy does not overwrite, so a clash throws FileAlreadyExistsException and
                // the loop retries as config-<timestamp>-1.yml, then -2, and so on.
                if (configFile.exists()) {
                    int suffix = 1;
                    while (true) {
                        try {
                            Files.copy(configFile.toPath(), backup.toPath());
                            break;
                        } catch (FileAlreadyExistsException ignored) {
                            backup = new File(backupDirectory, "config-" + timestamp + "-" + suffix++ + ".yml");
                        }
                    }
                }
                // Effectively final copy, so the lambda below can capture the backup file that was
                // chosen.
                File backupFile = backup;

                YamlConfiguration preset = loadTemplate(template);
                if (preset == null) {
                    throw new IllegalStateException("Template not found: " + template);
                }
                // Counted from the preset before writing, for the success message; a preset with
                // no steps list gives 0.
                int stepCount = preset.getMapList("steps").size();

                // Only the steps key is replaced; every other key loaded from config.yml is saved
                // back unchanged.
                YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
                config.set("steps", preset.get("steps"));
                config.save(configFile);

                // The reload outcome is handled inside tasks.global. Triggers are refreshed only
                // when the reload succeeded; a failed reload reports template-error with the
                // cause's message, or "reload failed" if it has none.
                settings.reload(messages::reload).whenComplete((unused, throwable) -> tasks.global(() -> {
                    if (throwable == null) {
                        triggers.refresh();
                        tasks.sender(sender, () -> messages.send(
                                sender,
                                "template-apply-" + template,
                                Map.of(
                                        "count", String.valueOf(stepCount),
                                        "backup", "plugins/StartFlow/backups/" + backupFile.getName()
                                )
                        ));
                    } else {
                        tasks.sender(sender, () -> messages.send(
                                sender,
                                "template-error",
                                Map.of("error", throwable.getMessage() == null ? "reload failed" : throwable.getMessage())
                        ));
                    }
                }));
            } catch (Exception error) {
                tasks.sender(sender, () -> messages.send(
                        sender,
                        "template-error",
                        Map.of("error", error.getMessage() == null ? "unknown" : error.getMessage())
                ));
            }
        }, executor);
    }

    /**
     * A file in the data folder's templates directory takes precedence over the bundled resource
     * of the same name, and null means neither exists. The reader is created only for a non-null
     * stream, and try-with-resources skips closing null resources.
     */
    private YamlConfiguration loadTemplate(String template) throws Exception {
        File custom = new File(plugin.getDataFolder(), "templates/" + template + ".yml");
        if (custom.exists()) {
            return YamlConfiguration.loadConfiguration(custom);
        }

        try (InputStream input = plugin.getResource("templates/" + template + ".yml");
             Reader reader = input == null ? null : new InputStreamReader(input, StandardCharsets.UTF_8)) {
            return reader == null ? null : YamlConfiguration.loadConfiguration(reader);
        }
    }

    private String senderKey(CommandSender sender) {
        // Players are keyed by UUID, while every non-player sender shares the single "console"
        // key.
        return sender instanceof Player player ? player.getUniqueId().toString() : "console";
    }

    /**
     * The template name is matched ignoring case, and the expiry bound is inclusive.
     */
    private record Confirmation(String template, long expiresAt) {
        boolean matches(String value) {
            return template.equalsIgnoreCase(value) && System.currentTimeMillis() <= expiresAt;
        }
    }
}
