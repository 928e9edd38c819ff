// Stand-in for the Minecraft server: loads the plug-ins in plugins/ and plays console lines (../shared/STAND-IN.md).
package org.bukkit;

import de.bluecolored.bluemap.api.BlueMapAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * In Bukkit, Server is an interface that the server software implements. Here it is a class that
 * builds worlds and players itself, loads plugins and plays console lines.
 */
public class Server {

    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final File folder;
    private final PrintStream out;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        run(new File("."), null, new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
    }

    /**
     * Bukkit has no such entry point. Here BlueMap is enabled only after every plugin, so
     * consumers registered while enabling are called once it starts. Plugins are disabled when
     * input ends or a stop line comes.
     */
    public static void run(File folder, ClassLoader classPathPlugin, Reader console, PrintStream out) throws Exception {
        Server server = new Server(folder, out);
        Bukkit.setServer(server);
        BlueMapAPI.enable(null);
        server.worlds.put("world", new World("world"));
        File webRoot = new File(folder, "bluemap/web");
        boolean blueMap = webRoot.isDirectory();
        if (blueMap) {
            server.pluginManager.enableBlueMap();
        }
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        if (classPathPlugin != null) {
            server.load(classPathPlugin);
        }
        if (blueMap) {
            BlueMapAPI.enable(new BlueMapAPI(server.worlds.keySet(), webRoot.toPath()));
        }
        BufferedReader lines = new BufferedReader(console);
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            server.print("> " + line);
            if (line.equals("stop")) {
                break;
            }
            try {
                server.handle(line);
            } catch (RuntimeException exception) {
                server.print("unknown: " + line);
            }
        }
        server.pluginManager.disablePlugins();
    }

    private void load(ClassLoader loader) throws Exception {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name");
        Object commands = description.get("commands");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getConstructor().newInstance();
        plugin.setup(name, new File(folder, "plugins/" + name), loader,
                commands instanceof Map<?, ?> map ? map.keySet().stream().map(String::valueOf).toList() : Set.of());
        pluginManager.enablePlugin(plugin);
    }

    private void handle(String line) {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "world" -> worlds.put(words[1], new World(words[1]));
            case "block" -> found(worlds.get(words[1])).getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                    Integer.parseInt(words[4])).setType(found(Material.matchMaterial(words[5])));
            case "join" -> players.put(words[1], new Player(words[1], new Location(found(worlds.get(words[2])),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]), 0, 0),
                    Set.of(Arrays.copyOfRange(words, 6, words.length))));
            case "as", "tab" -> dispatch(found(players.get(words[1])), line.substring(words[0].length() + words[1].length() + 2), words[0].equals("tab"));
            case "console" -> dispatch(console, line.substring("console ".length()), false);
            case "break" -> breakBlock(words);
            case "where" -> print("where: " + words[1] + " " + found(players.get(words[1])).getLocation());
            case "markers" -> BlueMapAPI.getInstance().ifPresent(api -> api.getMaps().forEach(map ->
                    map.getMarkerSets().forEach((setId, set) -> set.getMarkers().forEach((id, marker) ->
                            print("marker: " + map.getId() + " " + setId + " " + id + " " + marker)))));
            default -> print("unknown: " + line);
        }
    }

    private static <T> T found(T value) {
        if (value == null) {
            throw new IllegalArgumentException("not found");
        }
        return value;
    }

    private void dispatch(CommandSender sender, String typed, boolean tab) {
        String[] parts = typed.split(" ", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // The first plugin giving a command for the lower-cased first word runs it. In Bukkit, the
        // command map resolves the label, including aliases and plugin:command forms.
        Command command = pluginManager.getPlugins().stream().map(plugin -> plugin.getCommand(parts[0].toLowerCase()))
                .filter(found -> found != null).findFirst().orElseThrow();
        try {
            if (tab) {
                print("tab: " + String.join(", ", command.getTabCompleter().onTabComplete(sender, command, parts[0], args)));
            } else {
                command.getExecutor().onCommand(sender, command, parts[0], args);
            }
        } catch (RuntimeException exception) {
            // Bukkit wraps an executor's exception in a CommandException; here it is printed as an
            // error line instead.
            print("error: " + exception);
        }
    }

    private void breakBlock(String[] words) {
        Location location = found(players.get(words[1])).getLocation();
        Block block = location.getWorld().getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
        BlockBreakEvent event = new BlockBreakEvent(block);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("break: cancelled");
        } else {
            block.setType(Material.AIR);
            print("break: broken");
        }
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public synchronized void print(String line) {
        out.println(line);
        out.flush();
    }
}
