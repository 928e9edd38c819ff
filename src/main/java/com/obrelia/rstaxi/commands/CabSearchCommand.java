/*
 * Handles /cab search icon <value> and /cab search text <value>. It checks the use permission,
 * validates the search type and value, asks its own StopManager instance for matching stops, and
 * prints them in the same list.entry format as /cab list. A database failure is logged and
 * answered with the search.error message.
 */
package com.obrelia.rstaxi.commands;

import com.obrelia.rstaxi.RSTaxi;
import com.obrelia.rstaxi.stops.StopManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;

public final class CabSearchCommand {

	private final RSTaxi plugin;
	private final StopManager stopManager;

	public CabSearchCommand(final RSTaxi plugin) {
		this.plugin = plugin;
		this.stopManager = new StopManager(plugin);
	}

	public boolean execute(final CommandSender sender, final String[] args) {
		if (!sender.hasPermission("rs-cab.use")) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.no-permission"));
			return true;
		}

		// The subcommand, the type and at least one value word are all required; for example,
		// "search text" alone has length 2 and gets the usage reply.
		if (args.length < 3) {
			sendUsage(sender);
			return true;
		}

		// Locale.ROOT keeps the type comparison independent of the server's default locale, where
		// lower-casing "ICON" could give a different i.
		final String searchType = args[1].toLowerCase(Locale.ROOT);
		// A value may span several words; for example, "search text old mill" searches for "old
		// mill".
		final String value = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();

		if ((!searchType.equals("icon") && !searchType.equals("text")) || value.isBlank()) {
			sendUsage(sender);
			return true;
		}

		try {
			final List<StopManager.StopEntry> stops = searchType.equals("icon")
					? stopManager.searchByIcon(value)
					: stopManager.searchByName(value);

			if (stops.isEmpty()) {
				sender.sendMessage(plugin.getLanguageManager().getMessage("search.no-results"));
				return true;
			}

			sender.sendMessage(plugin.getLanguageManager().getMessage("search.header"));

			for (final StopManager.StopEntry stop : stops) {
				sender.sendMessage(plugin.getLanguageManager().getMessage(
						"list.entry",
						Map.of(
								"icon", stop.icon(),
								"stop", stop.name())));
			}
		} catch (SQLException exception) {
			plugin.getLogger().log(Level.SEVERE, "Failed to search taxi destinations.", exception);
			sender.sendMessage(plugin.getLanguageManager().getMessage("search.error"));
		}

		return true;
	}

	private void sendUsage(final CommandSender sender) {
		sender.sendMessage(plugin.getLanguageManager().getMessage("general.invalid-usage"));
	}
}
