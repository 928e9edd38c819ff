/*
 * Keeps BlueMap point-of-interest markers in step with the taxi stops read through StopManager.
 * initialize waits for BlueMap to enable, makes sure every map has the taxi marker set, then
 * places a marker for each stored stop on every map of that stop's world. addStop and removeStop
 * later do the same for a single stop, and getAvailableIcons lists image files under BlueMap's web
 * root that can serve as marker icons. Marker ids come from the lower-cased stop name, so all
 * three marker methods address the same marker for a stop whatever its letter case.
 */
package com.obrelia.rstaxi.integrations;

import com.obrelia.rstaxi.RSTaxi;
import com.obrelia.rstaxi.stops.StopManager;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Stream;

public final class BlueMapManager {

    /**
     * Id of the marker set on each BlueMap map; initialize, addStop and removeStop all look the
     * set up by this key, so they must agree on it.
     */
    private static final String MARKER_SET_ID = "rs-taxi-stops";

    private final RSTaxi plugin;
    private final StopManager stopManager;

    public BlueMapManager(RSTaxi plugin) {
        this.plugin = plugin;
        // A StopManager built over the same plugin, used here only to read stops.
        this.stopManager = new StopManager(plugin);
    }

    public void initialize() {
        // Without the BlueMap plugin no callback is registered, and addStop and getAvailableIcons
        // later find no API instance and return early or empty.
        if (!plugin.getServer().getPluginManager().isPluginEnabled("BlueMap")) {
            plugin.getLogger().info("BlueMap not detected. Map integration is disabled.");
            return;
        }

        // The consumer runs once BlueMap's API is enabled, so markers are only built after BlueMap
        // has its maps and worlds loaded.
        BlueMapAPI.onEnable(api -> {
            try {
                // computeIfAbsent keeps an existing set and its markers and only creates the set
                // where it is missing, so the per-world lookup below normally finds it.
                api.getMaps().forEach(map ->
                        map.getMarkerSets().computeIfAbsent(MARKER_SET_ID,
                                id -> MarkerSet.builder()
                                        .label("RS-Taxi")
                                        .toggleable(true)
                                        .defaultHidden(false)
                                        .build()
                        )
                );

                for (StopManager.StopEntry entry : stopManager.getAllStops()) {
                    // Stops are listed first and then reloaded by name; a stop that can no longer
                    // be found comes back null and is skipped.
                    StopManager.StopLocation stop = stopManager.getStopLocation(entry.name());
                    if (stop == null) {
                        continue;
                    }

                    // If BlueMap has no world for the stop's stored world value, a warning is
                    // logged and the loop moves on to the next stop.
                    api.getWorld(stop.world()).ifPresentOrElse(world -> world.getMaps().forEach(map -> {
                        MarkerSet markerSet = map.getMarkerSets().get(MARKER_SET_ID);
                        if (markerSet == null) {
                            return;
                        }

                        // A name-based UUID of the lower-cased name, so "Harbor" and "harbor" give
                        // the same id; re-adding a stop replaces its marker instead of duplicating
                        // it, and removeStop can rebuild the id from the name alone.
                        String markerId = "stop_" + UUID.nameUUIDFromBytes(stop.name().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
                        POIMarker marker = POIMarker.builder()
                                .label(stop.name())
                                .position(stop.x(), stop.y(), stop.z())
                                .icon(stop.icon(), 8, 8)
                                .build();
                        // put overwrites any marker already stored under this id.
                        markerSet.getMarkers().put(markerId, marker);
                    }), () -> plugin.getLogger().warning(
                            "BlueMap has no loaded world for taxi stop '" + stop.name()
                                    + "' (" + stop.world() + ")."
                    ));
                }

                plugin.getLogger().info("BlueMap taxi stop markers initialized.");
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load taxi stops for BlueMap.");
                plugin.getLogger().log(Level.SEVERE, "Database error while creating BlueMap markers.", e);
            }
        });
    }

    /**
     * Adds or replaces the marker for one stop; unlike initialize it only acts if BlueMap is
     * already enabled, and it creates the marker set on any map of the stop's world that lacks it.
     */
    public void addStop(String stopName) {
        try {
            StopManager.StopLocation stop = stopManager.getStopLocation(stopName);
            if (stop == null) {
                plugin.getLogger().warning(
                        "Cannot create BlueMap marker: taxi stop '" + stopName + "' was not found."
                );
                return;
            }

            // Empty while BlueMap is not enabled, in which case no marker is created here.
            Optional<BlueMapAPI> apiOptional = BlueMapAPI.getInstance();
            if (apiOptional.isEmpty()) {
                plugin.getLogger().warning(
                        "BlueMap is not currently available; could not add marker for '" + stopName + "'."
                );
                return;
            }

            BlueMapAPI api = apiOptional.get();
            api.getWorld(stop.world()).ifPresentOrElse(world -> world.getMaps().forEach(map -> {
                MarkerSet markerSet = map.getMarkerSets().get(MARKER_SET_ID);
                // Created on demand with the same label and visibility settings that initialize
                // uses.
                if (markerSet == null) {
                    markerSet = MarkerSet.builder()
                            .label("RS-Taxi")
                            .toggleable(true)
                            .defaultHidden(false)
                            .build();
                    map.getMarkerSets().put(MARKER_SET_ID, markerSet);
                }

                // Same id formula as initialize and removeStop, so this put replaces the stop's
                // existing marker.
                String markerId = "stop_" + UUID.nameUUIDFromBytes(
                        stop.name().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)
                );
                POIMarker marker = POIMarker.builder()
                        .label(stop.name())
                        .position(stop.x(), stop.y(), stop.z())
                        .icon(stop.icon(), 8, 8)
                        .build();
                markerSet.getMarkers().put(markerId, marker);
            }), () -> plugin.getLogger().warning(
                    "BlueMap has no loaded world for taxi stop '" + stop.name()
                            + "' (" + stop.world() + ")."
            ));
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to load taxi stop for BlueMap: " + stopName, e);
        }
    }

