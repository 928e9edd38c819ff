/*
 * Stores, changes and reads taxi stops in the stops table, each with a name, an icon path, and a
 * world position with yaw and pitch. Every SQL call goes through prepare, which binds values in
 * order on the plugin's DatabaseManager connection, so that manager must already be connected.
 * Writes go through update, which binds a Location's six fields before the other values. Reads go
 * through entries or getStopLocation.
 */
package com.obrelia.rstaxi.stops;

import com.obrelia.rstaxi.RSTaxi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public final class StopManager {

    private final RSTaxi plugin;

    public StopManager(final RSTaxi plugin) {
        this.plugin = plugin;
    }

    public record StopEntry(String name, String icon) {
    }

    public record StopLocation(String name, String icon, String world, double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * Name lookups ignore case through the column's NOCASE collation, so exists("spawn") is true
     * once Spawn is stored.
     */
    public boolean exists(final String name) throws SQLException {
        return getStopLocation(name) != null;
    }

    public boolean add(final String name, final String icon, final Location location) throws SQLException {
        // INSERT OR IGNORE skips a name already taken in any case, so add returns false rather
        // than throwing. World to pitch come first in the column list because update binds the
        // location first.
        return update("INSERT OR IGNORE INTO stops (world, x, y, z, yaw, pitch, name, icon) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                location, name, icon);
    }

    /**
     * A name with no row changes nothing, so this method, updateIcon and delete all return false
     * in that case.
     */
    public boolean updateLocation(final String name, final Location location) throws SQLException {
        return update("UPDATE stops SET world = ?, x = ?, y = ?, z = ?, yaw = ?, pitch = ? WHERE name = ?", location, name);
    }

    public boolean updateIcon(final String name, final String icon) throws SQLException {
        return update("UPDATE stops SET icon = ? WHERE name = ?", null, icon, name);
    }

    public boolean delete(final String name) throws SQLException {
        return update("DELETE FROM stops WHERE name = ?", null, name);
    }

    public StopLocation getStopLocation(final String name) throws SQLException {
        try (PreparedStatement statement = prepare(
                "SELECT name, icon, world, x, y, z, yaw, pitch FROM stops WHERE name = ?", name);
             ResultSet result = statement.executeQuery()) {
            if (!result.next()) {
                return null;
            }

            // Columns are read by their place in the SELECT, and the name comes back as stored, so
            // asking for spawn returns Spawn.
            return new StopLocation(result.getString(1), result.getString(2), result.getString(3),
                    result.getDouble(4), result.getDouble(5), result.getDouble(6),
                    result.getFloat(7), result.getFloat(8));
        }
    }

    public List<StopEntry> getAllStops() throws SQLException {
        return entries("SELECT name, icon FROM stops ORDER BY name");
    }

    /**
     * A stop matches when the text occurs anywhere in its name, both lower-cased: instr("town
     * hall", "own") is 2, so OWN finds Town Hall.
     */
    public List<StopEntry> searchByName(final String text) throws SQLException {
        return entries("SELECT name, icon FROM stops WHERE instr(lower(name), lower(?)) > 0 ORDER BY name", text);
    }

    public List<StopEntry> searchByIcon(final String icon) throws SQLException {
        return entries("SELECT name, icon FROM stops WHERE icon = ? ORDER BY name", icon);
    }

    public List<String> getUsedIcons() throws SQLException {
        final List<String> icons = new ArrayList<>();

        // The constant first column only fills the name slot that entries reads. Being equal on
        // every row, it leaves DISTINCT to drop repeated icons.
        for (final StopEntry entry : entries("SELECT DISTINCT '', icon FROM stops ORDER BY icon")) {
            icons.add(entry.icon());
        }

        return icons;
    }

    private List<StopEntry> entries(final String sql, final Object... values) throws SQLException {
        final List<StopEntry> entries = new ArrayList<>();

        try (PreparedStatement statement = prepare(sql, values);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                entries.add(new StopEntry(result.getString(1), result.getString(2)));
            }
        }

        return entries;
    }

    // The location's world, x, y, z, yaw and pitch come first when it is given.
    private boolean update(final String sql, final Location location, final Object... values) throws SQLException {
        final List<Object> parameters = new ArrayList<>();

        if (location != null) {
            parameters.addAll(List.of(location.getWorld().getName(), location.getX(), location.getY(),
                    location.getZ(), location.getYaw(), location.getPitch()));
        }

        parameters.addAll(List.of(values));

        try (PreparedStatement statement = prepare(sql, parameters.toArray())) {
            // executeUpdate gives the number of rows affected, so true means at least one row was
            // inserted, updated or deleted.
            return statement.executeUpdate() > 0;
        }
    }

    private PreparedStatement prepare(final String sql, final Object... values) throws SQLException {
        final PreparedStatement statement = plugin.getDatabaseManager().getConnection().prepareStatement(sql);

        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }

        return statement;
    }
}
