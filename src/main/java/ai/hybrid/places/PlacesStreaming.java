/*
 * A Spark Streaming job that reads visitor location events in 15-minute batches and filters and
 * deduplicates them. It stores each visitor's coordinates in HBase and the batch rows as gzip
 * Parquet on HDFS. It then matches each point against map features that share its geohash key, and
 * writes each visitor's set of matched feature type ids to Aerospike. Features are loaded once at
 * startup, kept on disk and cogrouped with every batch. Per-type HyperLogLog counts are merged
 * into daily MongoDB documents and sent to Graphite with the batch counters.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.DruidModel;
import ai.hybrid.places.models.NullDecoder;
import ai.hybrid.places.models.PlacesDecoder;

import au.com.bytecode.opencsv.CSVParser;

import com.aerospike.client.Bin;
import com.aerospike.hadoop.mapreduce.AerospikeConfigUtil;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.targetix.helpers.AeroUtil;
import com.targetix.helpers.HbaseUtil;
import com.targetix.helpers.HyperLogLog;
import com.targetix.helpers.MongoRepository;
import com.targetix.helpers.StreamUtil;
import com.targetix.helpers.UpdateListOutputFormat;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.HashPartitioner;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;
import org.apache.spark.streaming.Duration;
import org.apache.spark.streaming.Time;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.locationtech.geomesa.spark.GeoMesaSparkKryoRegistrator;
import org.locationtech.geomesa.utils.geohash.GeoHash;
import org.xerial.snappy.Snappy;

import scala.Tuple2;
import scala.Tuple3;

public class PlacesStreaming {
	private static final Logger LOG = LogManager.getLogger(PlacesStreaming.class);
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Every later static field reads this, so a missing property fails class initialisation rather
	 * than the first batch.
	 */
	private static final Properties CONFIG = PlacesUtils.getConfig();
	public static final String DC_NAME = CONFIG.getProperty("dc.name");

	private static final String METRIC_PREFIX = CONFIG.getProperty("metric.prefix");
	private static final String METRIC_TOTAL = METRIC_PREFIX + ".input_total_15m";
	private static final String METRIC_FILTERED = METRIC_PREFIX + ".filtered_15m";
	private static final String METRIC_VALID_HIT = METRIC_PREFIX + ".postgis_valid_hit_15m";
	private static final String METRIC_SAVE_TO_AERO = METRIC_PREFIX + ".save_to_aero_15m";
	private static final String METRIC_GROUP_BY_TYPE_PREFIX = METRIC_PREFIX + ".grouped_by_type_";
	private static final String METRIC_GROUP_BY_TYPE_POSTFIX = "_15m";

	private static final String QUORUM = CONFIG.getProperty("zk.quorum");

	private static final String GROUP_NAME = "elysium";
	private static final String INPUT_QUEUE_NAME = "geo_queue";

	private static final String TABLE_VISITOR_PLACES = "visitor_places";
	private static final byte[] FAM_HISTORY = "h".getBytes();
	private static final byte[] COL_HISTORY = "l".getBytes();

	/**
	 * Integer.parseInt throws NumberFormatException when the property is absent, so these three
	 * keys are required.
	 */
	private static final int RECEIVERS_COUNT = Integer.parseInt(CONFIG.getProperty("app.places.receiver.count"));
	private static final int PARTS_BY_RECEIVER = Integer.parseInt(CONFIG.getProperty("app.places.receiver.parts"));
	private static final int STREAMS_BY_RECEIVER = Integer.parseInt(CONFIG.getProperty("app.places.receiver.streams"));

	private static final Configuration CONFIG_VISITOR_PLACES = HbaseUtil.getHbaseConfig(TABLE_VISITOR_PLACES, QUORUM);
	private static final Configuration PLACES_AERO_CONFIG = AeroUtil.getAerospikeOutputConfig("visitorAudience", "VisitorAudience", CONFIG.getProperty("aerospike.hosts"));
	static {
		// concurrency
		AerospikeConfigUtil.setAsyncMaxCommands(PLACES_AERO_CONFIG, 100);
		// policy
		AeroUtil.setPutLastTsFunc(PLACES_AERO_CONFIG);
	}

	private static final String MONGO_HOSTS = CONFIG.getProperty("mongo.blue.hosts");
	private static final String MONGO_PLACES = CONFIG.getProperty("mongo.blue.collection.places");

	public static final String NS_NAME = "ns-main";
	/**
	 * Each comma-separated address becomes one HA namenode entry in addRemoteConfig, named
	 * namenode0, namenode1 and so on.
	 */
	private static final String[] NAMENODES = CONFIG.getProperty("hdfs.namenodes." + NS_NAME).split(",");
	private static final String BAD_COORDS_PATH = "/tmp/bad-coordinates-cut.csv";
	private static final String CHECKPOINT_DIR = "/tmp/checkpoint/places";
	private static final String PROCESSED_DATA_PATH = "/tmp/planet-features-aggregated";
	/**
	 * This batch interval is the window that the "_15m" metric suffixes describe.
	 */
	private static final Duration DURATION = new Duration(TimeUnit.MINUTES.toMillis(15));
	/**
	 * prepareData partitions the input with this, so each batch's grouped points are spread over
	 * 63 partitions.
	 */
	public static final HashPartitioner partitioner = new HashPartitioner(63);
	/**
	 * Used to cut a batch timestamp down to the start of its UTC day in updateStatsInMongo.
	 */
	private static final Long DAY = TimeUnit.DAYS.toMillis(1);
	private static final Map<String, Long> TRANSLATE_MAP = PlacesUtils.getTranslateMap();
	public static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory(new PrecisionModel(), 4326);

	/**
	 * A point feature matches when PlacesUtils.getDistance to the visitor point is below this, in
	 * whatever unit that method returns.
	 */
	private static final double RADIUS_FOR_POINT = 50.0;
	/**
	 * Visitor points are hashed at this precision. The cogroup only pairs them with stored
	 * features whose hash strings were built the same way.
	 */
	private static final int GEOHASH_PRECISION = 30;

	public static void main(String[] args) throws InterruptedException, IOException {
		LogManager.getRootLogger().setLevel(Level.WARN);
		LogManager.getLogger(PlacesExtend.class).setLevel(Level.INFO);
		LOG.setLevel(Level.INFO);

		final JavaStreamingContext jssc = new PlacesStreaming().create();
		jssc.start();
		jssc.awaitTermination();
	}

	@SuppressWarnings({ "unchecked", "rawtypes", "serial" })
	public JavaStreamingContext create() throws IOException {
		// Kryo with the GeoMesa registrator lets JTS geometries be serialised across partitions
		// and shuffles.
		final SparkConf sparkConf = new SparkConf()
				.setAppName(PlacesStreaming.class.getSimpleName())
				.set("spark.serializer", KryoSerializer.class.getName())
				.set("spark.memory.fraction", "0.9")
				.set("spark.memory.storageFraction", "0.1")
				.set("spark.rdd.compress", "true")
				.set("spark.shuffle.compress", "true")
				.set("spark.kryo.registrator", GeoMesaSparkKryoRegistrator.class.getName());

		final JavaStreamingContext jssc = new JavaStreamingContext(sparkConf, DURATION);
		jssc.checkpoint(CHECKPOINT_DIR);

		final JavaSparkContext jsc = jssc.sparkContext();
		final SQLContext sql = new SQLContext(jsc);

		addRemoteConfig(jsc.hadoopConfiguration());

		// The minutes separator is an underscore, so a batch at 14:30 gives "...T14_30" in the dt=
		// directory name, using the JVM default time zone.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm");

		// This set is collected on the driver and travels inside the filter closure of every
		// batch.
		final HashSet<String> badCoords = getBadCoordinates(jsc);
		System.out.println("Bad coordinates: " + badCoords.size());

		final HashMap<String, Integer> map = new HashMap<>();
		map.put(INPUT_QUEUE_NAME, STREAMS_BY_RECEIVER);

		// Each Parquet row holds a geohash string in column 0 and a list of (type, WKT) rows in
		// column 1.
		final JavaRDD<Row> dfRead = sql.read().parquet(PROCESSED_DATA_PATH).javaRDD();
		final JavaPairRDD<String, ArrayList<Tuple2<String, Geometry>>> osmAllPlaces = dfRead.mapToPair(row -> {
			final String hash = row.getString(0);
			final List<Row> tuples = row.getList(1);
			final ArrayList<Tuple2<String, Geometry>> tupleList = tuples.stream().map(t -> {
				final String type = t.getString(0);
				final String wkt = t.getString(1);
				Geometry geometry = null;
				try {
					// When parsing fails the geometry stays null, and getVisitorBuildingMapping
					// skips that feature.
					geometry = new WKTReader().read(wkt);
				} catch (ParseException e) {
					e.getMessage();
				}
				return new Tuple2<>(type, geometry);
			}).collect(Collectors.toCollection(ArrayList::new));
			return new Tuple2<>(hash, tupleList);
		}).setName("OSM Data").persist(StorageLevel.DISK_ONLY());
		// The count forces the features to be read and stored on disk once at startup, so batches
		// reuse them instead of re-reading the Parquet.
		LOG.info("OSM data: " + osmAllPlaces.count());

		// Message keys are dropped and each received stream is coalesced to PARTS_BY_RECEIVER
		// partitions before batching.
		final JavaDStream<DruidModel> stream = StreamUtil.getStream(
				jssc,
				GROUP_NAME,
				map,
				RECEIVERS_COUNT,
				Object.class,
				DruidModel.class,
				NullDecoder.class,
				PlacesDecoder.class,
				st -> st.map(input -> input._2()).transform(input -> input.coalesce(PARTS_BY_RECEIVER)));

		stream.foreachRDD((data, batchTime) -> {
			// Persisted because the batch is read by filterData and again by the later total
			// count.
			data.setName("Data").persist(StorageLevel.DISK_ONLY());

			final JavaRDD<Tuple3<Double, Double, String>> filtered = filterData(data, badCoords);
			// The filtered tuples are (lon, lat, vid), so each history value is ordered as {lat,
			// lon}.
			saveHistoryToHbase(filtered.mapToPair(input -> new Tuple2<>(input._3(), new double[]{ input._2(), input._1() })), CONFIG_VISITOR_PLACES);

			//////////////////////////////////////////////////////////////////////////
			final String dateTime = sdf.format(new Date(batchTime.milliseconds()));
			// The column order vid, lat, lon must match getStruct.
			sql.createDataFrame(filtered.map(input -> RowFactory.create(
					input._3(),
					input._2(),
					input._1()
			)), getStruct()).write()
					.option("compression", "gzip")
					.parquet("hdfs://" + NS_NAME + "/visitor_places/stream/dt=" + dateTime + "/dc=" + DC_NAME);
			//////////////////////////////////////////////////////////////////////////

			final JavaPairRDD<String, ArrayList<Tuple2<Point, String>>> inputData = prepareData(filtered);
			// Yields one (vid, type id) pair per matched feature, so a visitor appears once per
			// feature hit, including repeats of the same type.
			final JavaPairRDD<String, Long> visitorBuilding = getVisitorBuildingMapping(osmAllPlaces, inputData);
			// Collapses the hits into the distinct type ids per visitor, which is what Aerospike
			// stores.
			final JavaPairRDD<String, HashSet<Long>> vbs = visitorBuilding.aggregateByKey(
					new HashSet<Long>(),
					(set, value) -> {
						set.add(value);
						return set;
					},
					(left, right) -> {
						left.addAll(right);
						return left;
					});
			saveToAero(vbs);

			final Map<Long, HyperLogLog> statsByType = getStatsByType(visitorBuilding);

			////////////////////////////////////////////////////////////////////////
			// for graphite -->
			final long countTotal = data.count();
			final long countFiltered = filtered.count();
			final long countValidHit = visitorBuilding.count();
			final long countSaveToAero = vbs.count();

			final Map<String, Integer> stats = new HashMap<>();
			stats.put(METRIC_TOTAL, (int) countTotal);
			stats.put(METRIC_FILTERED, (int) countFiltered);
			stats.put(METRIC_VALID_HIT, (int) countValidHit);
			stats.put(METRIC_SAVE_TO_AERO, (int) countSaveToAero);
			// For type id 12 the key is the prefix + ".grouped_by_type_12_15m", holding the
			// approximate distinct visitors of that type.
			statsByType.forEach((id, hll) -> stats.put(METRIC_GROUP_BY_TYPE_PREFIX + id + METRIC_GROUP_BY_TYPE_POSTFIX, hll.getCount()));
			// for graphite <--
			////////////////////////////////////////////////////////////////////////

			updateStatsInMongo(statsByType, batchTime);
			PlacesUtils.sendStatsToGraphite(stats, batchTime);
			PlacesExtend.run(inputData);
		});

		return jssc;
	}

	/**
	 * Keys are the first two CSV fields joined by a comma. filterData builds keys from Double
	 * text, so lat 55.75 and lon 37.61 match "55.75,37.61" but not "55.750,37.61".
	 */
	private static HashSet<String> getBadCoordinates(JavaSparkContext jsc) throws IOException {
		final HashSet<String> badCoords = new HashSet<>();
		final CSVParser parser = new CSVParser();
		for (final String s : jsc.textFile(BAD_COORDS_PATH).collect()) {
			final String[] line = parser.parseLine(s);
			// A line with fewer than two fields throws ArrayIndexOutOfBoundsException and aborts
			// startup.
			badCoords.add(line[0] + "," + line[1]);
		}
		return badCoords;
	}

	private static JavaRDD<Tuple3<Double, Double, String>> filterData(JavaRDD<DruidModel> rdd, HashSet<String> badCoords) {
		// Keeps events with a visitor id other than the all-zero UUID, latitude in [-90, 90],
		// longitude in [-180, 180], and a lat,lon pair not in the bad set.
		return rdd
				.filter(input -> input != null
						&& input.vid != null && input.lat != null && input.lon != null
						&& !"00000000-0000-0000-0000-000000000000".equals(input.vid)
						&& input.lon <= 180 && input.lon >= -180
						&& input.lat <= 90 && input.lat >= -90
						&& !badCoords.contains(input.lat + "," + input.lon))
				// deduplicate (lon, lat, vid) triples
				.mapToPair((PairFunction<DruidModel, Tuple3<Double, Double, String>, Void>) input -> new Tuple2<>(new Tuple3<>(input.lon, input.lat, input.vid), null))
				.reduceByKey((a, b) -> null)
				.keys()
				.setName("Filtered").persist(StorageLevel.DISK_ONLY());
	}

	/**
	 * Turns each (lon, lat, vid) into a JTS point keyed by its geohash, then groups all points of
	 * one hash into a list and hash-partitions the result.
	 */
	private static JavaPairRDD<String, ArrayList<Tuple2<Point, String>>> prepareData(JavaRDD<Tuple3<Double, Double, String>> rdd) {
		return rdd.mapPartitionsToPair(input -> {
					final ArrayList<Tuple2<String, Tuple2<Point, String>>> list = new ArrayList<>();
					input.forEachRemaining(t -> {
						try {
							// Coordinate takes x then y, so x is longitude and y is latitude.
							final Point point = GEOMETRY_FACTORY.createPoint(new Coordinate(t._1(), t._2()));
							final String hash = GeoHash.apply(point, GEOHASH_PRECISION).hash();
							// Any exception from point creation or hashing drops that one record
							// and keeps the rest of the partition.
							list.add(new Tuple2<>(hash, new Tuple2<>(point, t._3())));
						} catch (Exception ignored) {
						}
					});
					return list.iterator();
				})
				.aggregateByKey(
						new ArrayList<Tuple2<Point, String>>(),
						(list, element) -> {
							list.add(element);
							return list;
						},
						(left, right) -> {
							left.addAll(right);
							return left;
						})
				.partitionBy(partitioner)
				.setName("InputData").persist(StorageLevel.DISK_ONLY());
	}

	private static JavaPairRDD<String, Long> getVisitorBuildingMapping(
			JavaPairRDD<String, ArrayList<Tuple2<String, Geometry>>> osmAllPlaces,
			JavaPairRDD<String, ArrayList<Tuple2<Point, String>>> inputData)
	{
		// The cogroup gives, per geohash, the feature lists and the point lists. A hash missing on
		// either side iterates an empty group and emits nothing.
		return osmAllPlaces.cogroup(inputData)
				.mapPartitionsToPair(input -> {
					final ArrayList<Tuple2<String, Long>> list = new ArrayList<>();
					// A hash can carry several feature lists, one per feature row with that key,
					// and every feature is tested against every point of the hash.
					input.forEachRemaining(hashGroup -> hashGroup._2()._1().forEach(featuresList -> featuresList.forEach(sf -> {
						// features whose WKT failed to parse have no geometry
						if (sf._2 == null) {
							return;
						}
						// Point features are matched by distance. Every other geometry is matched
						// by containment.
						final Point asPoint = ((sf._2 instanceof Point) ? (Point) sf._2 : null);
						final String type = sf._1();
						// A type missing from TRANSLATE_MAP gives null, and that null is still
						// emitted as the type id.
						final Long lType = TRANSLATE_MAP.get(type);
						hashGroup._2()._2().forEach(points -> points.forEach(t -> {
							if (asPoint == null) {
								// With JTS contains semantics, a point lying exactly on a
								// polygon's boundary does not match.
								if (sf._2.contains(t._1())) {
									list.add(new Tuple2<>(t._2(), lType));
								}
							} else if (PlacesUtils.getDistance(asPoint, t._1()) < RADIUS_FOR_POINT) {
								list.add(new Tuple2<>(t._2(), lType));
							}
						}));
					})));
					return list.iterator();
				})
				.setName("VisitorPlaces").persist(StorageLevel.DISK_ONLY());
	}

	private static void saveToAero(JavaPairRDD<String, HashSet<Long>> vbs) {
		// Writes one record per visitor id, with the distinct type ids as a list in bin "pl",
		// through UpdateListOutputFormat.
		vbs.mapToPair(input -> new Tuple2<>(input._1(), new Bin("pl", new ArrayList<>(input._2()))))
				.saveAsNewAPIHadoopFile("SaveToAero", String.class, Bin.class, UpdateListOutputFormat.class, PLACES_AERO_CONFIG);
	}

	private static Map<Long, HyperLogLog> getStatsByType(JavaPairRDD<String, Long> rdd) {
		// Swaps to (type id, vid) and gathers every vid of a type into one list before building
		// its sketch.
		return rdd.mapToPair((PairFunction<Tuple2<String, Long>, Long, String>) Tuple2::swap)
				.aggregateByKey(
						new ArrayList<String>(),
						(list, value) -> {
							list.add(value);
							return list;
						},
						(left, right) -> {
							left.addAll(right);
							return left;
						})
				.mapPartitionsToPair(input -> {
					final ArrayList<Tuple2<Long, HyperLogLog>> list = new ArrayList<>();
					input.forEachRemaining(t -> {
						final HyperLogLog hll = new HyperLogLog();
						// The same visitor offered twice does not raise the approximate count, so
						// repeated hits collapse here.
						t._2().forEach(hll::offer);
						list.add(new Tuple2<>(t._1(), hll));
					});
					return list.iterator();
				})
				.collectAsMap();
	}

	private static void updateStatsInMongo(Map<Long, HyperLogLog> statsByType, Time batchTime) {
		// Integer division truncates to the start of the UTC day, e.g. 90,000,000 ms gives
		// 86,400,000 ms.
		final Date midnight = new Date((batchTime.milliseconds() / DAY) * DAY);
		// The repository is closed when the lambda loop ends, even if an update throws.
		try (final MongoRepository repository = new MongoRepository(MONGO_HOSTS)) {
			DBCollection collection = repository.getCollection(MONGO_PLACES);
			statsByType.forEach((id, hll) -> {
				final BasicDBObject query = new BasicDBObject("AudienceId", id).append("Date", midnight);
				final DBObject one = collection.findOne(query);
				if (one != null) {
					final Object rawOneHll = one.get("Hll");
					// Merging the stored sketch makes each daily document accumulate all batches
					// of that day. A stored value that is not a byte array is overwritten.
					if (rawOneHll instanceof byte[]) {
						final byte[] oneHll = (byte[]) rawOneHll;
						hll = HyperLogLog.merge(hll, new HyperLogLog(oneHll));
					}
				}
				// Upsert is on and multi is off, so one document per type and day is created or
				// updated, with AudienceId and Date written only on insert.
				collection.update(
						query,
						new BasicDBObject("$set", new BasicDBObject("Hll", hll.getBytesWithPrecision())).append("$setOnInsert", new BasicDBObject("AudienceId", id).append("Date", midnight)),
						true,
						false);
			});
		}
	}

	private static void saveHistoryToHbase(JavaPairRDD<String, double[]> rdd, Configuration config) {
		// Gathers all {lat, lon} pairs of a visitor from this batch before building one HBase Put.
		rdd.aggregateByKey(
				new ArrayList<double[]>(),
				(list, value) -> {
					list.add(value);
					return list;
				},
				(left, right) -> {
					left.addAll(right);
					return left;
				})
				.mapToPair(input -> {
					// Pairs are interleaved as lat0, lon0, lat1, lon1, so two pairs give an array
					// of length 4.
					final double[] coordinates = new double[input._2().size() * 2];
					int i = 0;
					for (final double[] pair : input._2()) {
						coordinates[2 * i] = pair[0];
						coordinates[2 * i + 1] = pair[1];
						i++;
					}
					// The row key is the visitor id in UTF-8, and the Snappy-compressed coordinate
					// array is written to column h:l.
					final Put put = new Put(input._1().getBytes(UTF8));
					put.addColumn(FAM_HISTORY, COL_HISTORY, Snappy.compress(coordinates));
					// TableOutputFormat writes the Put value itself, so the empty key is not used
					// for the row.
					return new Tuple2<>(new byte[0], put);
				})
				.saveAsNewAPIHadoopFile("Save", byte[].class, Put.class, TableOutputFormat.class, config);
	}

	/**
	 * All three columns are non-nullable, which filterData ensures by dropping events with a null
	 * vid, lat or lon.
	 */
	public static StructType getStruct() {
		final StructField[] structFields = new StructField[]{
				new StructField("vid", DataTypes.StringType, false, Metadata.empty()),
				new StructField("lat", DataTypes.DoubleType, false, Metadata.empty()),
				new StructField("lon", DataTypes.DoubleType, false, Metadata.empty())
		};
		return new StructType(structFields);
	}

	public static void addRemoteConfig(Configuration config) {
		final StringJoiner nns = new StringJoiner(",");
		for (int i = 0; i < NAMENODES.length; i++) {
			config.set("dfs.namenode.rpc-address." + NS_NAME + ".namenode" + i, NAMENODES[i]);
			nns.add("namenode" + i);
		}
		config.set("dfs.ha.namenodes." + NS_NAME, nns.toString());
		config.set("dfs.client.failover.proxy.provider." + NS_NAME, "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");

		// The existing nameservices are kept and ns-main is appended, so calling this twice lists
		// ns-main twice.
		String nameservices = config.get("dfs.nameservices");
		if (nameservices == null) {
			nameservices = NS_NAME;
		}
		else {
			nameservices = nameservices + "," + NS_NAME;
		}
		config.set("dfs.nameservices", nameservices);
	}
}