    /**
     * Needs no database read: the id is rebuilt from the given name, so the marker goes away even
     * if the stop is already deleted. Every map is checked because the stop's world is not known
     * here; nothing happens when BlueMap is unavailable.
     */
    public void removeStop(String stopName) {
        String markerId = "stop_" + UUID.nameUUIDFromBytes(
                stopName.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)
        );

        BlueMapAPI.getInstance().ifPresent(api -> {
            for (BlueMapMap map : api.getMaps()) {
                MarkerSet markerSet = map.getMarkerSets().get(MARKER_SET_ID);
                if (markerSet != null) {
                    markerSet.getMarkers().remove(markerId);
                }
            }
        });
    }

    /**
     * Returns BlueMap-compatible icon paths discovered from the live web root.
     *
     * <p>Icons stored directly under {@code web_root/assets} appear relative to
     * the root, for example {@code assets/pin-icon.png}.</p>
     */
    public List<String> getAvailableIcons() {
        // Compared against lower-cased file names, so "Pin.PNG" still qualifies.
        Set<String> supportedExtensions = Set.of(
                ".png", ".jpg", ".jpeg", ".svg", ".webp", ".gif"
        );

        return BlueMapAPI.getInstance().map(api -> {
            Path assetsDirectory = api.getWebApp().getWebRoot().resolve("assets");
            if (!Files.isDirectory(assetsDirectory)) {
                return List.<String>of();
            }

            // Files.walk descends into subfolders, so a nested file appears as e.g.
            // "assets/cars/taxi.png"; try-with-resources closes the directory stream.
            try (Stream<Path> paths = Files.walk(assetsDirectory)) {
                // Results are relative to the web root, not to the assets folder, and backslashes
                // become slashes so the list reads the same on Windows.
                return paths.filter(Files::isRegularFile)
                        .filter(path -> {
                            String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
                            return supportedExtensions.stream().anyMatch(fileName::endsWith);
                        })
                        .map(path -> api.getWebApp().getWebRoot().relativize(path)
                                .toString().replace('\\', '/'))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .toList();
            } catch (IOException e) {
                // A failed scan is logged and yields an empty list, just as the orElseGet below
                // does when BlueMap is unavailable.
                plugin.getLogger().warning("Could not scan BlueMap assets: " + e.getMessage());
                return List.<String>of();
            }
        }).orElseGet(List::of);
    }
}
