/*
 * Helpers for matching typed command text against a step's target command. commandLabel reduces
 * text to a lowercase label without a namespace prefix. matchesCommand accepts either a direct
 * word-prefix match or an alias that resolves to the same registered Command, followed by matching
 * arguments. recordRecipient stores the current time for the online recipient of a pay or eco
 * give/set command.
 */
package net.velrirel.startflow;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;

final class StepCommandMatcher {
    static String commandLabel(String raw) {
        // Splits into at most two parts; text starting with whitespace yields an empty first part
        // and so "". For example, "Essentials:Pay Bob 5" gives "pay".
        String[] parts = raw.split("\\s+", 2);
        if (parts.length == 0 || parts[0].isEmpty()) {
            return "";
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        // Strip a namespace prefix such as "plugin:command"
        int colon = label.indexOf(':');
        return colon >= 0 ? label.substring(colon + 1) : label;
    }

    /**
     * tokens[0] is the label word. For pay the recipient is tokens[1]; for eco give/set it is
     * tokens[2]. Only online players with an exact name match are recorded, and a later payment
     * overwrites the earlier time.
     */
    static void recordRecipient(String label, String message, Map<UUID, Long> lastPayment) {
        String[] tokens = message.split("\\s+");
        if (label.equals("pay") && tokens.length >= 2) {
            Player target = Bukkit.getPlayerExact(tokens[1]);
            if (target != null) {
                lastPayment.put(target.getUniqueId(), System.currentTimeMillis());
            }
        } else if (label.equals("eco") && tokens.length >= 3
            && (tokens[1].equalsIgnoreCase("give") || tokens[1].equalsIgnoreCase("set"))) {
            Player target = Bukkit.getPlayerExact(tokens[2]);
            if (target != null) {
                lastPayment.put(target.getUniqueId(), System.currentTimeMillis());
            }
        }
    }

    static boolean matchesCommand(String message, String label, String target) {
        // Only the target is lowercased here, so a direct prefix match also depends on the
        // message's letter case.
        String lowerTarget = target.toLowerCase(Locale.ROOT);
        if (startsWithWords(message, lowerTarget)) {
            return true;
        }
        // Aliases resolve to the same Command instance
        String targetLabel = lowerTarget.split("\\s+", 2)[0];
        // Both labels are looked up in the server command map; an alias counts only when it
        // resolves to the very same Command object.
        Command command = Bukkit.getCommandMap().getCommand(label);
        Command targetCommand = Bukkit.getCommandMap().getCommand(targetLabel);
        if (command == null || targetCommand == null || command != targetCommand) {
            return false;
        }
        String remainder = lowerTarget.substring(targetLabel.length()).trim();
        String messageRemainder = message.substring(message.split("\\s+", 2)[0].length()).trim();
        // The target's arguments must prefix the message's arguments. For example, target "warp
        // shop" and message "w shop now" give remainders "shop" and "shop now", which match; a
        // target with no arguments matches any arguments.
        return remainder.isEmpty() || startsWithWords(messageRemainder, remainder);
    }

    /** Whether text is the words of prefix, or begins with them followed by more words. */
    private static boolean startsWithWords(String text, String prefix) {
        return text.equals(prefix) || text.startsWith(prefix + " ");
    }
}
