/*
 * Each test feeds console lines through Server.run, reads back the transcript with colour codes
 * stripped, and checks messages, positions, markers, completions and files under plugins/RS-Taxi.
 * Calling run twice on one temporary folder restarts the server over the same files, which is how
 * saved stops, config and language files are checked. Worlds, blocks and players last for one run
 * only, so each run recreates them with world, block and join lines.
 */
package com.obrelia.rstaxi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Boots the stand-in server in a temporary folder with RS-Taxi from the class path and plays console lines.
class RSTaxiTest {

    /**
     * Puts Steve in world at (0.5, 65, 0.5), just above the gold block that platform("world", 0)
     * sets at (0, 64, 0), with the use, add, edit and delete permissions. A later join line with
     * the same name replaces him.
     */
    private static final String STEVE = "join Steve world 0.5 65 0.5 rs-cab.use rs-cab.add rs-cab.edit rs-cab.delete";

    @TempDir
    Path folder;

    private String run(final String... lines) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Lines are joined with newlines and read to the end, so a run without stop still finishes
        // and disables the plugin.
        Server.run(folder.toFile(), getClass().getClassLoader(), new StringReader(String.join("\n", lines)),
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // The pattern drops each section sign together with the code letter after it, the form
        // that translated colour codes take, so assertions compare plain text.
        return bytes.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
    }

