// Stand-in for BlueMap's WebApp: the folder the web map is served from.
package de.bluecolored.bluemap.api;

import java.nio.file.Path;

public class WebApp {

    private final Path webRoot;

    public WebApp(Path webRoot) {
        this.webRoot = webRoot;
    }

    public Path getWebRoot() {
        return webRoot;
    }
}
