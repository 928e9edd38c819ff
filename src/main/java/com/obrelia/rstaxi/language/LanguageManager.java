/*
 * Loads chat messages from YAML files in the plugin's "language" folder and formats them for
 * output. load must run first: it makes sure en_us.yml exists as the fallback, then loads the file
 * named by the "language" config key, or falls back to English if that name is malformed or its
 * file is absent. getMessage looks a key up in the selected language, then in English, then uses
 * an error text. It then adds the prefix, fills in %key% placeholders and translates & colour
 * codes.
 */
package com.obrelia.rstaxi.language;

import com.obrelia.rstaxi.RSTaxi;

import java.io.File;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageManager {

    private final RSTaxi plugin;
    /**
     * Refers to the same object as english when the fallback is in use.
     */
    private YamlConfiguration language;
    private YamlConfiguration english;

    public LanguageManager(RSTaxi plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File languageFolder = new File(plugin.getDataFolder(), "language");
        if (!languageFolder.exists() && !languageFolder.mkdirs()) {
            plugin.getLogger().severe("Could not create the language folder.");
        }

        File englishFile = new File(languageFolder, "en_us.yml");
        if (!englishFile.exists()) {
            // The bundled default is copied only when the file is missing, and false means it is
            // not overwritten.
            plugin.saveResource("language/en_us.yml", false);
        }
        english = YamlConfiguration.loadConfiguration(englishFile);

        String selected = plugin.getConfig().getString("language", "en_us").trim();
        // Only letters, digits, underscores and hyphens are allowed, so the setting stays a plain
        // file name inside the language folder; a value such as "../x" falls back to en_us.
        if (!selected.matches("[a-zA-Z0-9_-]+")) {
            plugin.getLogger().warning("Invalid language setting. Using en_us.");
            selected = "en_us";
        }

        File selectedFile = new File(languageFolder, selected + ".yml");
        if (!selectedFile.isFile()) {
            plugin.getLogger().warning(
                    "Language file '" + selected + ".yml' was not found. Using en_us."
            );
            language = english;
            return;
        }

        language = YamlConfiguration.loadConfiguration(selectedFile);
        plugin.getLogger().info("Loaded language: " + selected);
    }

    public String getMessage(String path) {
        return getMessage(path, Map.of());
    }

    public String getMessage(String path, Map<String, String> placeholders) {
        // Before load has run, both files are null and every lookup ends in the missing-message
        // text.
        String message = language == null ? null : language.getString(path);

        if (message == null && english != null) {
            message = english.getString(path);
        }

        if (message == null) {
            plugin.getLogger().warning("Missing language message: " + path);
            message = "&cMissing message: " + path;
        }

        // The prefix is taken only from the selected language, and the "prefix" key itself is
        // returned without it.
        String prefix = language == null ? "" : language.getString("prefix", "");
        if (!path.equals("prefix") && !prefix.isEmpty()) {
            message = prefix + message;
        }

        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // With {"stop": "Harbor"}, "%stop%" becomes "Harbor"; values go in before colour
            // translation, so & codes inside them are translated too.
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }

        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
