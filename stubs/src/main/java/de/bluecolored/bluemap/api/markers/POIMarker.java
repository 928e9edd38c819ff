// Stand-in for BlueMap's POIMarker: a labelled icon at one position.
package de.bluecolored.bluemap.api.markers;

public class POIMarker {

    private final String label;
    private final double x;
    private final double y;
    private final double z;
    private final String icon;

    private POIMarker(String label, double x, double y, double z, String icon) {
        this.label = label;
        this.x = x;
        this.y = y;
        this.z = z;
        this.icon = icon;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return label + " " + x + " " + y + " " + z + " " + icon;
    }

    public static class Builder {

        private String label;
        private double x;
        private double y;
        private double z;
        private String icon;

        public Builder label(String value) {
            label = value;
            return this;
        }

        public Builder position(double atX, double atY, double atZ) {
            x = atX;
            y = atY;
            z = atZ;
            return this;
        }

        /**
         * The anchor is dropped here, whereas BlueMap keeps it as the icon pixel placed on the
         * marker's position.
         */
        public Builder icon(String address, int anchorX, int anchorY) {
            icon = address;
            return this;
        }

        public POIMarker build() {
            return new POIMarker(label, x, y, z, icon);
        }
    }
}
