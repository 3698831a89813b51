package ai.hybrid.places;

import ch.hsr.geohash.BoundingBox;
import ch.hsr.geohash.GeoHash;

import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.Metric;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.algorithm.RobustLineIntersector;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.LineStringExtracter;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.accumulo.core.client.mapreduce.AccumuloInputFormat;
import org.apache.accumulo.core.data.Key;
import org.apache.accumulo.core.data.Value;
import org.apache.hadoop.conf.Configuration;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.streaming.Time;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer;
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer$;
import org.locationtech.geomesa.spark.SpatialRDD;
import org.locationtech.geomesa.spark.api.java.JavaSpatialRDD;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import scala.Tuple2;
import scala.collection.immutable.Set$;

public class PlacesUtils {
    /**
     * SRID 4326 with the default floating precision model. Throughout this class, x holds
     * longitude and y holds latitude.
     */
    private static final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(), 4326);

    static Map<String, Long> getTranslateMap() {

        HashMap<String, Long> map = new HashMap<>();

        Properties osmTypes = new Properties();
        // Each entry must be a name=integer pair, and a value that does not parse as a long throws
        // NumberFormatException out of this method. An IOException stops the JVM with status 1.
        try (InputStream in = PlacesStreaming.class.getResourceAsStream("/osm_types.properties")) {
            osmTypes.load(in);
            osmTypes.forEach((k, v) -> map.put((String) k, Long.parseLong((String) v)));
        } catch (IOException e) {
            System.out.println("Not loaded osm_types.properties");
            System.exit(1);
        }
        return map;
    }

    public static Properties getConfig() {
        Properties properties = new Properties();
        // On an IOException, the stack trace is printed and whatever was loaded so far, possibly
        // nothing, is returned.
        try (InputStream in = PlacesStreaming.class.getResourceAsStream("/config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Вычисление расстояния между двумя точками.
     *
     * @param a первая точка
     * @param b вторая точка
     * @return растояния между точками а, b
     */
    public static double getDistance(Point a, Point b) {
        // A Point's x is longitude and its y is latitude, which is why the order is swapped.
        return getDistance(a.getY(), a.getX(), b.getY(), b.getX());
    }

    /**
     * Вычисление расстояния между двумя точками.
     *
     * @param alat широта 1 точки
     * @param alon долгота 1 точки
     * @param blat широта 2 точки
     * @param blon долгота 2 точки
     * @return растояние между точками в метрах
     */
    public static double getDistance(double alat, double alon, double blat, double blon) {
        // This is the spherical law of cosines on a sphere of mean radius 6371008 m. Example:
        // going from 0° to 1° of latitude at the same longitude gives 0.0174533 rad × 6371008 ≈
        // 111195 m.
        double R = 6371008;         //радиус земли в метрах

        alat = Math.toRadians(alat);
        alon = Math.toRadians(alon);
        blat = Math.toRadians(blat);
        blon = Math.toRadians(blon);

        // аргумент acos ограничен [-1, 1], чтобы ошибки округления не давали NaN
        return Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(alat) * Math.sin(blat) + Math.cos(alat) * Math.cos(blat) * Math.cos(alon - blon)))) * R;
    }

    /**
     * Вычисляет координаты точки, находящейся на заданном расстоянии d по заданному азимуту angle от начальной точки в геодезических координатах (lat1, lon1)
     */
    public static double[] getPointByAzimuth(double lat, double lon, double azimuth, double distance) {
        double R = 6371008;     //радиус земли в метрах

        lat = Math.toRadians(lat);
        lon = Math.toRadians(lon);
        // The azimuth is in degrees clockwise from north, the distance is in metres, and the
        // result is {lat, lon}. The longitude is not wrapped into [-180, 180]. Example: from (0,
        // 0) at azimuth 0 and 111195 m, the result is about {1, 0}.
        azimuth = Math.toRadians(azimuth % 360);
        distance = distance / R;

        double sin_lat = Math.sin(lat);
        double cos_lat = Math.cos(lat);
        double cos_angle = Math.cos(azimuth);
        double cos_distance = Math.cos(distance);
        double sin_distance = Math.sin(distance);

        double lat2 = Math.asin(sin_lat * cos_distance + cos_lat * sin_distance * cos_angle);
        double dlon = Math.atan(sin_distance * Math.sin(azimuth) / (cos_lat * cos_distance - sin_lat * sin_distance * cos_angle));

        return new double[]{Math.toDegrees(lat2), Math.toDegrees(lon + dlon)};
    }

    /**
     * Расстояние от заданной точки до прямой, проходящей через две точки
     *
     * @param x  широта заданной точки
     * @param y  долгота заданной точки
     * @param x1 широта 1-ой точки
     * @param y1 долгота 1-ой точки
     * @param x2 широта 2-ой точки
     * @param y2 долгота 2-ой точки
     */
    public static double distToLine(double x, double y, double x1, double y1, double x2, double y2) {
        // This is a planar distance in coordinate units, not metres. Example: for point (0, 1) and
        // the line through (0, 0) and (1, 0), dot = 1 and len_sq = 1, so the distance is 1. If the
        // two line points coincide, len_sq is 0 and the result is NaN.
        double A = y2 - y1;
        double B = x2 - x1;
        double C = x - x1;
        double D = y - y1;

        double dot = D * B - C * A;
        double len_sq = A * A + B * B;

        double distChPointLine = Math.abs(dot) / Math.sqrt(len_sq);
        return distChPointLine;
    }

    /**
     * основание перпендикуляра, опущенного из заданной точки на прямую, проходящую через две точки
     *
     * @param x  широта заданной точки
     * @param y  долгота заданной точки
     * @param x1 широта 1-ой точки
     * @param y1 долгота 1-ой точки
     * @param x2 широта 2-ой точки
     * @param y2 долгота 2-ой точки
     */
    public static double[] pointHLine(double x, double y, double x1, double y1, double x2, double y2) {
        // This projects onto the line A·x + B·y + C = 0 in the plane. Example: projecting (1, 1)
        // onto the line through (0, 0) and (2, 0) gives {1, 0}. If the two line points coincide,
        // delta is 0 and the result is NaN.
        double A = y2 - y1;
        double B = x1 - x2;
        double C = y1 * x2 - x1 * y2;

        double D1 = B * x - A * y;
        double delta = A * A + B * B;

        double delta1 = B * D1 - A * C;
        double delta2 = -(A * D1 + B * C);

        double x0 = delta1 / delta;
        double y0 = delta2 / delta;

        return new double[]{x0, y0};
    }

    /**
     * основание перпендикуляра, опущенного из заданной точки на прямую, проходящую через две точки
     *
     * @param m заданная точка
     * @param p 1-ая точка
     * @param r 2-ая точка
     */
    public static Point pointHLine(Point m, Point p, Point r) {
        // The axis order is passed through unchanged, so the foot comes back in the same order as
        // the input points.
        double[] point = pointHLine(m.getX(), m.getY(), p.getX(), p.getY(), r.getX(), r.getY());
        return geometryFactory.createPoint(new Coordinate(point[0], point[1]));
    }

    /**
     * точка пересечения двух прямых проходящих через точки
     *
     * @param x1 широта 1-ой точки
     * @param y1 долгота 1-ой точки
     * @param x2 широта 2-ой точки
     * @param y2 долгота 2-ой точки
     */
    public static double[] pointCrossLines(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        double A12 = y2 - y1;
        double B12 = x1 - x2;
        double C12 = x1 * y2 - x2 * y1;

        double A34 = y4 - y3;
        double B34 = x3 - x4;
        double C34 = x3 * y4 - x4 * y3;

        // D1 is zero for parallel or coincident lines, and the divisions then give infinities or
        // NaN.
        double D1 = A12 * B34 - A34 * B12;
        double D11 = B34 * C12 - B12 * C34;
        double D2 = A12 * C34 - A34 * C12;

        double x0 = D11 / D1;
        double y0 = D2 / D1;

        return new double[]{x0, y0};
    }

    /**
     * точка пересечения двух прямых проходящих через точки
     *
     * @param c1 1-ая точка 1-ой прямой
     * @param c2 2-ая точка 1-ой прямой
     * @param c3 1-ая точка 2-ой прямой
     * @param c4 2-ая точка 2-ой прямой
     */
    public static double[] pointCrossLines(Coordinate c1, Coordinate c2, Coordinate c3, Coordinate c4) {
        // Coordinates are passed y first, so the result is {y, x}, which is {lat, lon} for
        // coordinates stored as (lon, lat).
        return pointCrossLines(c1.y, c1.x, c2.y, c2.x, c3.y, c3.x, c4.y, c4.x);
    }

    /**
     * Получение кол-ва значащих бит геохэша, при котором геохэш полностью лежит внутри круга с центром точки (lat, lon) и радиусом radius
     *
     * @param lat    широта центра круга
     * @param lon    долгота центра круга
     * @param radius радиус круга
     */
    public static int getPrecision(double lat, double lon, double radius) {
        int prec = 10;
        // More bits give a smaller cell, so the first precision whose cell fits inside the circle
        // is the coarsest one that does. If nothing up to 64 fits, the loop ends and 65 is
        // returned.
        while (prec <= 64) {
            GeoHash geoHash = GeoHash.withBitPrecision(lat, lon, prec);
            if (containsInCircle(geoHash.getBoundingBox(), lat, lon, radius)) {
                break;
            }
            prec++;
        }
        return prec;
    }

    /**
     * Получение кол-ва значащих бит геохэша, при котором геохэш полностью лежит внутри полигона
     */
    public static int getPrecision(Polygon polygon) {
        int prec = 10;
        Point centroid = polygon.getCentroid();
        // The cell is grown from the same point that genGeoHashes(Polygon) seeds from.
        if (!polygon.contains(centroid)) centroid = polygon.getInteriorPoint();
        while (prec <= 64) {
            GeoHash geoHash = GeoHash.withBitPrecision(centroid.getY(), centroid.getX(), prec);
            BoundingBox bbox = geoHash.getBoundingBox();
            if (containsInPolygon(bbox, polygon)) {
                break;
            }
            prec++;
        }
        return prec;
    }

    /**
     * Генерация геохэшей, покрывающих круг с центром в точке point и радиусом radius
     */
    public static HashSet<GeoHash> genGeoHashes(Point point, double radius) {
        return genGeoHashes(point.getY(), point.getX(), radius);
    }

    /**
     * Генерация геохэшей, покрывающих круг с центром в точке (lat, lon) и радиусом radius
     */
    public static HashSet<GeoHash> genGeoHashes(double lat, double lon, double radius) {
        int precision = getPrecision(lat, lon, radius);
        return genGeoHashes(lat, lon, radius, precision);
    }

    /**
     * Генерация геохэшей, покрывающих круг с центром в точке (lat, lon), радиусом radius и длиной геохэша precision
     */
    public static HashSet<GeoHash> genGeoHashes(double lat, double lon, double radius, int precision) {
        GeoHash hash = GeoHash.withBitPrecision(lat, lon, precision);

        Stack<GeoHash> stack = new Stack<>();
        HashSet<GeoHash> usedHashes = new HashSet<>();

        stack.push(hash);
        usedHashes.add(hash);

        // This is a depth-first flood fill from the cell holding the centre, moving through edge
        // neighbours. A cell is marked when pushed, so each one is pushed at most once. The seed
        // is kept without being tested.
        while (!stack.empty()) {
            GeoHash curent_hash = stack.pop();
            GeoHash neibours[] = getNeighbors(curent_hash);
            for (GeoHash neighbour : neibours) {
                if (!usedHashes.contains(neighbour)) {
                    BoundingBox neightboorBBox = neighbour.getBoundingBox();
                    // Cells only partly inside the circle are kept, so the union covers the whole
                    // circle and extends past it.
                    if (intersectWithCircle(neightboorBBox, lat, lon, radius)) {
                        stack.push(neighbour);
                        usedHashes.add(neighbour);
                    }
                }
            }
        }
        return usedHashes;
    }

    /**
     * Генерация геохэшей, покрывающих круг с центром в точке point, радиусом radius и длиной геохэша precision
     */
    public static HashSet<GeoHash> genGeoHashes(Point point, double radius, int precision) {
        return genGeoHashes(point.getY(), point.getX(), radius, precision);
    }

    /**
     * Генерация геохэшей, покрывающих полигон с кол-ом значащих бит, равным precision
     */
    public static HashSet<GeoHash> genGeoHashes(Polygon polygon, int precision) {
        Point centroid = polygon.getCentroid();
        // A concave polygon's centroid can fall outside it. The interior point keeps the seed cell
        // on the polygon, and it matches the seed that getPrecision(Polygon) uses.
        if (!polygon.contains(centroid)) centroid = polygon.getInteriorPoint();
        GeoHash hash = GeoHash.withBitPrecision(centroid.getY(), centroid.getX(), precision);

        Stack<GeoHash> stack = new Stack<>();
        HashSet<GeoHash> usedHashes = new HashSet<>();

        stack.push(hash);
        usedHashes.add(hash);

        // A cell is reached only through a chain of neighbours that all intersect the polygon.
        while (!stack.empty()) {
            GeoHash curent_hash = stack.pop();
            GeoHash neibours[] = getNeighbors(curent_hash);
            for (GeoHash neighbour : neibours) {
                if (!usedHashes.contains(neighbour)) {
                    BoundingBox neightboorBBox = neighbour.getBoundingBox();
                    if (intersectWithPolygon(neightboorBBox, polygon)) {
                        stack.push(neighbour);
                        usedHashes.add(neighbour);
                    }
                }
            }
        }
        return usedHashes;
    }

    /**
     * Перевод множества геохэшей в множество их целочисленных эквивалентов
     */
    public static HashSet<Long> geoHashToOrds(Set<GeoHash> set) {
        return (HashSet<Long>) set.stream().map(h -> h.ord()).collect(Collectors.toSet());
    }

    /**
     * Нарезка полигона сеткой
     */
    public static List<Polygon> slicePolygon(Polygon polygon, Iterable<GeoHash> ghs) {
        // The sets drop edges shared by neighbouring cells, so each grid line is built only once.
        HashSet<Double> lats = new HashSet<>();
        HashSet<Double> lons = new HashSet<>();

        ghs.forEach(gh -> {
            BoundingBox box = gh.getBoundingBox();
            lats.add(box.getMinLat());
            lats.add(box.getMaxLat());

            lons.add(box.getMinLon());
            lons.add(box.getMaxLon());
        });

        return slicePolygon(polygon, new ArrayList<>(lats), new ArrayList<>(lons));
    }

    /**
     * Нарезка полигона сеткой
     */
    public static List<Polygon> slicePolygon(Polygon polygon, List<Double> latSplits, List<Double> lonSplits) {
        // With no split values on either axis, the polygon is returned unchanged as a single
        // piece.
        if (latSplits.size() == 0 || lonSplits.size() == 0)
            return Collections.singletonList(polygon);

        // Sorting makes the first and last entries the extent of the grid, and the caller's lists
        // are sorted in place. Each split line then spans the whole extent.
        latSplits.sort(Comparator.comparing(l -> l));
        lonSplits.sort(Comparator.comparing(l -> l));

        double minLat = latSplits.get(0);
        double maxLat = latSplits.get(latSplits.size() - 1);

        double minLon = lonSplits.get(0);
        double maxLon = lonSplits.get(lonSplits.size() - 1);

        LineString[] lineStrings = new LineString[latSplits.size() + lonSplits.size()];
        int idx = 0;

        for (Double lat : latSplits) {
            lineStrings[idx++] = geometryFactory.createLineString(new Coordinate[]{
                    new Coordinate(minLon, lat),
                    new Coordinate(maxLon, lat)
            });
        }

        for (Double lon : lonSplits) {
            lineStrings[idx++] = geometryFactory.createLineString(new Coordinate[]{
                    new Coordinate(lon, minLat),
                    new Coordinate(lon, maxLat)
            });
        }

        MultiLineString multiLine = geometryFactory.createMultiLineString(lineStrings);

        Geometry geometry = splitPolygon(polygon, multiLine);

        List<Polygon> polygons = new ArrayList<>();
        if (geometry instanceof GeometryCollection) {
            GeometryCollection geometryCollection = (GeometryCollection) geometry;
            for (int i = 0; i < geometryCollection.getNumGeometries(); i++) {
                polygons.add((Polygon) geometryCollection.getGeometryN(i));
            }
        } else if (geometry instanceof Polygon) {
            polygons.add((Polygon) geometry);
        }
        return polygons;
    }

    /**
     * Attempts to build polygons out of the linework of the supplied Geometry.
     */
    public static Geometry polygonize(Geometry geometry) {
        List lines = LineStringExtracter.getLines(geometry);
        Polygonizer polygonizer = new Polygonizer();
        polygonizer.add(lines);
        Collection polys = polygonizer.getPolygons();
        Polygon[] polyArray = GeometryFactory.toPolygonArray(polys);
        return geometry.getFactory().createGeometryCollection(polyArray);
    }

    /**
     * Splits a Polygon by a LinearRing or MultiLineString, returning a GeometryCollection
     * containing the split Polygons.
     */
    public static Geometry splitPolygon(Geometry poly, Geometry line) {
        // The union with the boundary nodes the grid lines where they cross the ring, so the
        // polygonizer sees closed faces.
        Geometry nodedLinework = poly.getBoundary().union(line);
        Geometry polys = polygonize(nodedLinework);

        // Only keep polygons which are inside the input
        List output = new ArrayList();
        // The polygonizer also returns faces outside the input, such as grid cells beyond the ring
        // or faces filling holes. An interior point of each face decides which side it is on.
        for (int i = 0; i < polys.getNumGeometries(); i++) {
            Polygon candpoly = (Polygon) polys.getGeometryN(i);
            if (poly.contains(candpoly.getInteriorPoint())) {
                output.add(candpoly);
            }
        }
        return poly.getFactory().createGeometryCollection(GeometryFactory.toGeometryArray(output));
    }

    public static boolean containsInPolygon(double lat, double lon, Polygon polygon) {
            // Coordinate takes x as longitude and y as latitude. A point lying on the polygon's
            // boundary does not count as contained.
            return polygon.contains(geometryFactory.createPoint(new Coordinate(lon, lat)));
    }

    public static boolean containsInPolygon(BoundingBox bbox, Polygon polygon) {
        // Only the four corners are tested, and a corner on the boundary makes the result false.
        return containsInPolygon(bbox.getMinLat(), bbox.getMinLon(), polygon) &&
                containsInPolygon(bbox.getMinLat(), bbox.getMaxLon(), polygon) &&
                containsInPolygon(bbox.getMaxLat(), bbox.getMaxLon(), polygon) &&
                containsInPolygon(bbox.getMaxLat(), bbox.getMinLon(), polygon);
    }

    /**
     * Проверка того, что геохэш целиком лежит внутри круга
     *
     * @param bbox   -
     * @param lat    широта центра
     * @param lon    долгота центра
     * @param radius радиус
     * @return true, если все углы квадрата лежат внутри круга
     */
    private static boolean containsInCircle(BoundingBox bbox, double lat, double lon, double radius) {
        // The comparison is strict, so a corner exactly at the radius counts as outside.
        return getDistance(bbox.getMinLat(), bbox.getMinLon(), lat, lon) < radius &&
                getDistance(bbox.getMinLat(), bbox.getMaxLon(), lat, lon) < radius &&
                getDistance(bbox.getMaxLat(), bbox.getMinLon(), lat, lon) < radius &&
                getDistance(bbox.getMaxLat(), bbox.getMaxLon(), lat, lon) < radius;
    }


    /**
     * Проверка пересечения круга с геохэшем
     *
     * @param bbox   -
     * @param lat    широта центра
     * @param lon    долгота центра
     * @param radius радиус
     * @return true, если круг и квадрат пересеклись
     */
    private static boolean intersectWithCircle(BoundingBox bbox, double lat, double lon, double radius) {
        // A corner within the radius settles it. Otherwise the circle can still cut into a side
        // without reaching any corner, so the nearest point on the sides is checked next.
        if (getDistance(bbox.getMinLat(), bbox.getMinLon(), lat, lon) < radius ||
                getDistance(bbox.getMinLat(), bbox.getMaxLon(), lat, lon) < radius ||
                getDistance(bbox.getMaxLat(), bbox.getMinLon(), lat, lon) < radius ||
                getDistance(bbox.getMaxLat(), bbox.getMaxLon(), lat, lon) < radius) {
            return true;
        } else {
            double[] nearestPoint = getNearestPoint(bbox, lat, lon);
            if (nearestPoint == null) return false;
            return getDistance(nearestPoint[0], nearestPoint[1], lat, lon) < radius;
        }
    }

    /**
     * Нахождение ближайшей точки на границе прямоугольника от точки (lat, lon).
     *
     * @return координаты ближайшей точки.
     */
    private static double[] getNearestPoint(BoundingBox bbox, double lat, double lon) {
        double minLat = bbox.getMinLat();
        double maxLat = bbox.getMaxLat();
        double minLon = bbox.getMinLon();
        double maxLon = bbox.getMaxLon();

        // When the centre is outside both the latitude and the longitude range, its nearest
        // boundary point is a corner, and intersectWithCircle has already tested all four corners
        // before calling here.
        if ((lat < minLat || lat > maxLat) && (lon < minLon || lon > maxLon)) {
            return null;
        }

        // Arguments go as (lat, lon), so x is latitude here. Each entry is the foot of the
        // perpendicular from the centre onto the line through one side, and it is kept below only
        // if it falls within the box.
        double[][] dd = {
                pointHLine(lat, lon, maxLat, maxLon, maxLat, minLon),   // north
                pointHLine(lat, lon, maxLat, minLon, minLat, minLon),   // west
                pointHLine(lat, lon, minLat, minLon, minLat, maxLon),   // south
                pointHLine(lat, lon, minLat, maxLon, maxLat, maxLon)    // east
        };

        double[] res = null;
        for (double[] current : dd) {
            if (!(current[0] < minLat || current[0] > maxLat || current[1] < minLon || current[1] > maxLon)) {
                if (res == null) {
                    res = current;
                } else {
                    if (current[0] == minLat || current[0] == maxLat) {
                        if (Math.abs(res[0] - lat) > Math.abs(current[0] - lat))
                            res = current;
                    } else if (current[1] == minLon || current[1] == maxLon) {
                        if (Math.abs(res[1] - lon) > Math.abs(current[1] - lon))
                            res = current;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Геохэши 4 соседей геохэша hash.
     */
    static GeoHash[] getNeighbors(GeoHash hash) {
        // Only edge neighbours are returned, with no diagonals. The flood fills still reach
        // diagonal cells through a shared edge neighbour.
        return new GeoHash[]{hash.getNorthernNeighbour(), hash.getEasternNeighbour(),
                hash.getSouthernNeighbour(), hash.getWesternNeighbour()};
    }

    public static boolean intersectWithPolygon(BoundingBox box, Polygon polygon) {
        double minLat = box.getMinLat();
        double maxLat = box.getMaxLat();
        double minLon = box.getMinLon();
        double maxLon = box.getMaxLon();

        Envelope envelope = polygon.getEnvelopeInternal();

        //Intersection of envelopes
        if (envelope.getMinY() > maxLat ||
                envelope.getMaxY() < minLat ||
                envelope.getMinX() > maxLon ||
                envelope.getMaxX() < minLon) {
            return false;
        }

        // Only the exterior ring is tested, and holes are ignored.
        Coordinate[] coordinates = polygon.getExteriorRing().getCoordinates();
        if (coordinates.length > 0) {
            if (coordinates[0].y >= minLat &&
                    coordinates[0].y <= maxLat &&
                    coordinates[0].x >= minLon &&
                    coordinates[0].x <= maxLon) {
                return true;
            }
        }
        Coordinate A = new Coordinate(minLon, minLat);
        Coordinate B = new Coordinate(minLon, maxLat);
        Coordinate C = new Coordinate(maxLon, maxLat);
        Coordinate D = new Coordinate(maxLon, minLat);

        Coordinate[] rect = {A, B, C, D, A};
        // A box corner inside the ring means the polygon covers part of the box, even when no
        // polygon vertex lies inside it.
        for (int i = 0; i < rect.length - 1; i++) {
            if (CGAlgorithms.isPointInRing(rect[i], coordinates))
                return true;
        }

        RobustLineIntersector li = new RobustLineIntersector();
        // Edges run between consecutive ring coordinates. A closed ring repeats its first point at
        // the end, so no separate closing edge is needed.
        for (int i = 0; i < coordinates.length - 1; i++) {
            //lexical sort
            Coordinate P = coordinates[i];
            Coordinate R = coordinates[i + 1];

            if (R.y >= minLat &&
                    R.y <= maxLat &&
                    R.x >= minLon &&
                    R.x <= maxLon) {
                return true;
            }

            // After the lexical swap, P has the smaller x, so R.y > P.y means the edge rises
            // whatever the ring's direction. A rising edge is tested against diagonal B–D and any
            // other edge against A–C.
            if (P.compareTo(R) > 0) {
                Coordinate tmp = P;
                P = R;
                R = tmp;
            }

            if (R.y > P.y) {
                li.computeIntersection(P, R, B, D);
            } else {
                li.computeIntersection(P, R, A, C);
            }

            if (li.hasIntersection()) return true;
        }

        return false;
    }

    /**
     * Получение геометрий всех объектов карты OSM
     *
     * @return JavaPairRDD<Name, Geometry> Name - имя объекта (parking для парковок)
     */
    public static JavaPairRDD<String, Geometry> getGeometriesByTypes(
            JavaSparkContext jsc,
            String tableName,
            String instance,
            String user,
            String pass,
            String quorum
    ) {
        // The feature type must match the attribute names, types and order the rows were written
        // with, because the Kryo serializer decodes the stored bytes against it.
        SimpleFeatureTypeBuilder sftBuilder = new SimpleFeatureTypeBuilder();
        sftBuilder.add("osm_id", Long.class);
        sftBuilder.add("type", String.class);
        sftBuilder.add("geometry", Geometry.class);
        sftBuilder.setName("scheme");

        SimpleFeatureType featureType = sftBuilder.buildFeatureType();

        KryoFeatureSerializer serializer = KryoFeatureSerializer$.MODULE$.apply(featureType, Set$.MODULE$.empty());

        Configuration conf = AccumuloUtil.getInputConfig(tableName, instance, user, pass, quorum);

        JavaPairRDD<Key, Value> rdd = jsc.newAPIHadoopRDD(conf, AccumuloInputFormat.class, Key.class, Value.class);

        JavaSpatialRDD spatialRDD = new JavaSpatialRDD(new SpatialRDD(
                rdd.map(pair -> serializer.deserialize(pair._2().get())).rdd(),
                featureType
        ));

        // Keys are the type attribute and repeat across features, and osm_id is dropped.
        return spatialRDD.mapToPair(
                (PairFunction) f -> {
                    String type = (String) ((SimpleFeature) f).getAttribute("type");
                    Geometry geometry = (Geometry) ((SimpleFeature) f).getAttribute("geometry");
                    return new Tuple2<>(type, geometry);
                });
    }

    public static void sendStatsToGraphite(Map<String, Integer> stats, Time batchTime) {
        // batchTime is in milliseconds and the metric takes whole seconds, truncated. For example,
        // 1500 ms gives 1.
        long metricTime = batchTime.milliseconds() / 1000;
        List<Metric> metrics = new ArrayList<>(stats.size());
        stats.forEach((k, v) -> metrics.add(new Metric(k, Integer.toString(v), metricTime)));
        BaseUtil.sendGraphite(metrics.toArray(new Metric[metrics.size()]));
    }
}
