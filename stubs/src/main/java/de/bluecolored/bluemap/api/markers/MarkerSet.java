// Stand-in for BlueMap's MarkerSet: a labelled group of markers on one map.
package de.bluecolored.bluemap.api.markers;

import java.util.LinkedHashMap;
import java.util.Map;

public class MarkerSet {

    private final String label;
    private final Map<String, POIMarker> markers = new LinkedHashMap<>();

    private MarkerSet(String label) {
        this.label = label;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public Map<String, POIMarker> getMarkers() {
        return markers;
    }

    public static class Builder {

        private String label;

        public Builder label(String value) {
            label = value;
            return this;
        }

        /**
         * toggleable and defaultHidden ignore their value here, while BlueMap's builder keeps both
         * on the set.
         */
        public Builder toggleable(boolean value) {
            return this;
        }

        public Builder defaultHidden(boolean value) {
            return this;
        }

        public MarkerSet build() {
            return new MarkerSet(label);
        }
    }
}
