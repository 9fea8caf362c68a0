package net.velrirel.startflow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * MiniMessage bundles loaded from the {@code messages/} folder and kept in
 * memory. The player locale selects the language; placeholder tags of the
 * form {@code <name>} are substituted via MiniMessage tag resolvers.
 */
final class Messages {
    /**
     * This list gives both the bundles loaded on reload and the player locales that are honoured.
     * Any other locale falls back to the default language.
     */
    static final List<String> LANGUAGES = List.of("tr", "en", "de", "es", "ru", "pt");

    private final StartFlowPlugin plugin;
    private final Supplier<GuideSettings> settings;
    /**
     * Reload builds a complete new map and swaps the reference in one volatile write. Readers see
     * either the old bundles or the new ones, never a partly filled map.
     */
    private volatile Map<String, Map<String, String>> bundles = Map.of();

    Messages(StartFlowPlugin plugin, Supplier<GuideSettings> settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    void reload() {
        Map<String, Map<String, String>> loaded = new HashMap<>();
        for (String language : LANGUAGES) {
            // load catches its own errors, so a bad file leaves that language with an empty bundle
            // and the other languages still load.
            loaded.put(language, load(language));
        }
        bundles = Map.copyOf(loaded);
    }

    Component message(Player player, String key, Map<String, String> values) {
        return message(language(player), key, values, Map.of());
    }

    /** As {@link #message}, additionally substituting MiniMessage (styled) values. */
    Component message(Player player, String key, Map<String, String> values, Map<String, String> parsedValues) {
        return message(language(player), key, values, parsedValues);
    }

    Component message(String language, String key, Map<String, String> values) {
        return message(language, key, values, Map.of());
    }

    /**
     * @param values plain text substituted for {@code <name>} tags
     * @param parsedValues MiniMessage fragments substituted for {@code <name>}
     *     tags, so messages can render styled values while staying translatable
     */
    Component message(String language, String key, Map<String, String> values,
                      Map<String, String> parsedValues) {
        List<TagResolver> resolvers = new ArrayList<>();
        // Plain values are inserted as text so they can never inject MiniMessage
        // markup; parsed values and <prefix> are resolved as styled tags.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            resolvers.add(Placeholder.unparsed(entry.getKey(), entry.getValue()));
        }
        for (Map.Entry<String, String> entry : parsedValues.entrySet()) {
            resolvers.add(Placeholder.parsed(entry.getKey(), entry.getValue()));
        }
        // The prefix is parsed as MiniMessage so its styling applies. A missing prefix resolves to
        // an empty string.
        resolvers.add(Placeholder.parsed("prefix", text(language, "prefix")));
        String format = text(language, key);
        return MiniMessage.miniMessage().deserialize(format, TagResolver.resolver(resolvers));
    }

    /** Raw (un-formatted) message text in the player's language. */
    String text(Player player, String key) {
        return text(language(player), key);
    }

    String text(String language, String key) {
        Map<String, String> bundle = bundles.getOrDefault(language, Map.of());
        // Lookup order is the requested language, then English, then "". An unknown language code
        // therefore reads the English bundle.
        return bundle.getOrDefault(key, bundles.getOrDefault("en", Map.of()).getOrDefault(key, ""));
    }

    /** Whether the key has a non-blank value in the language, falling back to English. */
    boolean has(Player player, String key) {
        return has(language(player), key);
    }

    boolean has(String language, String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        String text = text(language, key);
        return text != null && !text.isBlank();
    }

    void send(CommandSender sender, String key, Map<String, String> values) {
        send(sender, key, values, Map.of());
    }

    /** As {@link #send}, additionally substituting MiniMessage (styled) values. */
    void send(CommandSender sender, String key, Map<String, String> values,
              Map<String, String> parsedValues) {
        if (sender instanceof Player player) {
            player.sendMessage(message(player, key, values, parsedValues));
        } else {
            // Console and other non-player senders use the configured default language.
            sender.sendMessage(message(settings.get().defaultLanguage(), key, values, parsedValues));
        }
    }

    String language(Player player) {
        if (player == null) {
            return settings.get().defaultLanguage();
        }
        Locale locale = player.locale();
        String code = locale == null || locale.getLanguage() == null
                ? ""
                : locale.getLanguage().toLowerCase(Locale.ROOT);
        // Only the first two letters are compared. A three-letter code such as "fil" becomes "fi",
        // which is not listed, so the default language is used.
        if (code.length() >= 2) {
            code = code.substring(0, 2);
        }
        return LANGUAGES.contains(code) ? code : settings.get().defaultLanguage();
    }

    String language(CommandSender sender) {
        return sender instanceof Player player ? language(player) : settings.get().defaultLanguage();
    }

    private Map<String, String> load(String language) {
        try {
            YamlConfiguration file = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages/" + language + ".yml"));
            Map<String, String> values = new HashMap<>();
            for (Map.Entry<String, Object> entry : file.getValues(true).entrySet()) {
                // getValues(true) flattens nested sections into dotted keys such as
                // "rules.line.1". Only String leaves are kept, so lists, numbers and section nodes
                // are dropped.
                if (entry.getValue() instanceof String value) {
                    values.put(entry.getKey(), value);
                }
            }
            return Map.copyOf(values);
        } catch (Exception error) {
            plugin.getLogger().warning("Could not load messages/" + language + ".yml: " + Errors.concise(error));
            return Map.of();
        }
    }
}
