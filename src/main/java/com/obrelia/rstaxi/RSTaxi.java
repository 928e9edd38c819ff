/*
 * Plugin entry point that builds, in order, the language messages, the SQLite-backed stop storage,
 * the cab command handlers, a platform-protection listener and the BlueMap integration. It then
 * exposes the three managers through getters. The command classes reach that shared state only
 * through these getters, so they depend on onEnable having run. If the database cannot be opened
 * or the cab command is not declared, the plugin disables itself and returns early, leaving the
 * later fields null.
 */
package com.obrelia.rstaxi;

import com.obrelia.rstaxi.commands.CabCommand;
import com.obrelia.rstaxi.commands.CabTabCompleter;
import com.obrelia.rstaxi.database.DatabaseManager;
import com.obrelia.rstaxi.integrations.BlueMapManager;
import com.obrelia.rstaxi.language.LanguageManager;
import com.obrelia.rstaxi.platform.PlatformProtectionListener;

import java.io.File;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class RSTaxi extends JavaPlugin {

	private LanguageManager languageManager;
	private DatabaseManager databaseManager;
	private BlueMapManager blueMapManager;

	@Override
	public void onEnable() {
		saveDefaultConfig();

		// The bundled English language file is copied out only when no copy exists on disk, so
		// edits to it survive restarts.
		if (!new File(getDataFolder(), "language/en_us.yml").exists()) {
			saveResource("language/en_us.yml", false);
		}

		languageManager = new LanguageManager(this);
		languageManager.load();

		databaseManager = new DatabaseManager(this);

		try {
			databaseManager.connect();
			databaseManager.initialize();
		} catch (SQLException exception) {
			getLogger().severe("Failed to initialize SQLite database!");
			getLogger().severe(exception.getMessage());
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		// getCommand returns null when plugin.yml does not declare the command; checking here
		// keeps the setExecutor calls below from throwing.
		if (getCommand("cab") == null) {
			getLogger().severe("Command 'cab' is missing from plugin.yml!");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		getServer().getPluginManager().registerEvents(
				new PlatformProtectionListener(this),
				this);
		getCommand("cab").setExecutor(new CabCommand(this));
		getCommand("cab").setTabCompleter(new CabTabCompleter(this));

		// This check only logs; BlueMapManager is created and initialized whether or not BlueMap
		// is present.
		if (Bukkit.getPluginManager().isPluginEnabled("BlueMap")) {
			getLogger().info("BlueMap detected. Map integration will be enabled.");
		} else {
			getLogger().info("BlueMap not detected. Map integration is disabled.");
		}

		blueMapManager = new BlueMapManager(this);
		blueMapManager.initialize();

		getLogger().info("RS-Taxi has been enabled!");
	}

	@Override
	public void onDisable() {
		// Guards against onEnable having stopped before the manager was created.
		if (databaseManager != null) {
			databaseManager.close();
		}

		getLogger().info("RS-Taxi has been disabled!");
	}

	/**
	 * Null if onEnable returned early, before the BlueMap manager was built.
	 */
	public BlueMapManager getBlueMapManager() {
		return blueMapManager;
	}

	public LanguageManager getLanguageManager() {
		return languageManager;
	}

	public DatabaseManager getDatabaseManager() {
		return databaseManager;
	}
}
