/*
 * Suggests completions for /cab by reading stops from StopManager each time it is called. It
 * offers stop names for the first argument and for remove, icons for add, and search types
 * followed by icons or names for search. Each branch checks the permission its command needs and
 * returns an empty list when the permission is missing. The update, edit and list subcommands get
 * no suggestions past the first word. A database failure is logged as a warning, and the empty
 * list is returned.
 */
package com.obrelia.rstaxi.commands;

import com.obrelia.rstaxi.RSTaxi;
import com.obrelia.rstaxi.stops.StopManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class CabTabCompleter implements TabCompleter {

    private final RSTaxi plugin;
    private final StopManager stopManager;

    public CabTabCompleter(final RSTaxi plugin) {
        this.plugin = plugin;
        this.stopManager = new StopManager(plugin);
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        final List<String> suggestions = new ArrayList<>();

        try {
            // Only stop names are offered for the first word, not subcommand names; matching is a
            // case-insensitive prefix, so "ol" suggests "Old Mill".
            if (args.length == 1) {
                if (!sender.hasPermission("rs-cab.use")) {
                    return suggestions;
                }

                final String input = args[0].toLowerCase(Locale.ROOT);

                for (final StopManager.StopEntry stop : getSortedStops()) {
                    if (stop.name().toLowerCase(Locale.ROOT).startsWith(input)) {
                        suggestions.add(stop.name());
                    }
                }

                return suggestions;
            }

            if (args[0].equalsIgnoreCase("add")) {
                if (!sender.hasPermission("rs-cab.add")) {
                    return suggestions;
                }

                // Without quotes the arguments are [add, name, icon], so the icon sits at index 2.
                int iconIndex = 2;

                // A quoted name can span several arguments; the icon follows the one holding the closing quote.
                if (args.length >= 2
                        && (args[1].startsWith("'")
                        || args[1].startsWith("\""))) {
                    final char quote = args[1].charAt(0);
                    int closingIndex = -1;

                    // The scan starts at args[1] itself, and only a quote past position 0 counts
                    // as closing. For example, ["add", "'Old", "Mill'", ""] skips "'Old" (quote at
                    // 0), closes at index 2, and so looks for the icon at index 3.
                    for (int i = 1; i < args.length; i++) {
                        final int quotePosition = args[i].lastIndexOf(quote);

                        if (quotePosition > 0) {
                            closingIndex = i;
                            break;
                        }
                    }

                    if (closingIndex == -1) {
                        return suggestions;
                    }

                    iconIndex = closingIndex + 1;
                }

                // Icons are suggested only while the icon is the last argument being typed; for
                // example, iconIndex 3 requires exactly 4 arguments.
                if (args.length != iconIndex + 1) {
                    return suggestions;
                }

                final String input = args[iconIndex].toLowerCase(Locale.ROOT);

                // For add, the candidate icons come from BlueMapManager's available set, not from
                // icons already used by stops.
                for (final String icon : plugin.getBlueMapManager().getAvailableIcons()) {
                    if (icon.toLowerCase(Locale.ROOT).startsWith(input)) {
                        suggestions.add(icon);
                    }
                }

                return suggestions;
            }

            if (args[0].equalsIgnoreCase("remove")) {
                if (!sender.hasPermission("rs-cab.delete")) {
                    return suggestions;
                }

                // All remaining arguments are joined so that multi-word names can match; for
                // example, "old m" matches "Old Mill".
                final String input = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).toLowerCase(Locale.ROOT);

                for (final StopManager.StopEntry stop : getSortedStops()) {
                    if (stop.name().toLowerCase(Locale.ROOT).startsWith(input)) {
                        suggestions.add(stop.name());
                    }
                }

                return suggestions;
            }

            if (!args[0].equalsIgnoreCase("search")) {
                return suggestions;
            }

            if (!sender.hasPermission("rs-cab.use")) {
                return suggestions;
            }

            // Each type whose spelling starts with the typed text is offered, so empty input gets
            // both "icon" and "text".
            if (args.length == 2) {
                final String input = args[1].toLowerCase(Locale.ROOT);

                if ("icon".startsWith(input)) {
                    suggestions.add("icon");
                }

                if ("text".startsWith(input)) {
                    suggestions.add("text");
                }

                return suggestions;
            }

            if (args.length >= 3 && args[1].equalsIgnoreCase("icon")) {
                // Only the third argument is matched, against icons already used by stored stops.
                final String input = args[2].toLowerCase(Locale.ROOT);

                for (final String icon : stopManager.getUsedIcons()) {
                    if (icon.toLowerCase(Locale.ROOT).startsWith(input)) {
                        suggestions.add(icon);
                    }
                }

                return suggestions;
            }

            if (args.length >= 3 && args[1].equalsIgnoreCase("text")) {
                // Text search uses a substring match instead of a prefix, so "mill" suggests "Old
                // Mill".
                final String input = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).toLowerCase(Locale.ROOT);

                for (final StopManager.StopEntry stop : getSortedStops()) {
                    if (stop.name().toLowerCase(Locale.ROOT).contains(input)) {
                        suggestions.add(stop.name());
                    }
                }
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Failed to load taxi suggestions.", exception);
        }

        return suggestions;
    }

    /**
     * Sorts the list returned by getAllStops, in place and case-insensitively by name, so
     * suggestions appear in alphabetical order.
     */
    private List<StopManager.StopEntry> getSortedStops() throws SQLException {
        final List<StopManager.StopEntry> stops = stopManager.getAllStops();
        stops.sort(Comparator.comparing(StopManager.StopEntry::name, String.CASE_INSENSITIVE_ORDER));
        return stops;
    }

}