    // The shipped layout: a gold block ringed by stone bricks, chiselled on the corners, its centre under (x, 64, 0).
    private static String platform(final String world, final int x) {
        final StringBuilder lines = new StringBuilder("block " + world + " " + x + " 64 0 GOLD_BLOCK\n");
        // For x = 10 this adds stone bricks at (9, 64, 0), (11, 64, 0), (10, 64, -1) and (10, 64,
        // 1), and chiselled ones at the four corners (9 or 11, 64, -1 or 1).
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) {
                    lines.append("block ").append(world).append(' ').append(x + dx).append(" 64 ").append(dz)
                            .append(dx != 0 && dz != 0 ? " CHISELED_STONE_BRICKS\n" : " STONE_BRICKS\n");
                }
            }
        }
        return lines.toString();
    }

    /**
     * Parent folders are created first so a file can be in place before the run that reads it.
     */
    private void write(final String path, final String text) throws Exception {
        final Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void enablesWithItsFilesAndDisablesOnStop() throws Exception {
        final String out = run("stop");

        assertTrue(out.contains("[RS-Taxi] INFO: RS-Taxi has been enabled!"));
        assertTrue(out.contains("[RS-Taxi] INFO: RS-Taxi has been disabled!"));
        for (final String file : new String[] {"config.yml", "language/en_us.yml", "stops.db"}) {
            assertTrue(Files.isRegularFile(folder.resolve("plugins/RS-Taxi/" + file)), file);
        }
    }

    @Test
    void disablesItselfWhenTheDatabaseCannotOpen() throws Exception {
        // A directory where the database file belongs makes SQLite fail, and the plugin reports
        // it. The server prints unknown when handling a line throws, which the test expects for
        // the cab line afterwards.
        Files.createDirectories(folder.resolve("plugins/RS-Taxi/stops.db"));

        final String out = run("console cab list");

        assertTrue(out.contains("[RS-Taxi] SEVERE: Failed to initialize SQLite database!"));
        assertTrue(out.contains("unknown: console cab list"));
    }

    @Test
    void addsStopsOnAPlatformAndTravelsToThemAfterARestart() throws Exception {
        // SPAWN clashes with Spawn because names ignore case. The line with an unclosed quote is
        // the one expected to print usage, and the console may not add stops. Steve, rejoined at
        // (40, 70, 40), has no platform underneath, so Field fails. cab spawn still finds Spawn
        // and moves him to its stored (0.5, 65, 0.5).
        final String out = run(platform("world", 0), STEVE,
                "as Steve cab add Spawn assets/pin.png",
                "as Steve cab add 'Town Hall' assets/star.png",
                "as Steve cab add SPAWN assets/star.png",
                "as Steve cab add 'Broken assets/pin.png",
                "console cab add Console assets/pin.png",
                "join Steve world 40 70 40 rs-cab.use rs-cab.add",
                "as Steve cab add Field assets/pin.png",
                "as Steve cab spawn",
                "where Steve");

        assertTrue(out.contains("[Steve] [RS-Taxi] Taxi stop Spawn added."));
        assertTrue(out.contains("[Steve] [RS-Taxi] Taxi stop Town Hall added."));
        assertTrue(out.contains("[Steve] [RS-Taxi] A taxi stop called SPAWN already exists."));
        assertTrue(out.contains("[Steve] [RS-Taxi] Usage: /cab"));
        assertTrue(out.contains("[console] [RS-Taxi] Only players can do that."));
        assertTrue(out.contains("[Steve] [RS-Taxi] Stand on a taxi platform to do that."));
        assertTrue(out.contains("[Steve] [RS-Taxi] Welcome to Spawn!\n> where Steve\nwhere: Steve world 0.5 65.0 0.5"));

        // The second run reopens stops.db. Alex, holding only rs-cab.use and off any platform,
        // reaches Town Hall at Steve's saved spot, while Field was never saved because its add
        // failed.
        final String restarted = run("join Alex world 40 70 40 rs-cab.use", "as Alex cab Town Hall", "where Alex",
                "as Alex cab Field");

        assertTrue(restarted.contains("where: Alex world 0.5 65.0 0.5"));
        assertTrue(restarted.contains("[Alex] [RS-Taxi] There is no taxi stop called Field."));
    }

    @Test
    void listsSearchesAndRemovesStops() throws Exception {
        // The first list comes before any add. OWN matches Town Hall ignoring case, and colour is
        // no search type, so it gives usage. remove given town hall in lower case still deletes
        // Town Hall, so the final search finds nothing.
        final String out = run(platform("world", 0), STEVE,
                "as Steve cab list",
                "as Steve cab add Spawn assets/pin.png",
                "as Steve cab add 'Town Hall' assets/star.png",
                "as Steve cab list",
                "as Steve cab search icon assets/star.png",
                "as Steve cab search text OWN",
                "as Steve cab search text harbour",
                "as Steve cab search colour red",
                "as Steve cab remove town hall",
                "as Steve cab remove Harbour",
                "as Steve cab search text own");

        assertTrue(out.contains("[Steve] [RS-Taxi] There are no taxi stops yet."));
        assertTrue(out.contains("[Steve] [RS-Taxi] Taxi stops:\n"
                + "[Steve] [RS-Taxi] - Spawn (assets/pin.png)\n[Steve] [RS-Taxi] - Town Hall (assets/star.png)"));
        // Each expected block runs up to the next > echo, proving no other stop, such as Spawn,
        // was listed.
        assertTrue(out.contains("> as Steve cab search icon assets/star.png\n[Steve] [RS-Taxi] Taxi stops found:\n"
                + "[Steve] [RS-Taxi] - Town Hall (assets/star.png)\n>"));
        assertTrue(out.contains("> as Steve cab search text OWN\n[Steve] [RS-Taxi] Taxi stops found:\n"
                + "[Steve] [RS-Taxi] - Town Hall (assets/star.png)\n>"));
        assertTrue(out.contains("> as Steve cab search text harbour\n[Steve] [RS-Taxi] No taxi stop matches."));
        assertTrue(out.contains("> as Steve cab search colour red\n[Steve] [RS-Taxi] Usage: /cab"));
        assertTrue(out.contains("[Steve] [RS-Taxi] Taxi stop town hall removed."));
        assertTrue(out.contains("[Steve] [RS-Taxi] There is no taxi stop called Harbour."));
        assertTrue(out.endsWith("> as Steve cab search text own\n[Steve] [RS-Taxi] No taxi stop matches.\n"
                + "[RS-Taxi] INFO: RS-Taxi has been disabled!\n"));
    }

    @Test
    void updatesAStopsPlaceAndEditsItsIcon() throws Exception {
        // Platforms stand at x 0 and 10. Spawn is added on the first and moved to the second. From
        // (40, 70, 40) a further update is refused, while travel still lands on (10.5, 65.0, 0.5).
        // The console edits the icon, which needs no position.
        final String out = run(platform("world", 0), platform("world", 10), STEVE,
                "as Steve cab add Spawn assets/pin.png",
                "join Steve world 10.5 65 0.5 rs-cab.use rs-cab.edit",
                "as Steve cab update Spawn",
                "as Steve cab update Harbour",
                "join Steve world 40 70 40 rs-cab.use rs-cab.edit",
                "as Steve cab update Spawn",
                "as Steve cab Spawn",
                "where Steve",
                "console cab edit Spawn assets/star.png",
                "console cab edit Harbour assets/star.png",
                "console cab list");

        assertTrue(out.contains("[Steve] [RS-Taxi] Taxi stop Spawn moved here."));
        assertTrue(out.contains("[Steve] [RS-Taxi] There is no taxi stop called Harbour."));
        assertTrue(out.contains("> as Steve cab update Spawn\n[Steve] [RS-Taxi] Stand on a taxi platform to do that."));
        assertTrue(out.contains("where: Steve world 10.5 65.0 0.5"));
        assertTrue(out.contains("[console] [RS-Taxi] Taxi stop Spawn has a new icon."));
        assertTrue(out.contains("[console] [RS-Taxi] There is no taxi stop called Harbour."));
        assertTrue(out.contains("[console] [RS-Taxi] - Spawn (assets/star.png)"));
    }

    @Test
    void showsEachStopAsAMarkerOnTheMapsOfItsWorld() throws Exception {
        // This folder makes the server enable BlueMap after loading plugins, with maps only for
        // the worlds existing at start. The nether is added later, so Portal gets no marker.
        Files.createDirectories(folder.resolve("bluemap/web"));
        final String marker = " Spawn 0.5 65.0 0.5 assets/pin.png";

        final String out = run(platform("world", 0), STEVE,
                "as Steve cab add Spawn assets/pin.png",
                "as Steve cab add Harbour assets/pin.png",
                "markers",
                "world nether",
                platform("nether", 0),
                "join Steve nether 0.5 65 0.5 rs-cab.add rs-cab.delete",
                "as Steve cab add Portal assets/pin.png",
                "as Steve cab remove harbour",
                "markers");

        // Output from the last markers line on, after Portal was added and Harbour removed.
        final String last = out.substring(out.lastIndexOf("> markers"));

        assertTrue(out.contains(" Harbour 0.5 65.0 0.5 assets/pin.png\n> world nether"));
        assertTrue(out.contains("[Steve] [RS-Taxi] Taxi stop Portal added."));
        assertTrue(last.contains("marker: world rs-taxi-stops stop_") && last.contains(marker));
        assertFalse(last.contains("Harbour") || last.contains("Portal"));

        // A fresh run with only markers still shows Spawn, so markers come back from the database
        // on start.
        assertTrue(run("markers").contains(marker));
    }

    @Test
    void completesStopNamesIconsAndSearchTypes() throws Exception {
        write("bluemap/web/assets/pin.png", "");
        write("bluemap/web/assets/flags/star.svg", "");
        write("bluemap/web/assets/notes.txt", "");

        final String out = run(platform("world", 0), STEVE,
                "as Steve cab add Spawn assets/pin.png",
                "as Steve cab add stables assets/pin.png",
                "as Steve cab add Harbour assets/flags/star.svg",
                "tab Steve cab s",
                "tab Steve cab add 'Old Mill' assets/f",
                "tab Steve cab add Mill ",
                "tab Steve cab search ",
                "tab Steve cab search icon ");

        // The exact line shows that only stop names starting with s in any case are offered, not
        // subcommands such as search.
        assertTrue(out.contains("> tab Steve cab s\ntab: Spawn, stables\n"));
        // The quoted two-word name counts as one argument, so assets/f is completed as the icon.
        assertTrue(out.contains("> tab Steve cab add 'Old Mill' assets/f\ntab: assets/flags/star.svg\n"));
        // The trailing space leaves an empty last argument, since dispatch splits with limit -1,
        // so every icon is offered.
        assertTrue(out.contains("> tab Steve cab add Mill \ntab: assets/flags/star.svg, assets/pin.png\n"));
        assertTrue(out.contains("> tab Steve cab search \ntab: icon, text\n"));
        assertTrue(out.contains("> tab Steve cab search icon \ntab: assets/flags/star.svg, assets/pin.png\n"));
    }

    @Test
    void protectsPlatformBlocksUnlessTurnedOff() throws Exception {
        // The gold block and the corner brick at (1, 64, -1) are protected, while (3, 64, 0) lies
        // outside the platform.
        final String out = run(platform("world", 0), STEVE, "break Steve 0 64 0", "break Steve 1 64 -1", "break Steve 3 64 0");

        assertTrue(out.contains("> break Steve 0 64 0\nbreak: cancelled\n> break Steve 1 64 -1\nbreak: cancelled\n"
                + "> break Steve 3 64 0\nbreak: broken"));

        write("plugins/RS-Taxi/config.yml", "platform:\n  protect-platforms: false\n");

        assertTrue(run(platform("world", 0), STEVE, "break Steve 0 64 0").contains("> break Steve 0 64 0\nbreak: broken"));
    }

    @Test
    void usesTheChosenLanguageWithEnglishForMissingKeys() throws Exception {
        // xx.yml defines only the prefix and general.no-stops. The remove message falls back to
        // English yet keeps the [XX] prefix.
        write("plugins/RS-Taxi/config.yml", "language: xx\n");
        write("plugins/RS-Taxi/language/xx.yml", "prefix: '[XX] '\ngeneral:\n  no-stops: Keine Haltestellen.\n");

        final String out = run("console cab list", "console cab remove Harbour");

        assertTrue(out.contains("[console] [XX] Keine Haltestellen."));
        assertTrue(out.contains("[console] [XX] There is no taxi stop called Harbour."));

        // A language without a file logs a warning and uses en_us for every message checked.
        write("plugins/RS-Taxi/config.yml", "language: yy\n");

        final String unknown = run("console cab list");

        assertTrue(unknown.contains("[RS-Taxi] WARNING: Language file 'yy.yml' was not found. Using en_us."));
        assertTrue(unknown.contains("[console] [RS-Taxi] There are no taxi stops yet."));
    }
}
