/*
 * Opens the SQLite file stops.db in the plugin's data folder, creates the stops table when it is
 * absent, and holds the one connection that getConnection hands out until close. connect must come
 * first, since initialize and getConnection both read the field it sets.
 */
package com.obrelia.rstaxi.database;

import com.obrelia.rstaxi.RSTaxi;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

public final class DatabaseManager {

    private final RSTaxi plugin;
    private Connection connection;

    public DatabaseManager(final RSTaxi plugin) {
        this.plugin = plugin;
    }

    public void connect() throws SQLException {
        final File file = new File(plugin.getDataFolder(), "stops.db");
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    /**
     * IF NOT EXISTS leaves an existing table and its rows as they are, so this can run on every
     * start.
     */
    public void initialize() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // A stop's name is unique whatever its case.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS stops ("
                    + "name TEXT PRIMARY KEY COLLATE NOCASE, icon TEXT NOT NULL, world TEXT NOT NULL, "
                    + "x REAL NOT NULL, y REAL NOT NULL, z REAL NOT NULL, yaw REAL NOT NULL, pitch REAL NOT NULL)");
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void close() {
        try {
            // The field stays null when connect was never called or threw, and then there is
            // nothing to close.
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to close the SQLite database.", exception);
        }
    }
}
