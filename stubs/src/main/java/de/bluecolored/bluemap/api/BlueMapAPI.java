// Stand-in for BlueMap's API: one map per world loaded at start, markers kept in memory.
package de.bluecolored.bluemap.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class BlueMapAPI {

    private static final List<Consumer<BlueMapAPI>> CONSUMERS = new ArrayList<>();
    private static BlueMapAPI instance;

    private final Map<String, BlueMapWorld> worlds = new LinkedHashMap<>();
    private final WebApp webApp;

    public BlueMapAPI(Collection<String> worldNames, Path webRoot) {
        // Each world gets one map whose id is the world name. In BlueMap, maps and their ids come
        // from its configuration.
        worldNames.forEach(name -> worlds.put(name, new BlueMapWorld(List.of(new BlueMapMap(name)))));
        webApp = new WebApp(webRoot);
    }

    public static void onEnable(Consumer<BlueMapAPI> consumer) {
        CONSUMERS.add(consumer);
        if (instance != null) {
            consumer.accept(instance);
        }
    }

    public static void enable(BlueMapAPI api) {
        instance = api;
        if (api == null) {
            CONSUMERS.clear();
        } else {
            CONSUMERS.forEach(consumer -> consumer.accept(api));
        }
    }

    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    public Collection<BlueMapMap> getMaps() {
        return worlds.values().stream().flatMap(world -> world.getMaps().stream()).toList();
    }

    public Optional<BlueMapWorld> getWorld(String id) {
        return Optional.ofNullable(worlds.get(id));
    }

    public WebApp getWebApp() {
        return webApp;
    }
}
