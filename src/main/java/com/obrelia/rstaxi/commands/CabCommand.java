/*
 * Routes the /cab command. A first argument of add, update, edit, remove, list or search, in any
 * case, picks a subcommand; anything else, and no arguments at all, is treated as a stop to travel
 * to. Each handler checks permission and sender type, parses its arguments, has StopManager do the
 * database work, keeps BlueMap markers in step with successful changes, and replies through
 * LanguageManager message keys. An SQLException from storage is logged and turned into an error
 * message instead of being thrown. Every path returns true, so Bukkit never prints the usage text
 * from plugin.yml.
 */
package com.obrelia.rstaxi.commands;

import com.obrelia.rstaxi.RSTaxi;
import com.obrelia.rstaxi.platform.PlatformValidator;
import com.obrelia.rstaxi.stops.StopManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CabCommand implements CommandExecutor {

	private final RSTaxi plugin;
	private final PlatformValidator platformValidator;
	private final StopManager stopManager;
	private final CabSearchCommand searchCommand;

	public CabCommand(final RSTaxi plugin) {
		this.plugin = plugin;
		this.platformValidator = new PlatformValidator(plugin);
		this.stopManager = new StopManager(plugin);
		this.searchCommand = new CabSearchCommand(plugin);
	}

	@Override
	public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
		if (args.length == 0) {
			return handleTravel(sender, args);
		}

		// Only the first word is matched, so a stop whose name starts with one of these words,
		// such as "list north", goes to that subcommand instead of to travel.
		return switch (args[0].toLowerCase()) {
			case "add" -> handleAdd(sender, args);
			case "update" -> handleUpdate(sender, args);
			case "edit" -> handleEdit(sender, args);
			case "remove" -> handleRemove(sender, args);
			case "list" -> handleList(sender);
			case "search" -> searchCommand.execute(sender, args);
			default -> handleTravel(sender, args);
		};
	}

	/**
	 * Teleports the player to the stop named by all arguments joined with single spaces; for
	 * example, /cab Old Mill looks up "Old Mill".
	 */
	private boolean handleTravel(final CommandSender sender, final String[] args) {
		if (!(sender instanceof Player player)) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.player-only"));
			return true;
		}

		if (!player.hasPermission("rs-cab.use")) {
			player.sendMessage(plugin.getLanguageManager().getMessage("general.no-permission"));
			return true;
		}

		// Reached from onCommand when no arguments are given; the player and permission checks
		// come first, so a console sender gets the player-only reply instead.
		if (args.length == 0) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.invalid-usage"));
			return true;
		}

		final String name = String.join(" ", args).trim();

		try {
			StopManager.StopLocation stop = stopManager.getStopLocation(name);

			if (stop == null) {
				player.sendMessage(plugin.getLanguageManager().getMessage(
						"general.unknown-stop",
						Map.of("stop", name)));
				return true;
			}

			// The stored world name is resolved at teleport time; if that world is not loaded, the
			// player gets the invalid-usage reply and the console gets a warning.
			final World world = Bukkit.getWorld(stop.world());

			if (world == null) {
				player.sendMessage(plugin.getLanguageManager().getMessage("general.invalid-usage"));
				plugin.getLogger().warning("Cannot teleport to taxi stop '" + name
						+ "': world '" + stop.world() + "' is not loaded.");
				return true;
			}

			final Location destination = new Location(
					world,
					stop.x(),
					stop.y(),
					stop.z(),
					stop.yaw(),
					stop.pitch());

			player.teleport(destination);
			player.sendMessage(plugin.getLanguageManager().getMessage(
					"teleport.success",
					Map.of("stop", stop.name())));
		} catch (SQLException exception) {
			plugin.getLogger().log(Level.SEVERE, "Failed to retrieve taxi stop for teleport: " + name, exception);
			// A failed lookup reuses the list.error message key.
			player.sendMessage(plugin.getLanguageManager().getMessage("list.error"));
		}

		return true;
	}

	/**
	 * Creates a stop at the player's location. The order is: check the permission, check that the
	 * sender is a player, parse "<name> <icon>", reject an existing name, then validate the
	 * platform the player stands on. Only then is the stop stored.
	 */
	private boolean handleAdd(final CommandSender sender, final String[] args) {
		if (!sender.hasPermission("rs-cab.add")) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.no-permission"));
			return true;
		}

		if (!(sender instanceof Player player)) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.player-only"));
			return true;
		}

		final String[] nameAndIcon = parseNameAndIcon(sender, args);

		if (nameAndIcon == null) {
			return true;
		}

		final String name = nameAndIcon[0];
		final String icon = nameAndIcon[1];

		try {
			if (stopManager.exists(name)) {
				sender.sendMessage(plugin.getLanguageManager().getMessage(
						"stop.already-exists",
						Map.of("stop", name)));
				return true;
			}

			if (!platformValidator.isValid(player)) {
				sender.sendMessage(plugin.getLanguageManager().getMessage("platform.invalid"));
				return true;
			}

			// When add returns false, the reply is the same as for a name that already exists, and
			// no marker is created.
			if (stopManager.add(name, icon, player.getLocation())) {
				if (plugin.getBlueMapManager() != null) {
					plugin.getBlueMapManager().addStop(name);
				}

				sender.sendMessage(plugin.getLanguageManager().getMessage(
						"stop.added",
						Map.of("stop", name)));
			} else {
				sender.sendMessage(plugin.getLanguageManager().getMessage(
						"stop.already-exists",
						Map.of("stop", name)));
			}
		} catch (SQLException | IllegalArgumentException exception) {
			plugin.getLogger().log(Level.SEVERE, "Failed to create taxi stop.", exception);
			sender.sendMessage(plugin.getLanguageManager().getMessage("stop.creation-error"));
		}

		return true;
	}

	// Reads "<name> <icon>" after the subcommand, for add and edit; null after an invalid-usage message.
	private String[] parseNameAndIcon(final CommandSender sender, final String[] args) {
		// substring drops the subcommand word. For example, args ["add", "'Old", "Mill'", "taxi"]
		// join to "add 'Old Mill' taxi", which leaves "'Old Mill' taxi".
		final String arguments = String.join(" ", args).substring(args[0].length()).trim();
		final String name;
		String icon;

		// A name wrapped in single quotes may contain spaces; otherwise exactly "<name> <icon>" is expected.
		if (arguments.startsWith("'")) {
			final int closingQuote = arguments.indexOf('\'', 1);

			// A value below 2 rejects both a missing closing quote (-1) and an empty quoted name
			// "''" (1).
			if (closingQuote < 2) {
				sender.sendMessage(plugin.getLanguageManager().getMessage("general.invalid-usage"));
				return null;
			}

			// Worked example: for "'Old Mill' taxi" the closing quote is at index 9, so name is
			// "Old Mill" and icon is "taxi".
			name = arguments.substring(1, closingQuote).trim();
			icon = arguments.substring(closingQuote + 1).trim();

			// Strips one leading single or double quote from the icon; for example, "'Old Mill'
			// 'taxi" yields the icon "taxi".
			if (icon.startsWith("'") || icon.startsWith("\"")) {
				icon = icon.substring(1).trim();
			}
		} else {
			final String[] parts = arguments.split("\\s+");

			// Without quotes a multi-word name fails here; for example, "Old Mill taxi" splits
			// into three parts.
			if (parts.length != 2) {
				sender.sendMessage(plugin.getLanguageManager().getMessage("general.invalid-usage"));
				return null;
			}

			name = parts[0];
			icon = parts[1];
		}

		// The space check rejects a quoted name followed by more than one word, such as "'Old
		// Mill' red taxi".
		if (name.isBlank() || icon.isBlank() || icon.contains(" ")) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.invalid-usage"));
			return null;
		}

		return new String[] {name, icon};
	}

	/**
	 * Moves an existing stop to the player's current location, but only if the platform there is
	 * valid. The name is every argument after "update", taken without any quote handling.
	 */
	private boolean handleUpdate(final CommandSender sender, final String[] args) {
		if (!checkPermission(sender, "rs-cab.edit")) {
			return true;
		}

		if (!(sender instanceof Player player)) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.player-only"));
			return true;
		}

		if (args.length < 2) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.invalid-usage"));
			return true;
		}

		final String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();

		try {
			if (!platformValidator.isValid(player)) {
				sender.sendMessage(plugin.getLanguageManager().getMessage("platform.invalid"));
			} else {
				// updateLocation's boolean says whether a stop with that name was changed; false
				// is reported as an unknown stop.
				sendChangeResult(sender, stopManager.updateLocation(name, player.getLocation()), name, "stop.updated");
			}
		} catch (SQLException | IllegalArgumentException exception) {
			plugin.getLogger().log(Level.SEVERE, "Failed to update taxi stop: " + name, exception);
			sender.sendMessage(plugin.getLanguageManager().getMessage("stop.creation-error"));
		}

		return true;
	}

	/**
	 * Changes only the icon of an existing stop. It does not require a player and does not check
	 * the platform, so the console can run it.
	 */
	private boolean handleEdit(final CommandSender sender, final String[] args) {
		if (!checkPermission(sender, "rs-cab.edit")) {
			return true;
		}

		final String[] nameAndIcon = parseNameAndIcon(sender, args);

		if (nameAndIcon == null) {
			return true;
		}

		try {
			sendChangeResult(sender, stopManager.updateIcon(nameAndIcon[0], nameAndIcon[1]), nameAndIcon[0], "stop.edited");
		} catch (SQLException exception) {
			plugin.getLogger().log(Level.SEVERE, "Failed to edit taxi stop: " + nameAndIcon[0], exception);
			sender.sendMessage(plugin.getLanguageManager().getMessage("stop.creation-error"));
		}

		return true;
	}

	// After update or edit: refreshes the stop's marker and confirms, or names the stop unknown when nothing changed.
	private void sendChangeResult(final CommandSender sender, final boolean changed, final String name, final String key) {
		if (!changed) {
			sender.sendMessage(plugin.getLanguageManager().getMessage(
					"general.unknown-stop",
					Map.of("stop", name)));
			return;
		}

		// The marker is refreshed with the name exactly as the sender typed it.
		plugin.getBlueMapManager().addStop(name);
		sender.sendMessage(plugin.getLanguageManager().getMessage(key, Map.of("stop", name)));
	}

	/**
	 * Deletes the stop named by every argument after "remove"; a console sender is allowed. The
	 * map marker is removed only when delete reports that a stop was deleted.
	 */
	private boolean handleRemove(final CommandSender sender, final String[] args) {
		if (!sender.hasPermission("rs-cab.delete")) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.no-permission"));
			return true;
		}

		if (args.length < 2) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.invalid-usage"));
			return true;
		}

		final String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();

		try {
			if (stopManager.delete(name)) {
				plugin.getBlueMapManager().removeStop(name);

				sender.sendMessage(plugin.getLanguageManager().getMessage(
						"stop.deleted",
						Map.of("stop", name)));
			} else {
				sender.sendMessage(plugin.getLanguageManager().getMessage(
						"general.unknown-stop",
						Map.of("stop", name)));
			}
		} catch (SQLException exception) {
			plugin.getLogger().log(Level.SEVERE, "Failed to delete taxi stop: " + name, exception);
			sender.sendMessage(plugin.getLanguageManager().getMessage("stop.creation-error"));
		}

		return true;
	}

	/**
	 * Needs only the use permission, not a player sender; each stop is sent as one list.entry line
	 * filled with its icon and name.
	 */
	private boolean handleList(final CommandSender sender) {
		if (!sender.hasPermission("rs-cab.use")) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.no-permission"));
			return true;
		}

		try {
			final List<StopManager.StopEntry> stops = stopManager.getAllStops();

			if (stops.isEmpty()) {
				sender.sendMessage(plugin.getLanguageManager().getMessage("general.no-stops"));
				return true;
			}

			sender.sendMessage(plugin.getLanguageManager().getMessage("list.header"));

			for (final StopManager.StopEntry stop : stops) {
				sender.sendMessage(plugin.getLanguageManager().getMessage(
						"list.entry",
						Map.of(
								"icon", stop.icon(),
								"stop", stop.name())));
			}
		} catch (SQLException exception) {
			plugin.getLogger().log(Level.SEVERE, "Failed to retrieve taxi destinations.", exception);
			sender.sendMessage(plugin.getLanguageManager().getMessage("list.error"));
		}

		return true;
	}

	/**
	 * Sends the no-permission reply on failure and returns the result so the caller can stop; only
	 * update and edit call it.
	 */
	private boolean checkPermission(final CommandSender sender, final String permission) {
		final boolean permitted = sender.hasPermission(permission);

		if (!permitted) {
			sender.sendMessage(plugin.getLanguageManager().getMessage("general.no-permission"));
		}

		return permitted;
	}

}
