/*
 * Models a point on a spherical Earth in radians. fromDegrees builds it and rejects latitudes
 * outside ±90° and longitudes outside ±180°. distanceTo gives the great-circle distance by the
 * spherical law of cosines, and boundingCoordinates gives the corners of a latitude/longitude box
 * around a radius. Both accept only the unit names that getEarthsRadius knows.
 */
package com.evmevia.rollin.utils;

import com.google.android.gms.maps.model.LatLng;

public class GeoLocation {
    private static final double EARTHS_RADIUS_KM = 6371.01;
    private static final double EARTHS_RADIUS_MI = 3958.762079;
    private static double MIN_LAT = -Math.PI/2;      // -PI/2
    private static double MAX_LAT = Math.PI/2;       // PI/2
    private static double MIN_LON = -Math.PI;        // -PI
    private static double MAX_LON = Math.PI;         // PI

    private double angular;
    private double radLat, radLon;
    private double degLat, degLon;

    public static GeoLocation fromDegrees(double latitudeDegrees, double longitudeDegrees) {
        GeoLocation result = new GeoLocation();
        result.radLat = latitudeDegrees * Math.PI / 180;
        result.radLon = longitudeDegrees * Math.PI / 180;
        result.checkBounds();

        return result;
    }

    private void checkBounds() {
        if(radLat < MIN_LAT || radLat > MAX_LAT ||
                radLon < MIN_LON || radLon > MAX_LON)
            throw new RuntimeException("Invalid Argument");
    }

    public double distanceTo(GeoLocation location, String unit) {
        double earthsRadius = getEarthsRadius(unit);
        // Clamping to 1 keeps acos defined when rounding pushes the cosine just above 1, as for
        // two identical points, where it would otherwise return NaN.
        return earthsRadius * Math.acos(Math.min(1d,
                Math.sin(radLat) *
                        Math.sin(location.radLat) +
                        Math.cos(radLat) *
                                Math.cos(location.radLat) *
                                Math.cos(radLon - location.radLon)
        ));
    }

    public double getLatitudeInRadians() {
        return radLat;
    }

    public double getLongitudeInRadians() {
        return radLon;
    }

    public double getAngular() {
        return angular;
    }

    public LatLng[] boundingCoordinates(double distance, String unit) {
        double radDist = getEarthsRadius(unit);
        if (radDist < 0d || distance < 0d) {
            throw new RuntimeException("Arguments must be greater than 0.");
        }

        // This is the angular distance in radians; 10 km over 6371.01 km is about 0.00157 rad. It
        // is stored in the field that getAngular reads, which stays 0 until this method runs.
        angular = distance / radDist;
        double minLat = this.radLat - angular;
        double maxLat = this.radLat + angular;
        double minLon, maxLon;

        if (minLat > MIN_LAT && maxLat < MAX_LAT) {
            // The longitude half-width grows with latitude. Wrapping keeps each bound in range, so
            // near the antimeridian a radLon of π−0.001 and a deltaLon of 0.002 give a maxLon of
            // −π+0.001, and minLon then exceeds maxLon.
            double deltaLon = Math.asin(Math.sin(angular) / Math.cos(this.radLat));
            minLon = this.radLon - deltaLon;
            if (minLon < MIN_LON) minLon += 2d * Math.PI;
            maxLon = this.radLon + deltaLon;
            if (maxLon > MAX_LON) maxLon -= 2d * Math.PI;
        } else {
            // a pole is within the distance
            minLat = Math.max(minLat, MIN_LAT);
            maxLat = Math.min(maxLat, MAX_LAT);
            minLon = MIN_LON;
            maxLon = MAX_LON;
        }

        // The first corner is the north-west one (maxLat, minLon) and the second the south-east
        // one (minLat, maxLon), both converted back to degrees.
        return new LatLng[] {
                new LatLng(maxLat * 180 / Math.PI, minLon * 180 / Math.PI),
                new LatLng(minLat * 180 / Math.PI, maxLon * 180 / Math.PI)
        };
    }

    private double getEarthsRadius(String unit) {
        switch (unit) {
            case "miles":
                return EARTHS_RADIUS_MI;
            case "mi":
                return EARTHS_RADIUS_MI;
            case "km":
                return EARTHS_RADIUS_KM;
            case "kilometers":
                return EARTHS_RADIUS_KM;
            default:
                throw new RuntimeException("You must supply a valid unit of measurement");
        }
    }
}
