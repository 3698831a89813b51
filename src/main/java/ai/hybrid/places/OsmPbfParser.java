/*
 * Converts an OSM PBF extract into gzip Parquet rows of Kryo-serialized GeoMesa features, working
 * through a temporary split directory, several Spark passes and an HBase node table. The input is
 * first cut into files of length-prefixed OSMData blobs. Each Spark stage re-reads those files
 * with ModifiedPbfBlobDecoder and keeps only elements whose tags match tag_filter.properties.
 * Relation member ways are stitched into closed rings, and the coordinates of nodes used by ways
 * are written to test_nodes and then fetched back per partition to build lines and polygons. The
 * static feature type, serializer and geometry factory are shared by the node and way output
 * stages.
 */
package ai.hybrid.places;

import ai.hybrid.places.models.CNode;
import ai.hybrid.places.models.CRelation;
import ai.hybrid.places.models.CWay;

import com.clearspring.analytics.stream.membership.BloomFilter;
import com.targetix.helpers.BaseUtil;
import com.targetix.helpers.HbaseUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IOUtils;
import org.apache.spark.HashPartitioner;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer;
import org.locationtech.geomesa.features.kryo.KryoFeatureSerializer$;
import org.locationtech.geomesa.spark.GeoMesaSparkKryoRegistrator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.openstreetmap.osmosis.pbf2.v0_6.impl.PbfRawBlob;

import scala.Tuple2;
import scala.Tuple3;
import scala.collection.immutable.Set$;

public class OsmPbfParser {
    /**
     * Maps each filter key to its accepted values, where an empty list accepts any value of that
     * key. As a static field it is loaded once per JVM, so each Spark executor that calls
     * filterByTags reads the resource from its own classpath.
     */
    private static final Map<String, List<String>> tagFilterMap = getTagFilterMap();
    private static final KryoFeatureSerializer serializer;
    private static final SimpleFeatureType featureType;
    /**
     * SRID 4326 is WGS 84 longitude/latitude; coordinates are built throughout as x = longitude, y
     * = latitude.
     */
    private static final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(), 4326);

    static {
        // One schema serves points, lines and polygons: an id, the matched tag text and a generic
        // geometry. The serializer is built for this exact type, so attribute names set later
        // through SimpleFeatureBuilder must match these.
        SimpleFeatureTypeBuilder sftBuilder = new SimpleFeatureTypeBuilder();
        sftBuilder.add("osm_id", Long.class);
        sftBuilder.add("type", String.class);
        sftBuilder.add("geometry", Geometry.class);
        sftBuilder.setName("test_geom");
        featureType = sftBuilder.buildFeatureType();
        serializer = KryoFeatureSerializer$.MODULE$.apply(featureType, Set$.MODULE$.empty());
    }

    /**
     * The PBF path, scratch directory and output directory are resolved on the default Hadoop
     * filesystem. The optional fourth argument sets how many data blobs go into each split file.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("Use: from_file.pbf tmp_dir result_dir [blocks_in_file=10]");
            System.exit(0);
        }
        String fileFrom = args[0];
        String tmpDir = args[1];
        String resultDir = args[2];
        int blocksInFile = args.length > 3 ? Integer.parseInt(args[3]) : 10;

        // storageFraction 0.01 reserves almost none of the unified memory for cached blocks, and
        // every persist below uses disk only. GeoMesa's Kryo registrator supplies serializers for
        // its feature types.
        SparkConf sparkConf = new SparkConf()
                .setAppName(OsmPbfParser.class.getSimpleName())
                .set("spark.memory.fraction", "0.9")
                .set("spark.memory.storageFraction", "0.01")
                .set("spark.serializer", KryoSerializer.class.getName())
                .set("spark.kryo.registrator", GeoMesaSparkKryoRegistrator.class.getName());

        final JavaSparkContext jsc = new JavaSparkContext(sparkConf);

        Path rootPath = new Path(tmpDir);
        Configuration conf = new Configuration();
        FileSystem fileSystem = FileSystem.get(conf);
        // An existing scratch directory is kept as <dir>-old, replacing any earlier backup, so
        // each run starts with an empty directory of part files.
        if (fileSystem.exists(rootPath)) {
            Path oldPath = new Path(rootPath.toString() + "-old");
            if (fileSystem.exists(oldPath)) fileSystem.delete(oldPath, true);
            fileSystem.rename(rootPath, oldPath);
        }
        fileSystem.mkdirs(rootPath);

        try {
            System.out.println("Start split Pbf");
            splitPbfFile(fileSystem, new Path(fileFrom), rootPath, blocksInFile);

            System.out.println("Start spark processing");
            sparkProcessing(jsc, tmpDir, resultDir);
        } finally {
            // The scratch directory is removed even when splitting or Spark fails; only the -old
            // backup survives.
            if (fileSystem.exists(rootPath)) fileSystem.delete(rootPath, true);
        }

    }

    /**
     * Copies the raw payload of every OSMData blob into part-NNNNN.bin files as a 4-byte length
     * followed by the bytes, blocksInFile blobs per file; other blob types are dropped. The
     * counter runs across files, so with blocksInFile=10 the 10th, 20th and later blobs each close
     * a part. Each part file is created before the stream is checked, so when the blob count is an
     * exact multiple the last file is empty, and readers treat it as an immediate end of file.
     * blocksInFile must be positive, because zero makes the modulo throw.
     */
    private static void splitPbfFile(FileSystem fileSystem, Path fileFrom, Path rootPath, int blocksInFile) throws IOException {
        AtomicLong cnt = new AtomicLong();
        AtomicInteger part = new AtomicInteger();
        try (PbfStreamSplitterClosable streamSplitter = new PbfStreamSplitterClosable(new DataInputStream(fileSystem.open(fileFrom)))) {
            while (true) {
                try (DataOutputStream dos = new DataOutputStream(
                        fileSystem.create(new Path(rootPath, String.format("part-%05d.bin", part.getAndIncrement()))))) {
                    // part has already been incremented, so part-00000 is logged as #1.
                    System.out.println("Start write part #" + part.get());
                    boolean partFull = false;
                    while (streamSplitter.hasNext()) {
                        PbfRawBlob next = streamSplitter.next();

                        if (next.getType().equals("OSMData")) {
                            byte[] data = next.getData();
                            dos.writeInt(data.length);
                            dos.write(data);
                            if (cnt.incrementAndGet() % blocksInFile == 0L) {
                                partFull = true;
                                break;
                            }
                        }
                    }
                    //break if end of stream
                    if (!partFull) break;
                }
            }
        } catch (FileNotFoundException e) {
            // Only a missing input is logged here; it and every other IOException still propagate
            // to main.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Runs the whole pipeline over the part files: filter, resolve relation member ways, stitch
     * rings, fill in coordinates through HBase and write Parquet. Each count() forces its RDD to
     * be computed and persisted before later stages reuse it. Each collect() pulls a set or map
     * onto the driver that later closures capture.
     */
    private static void sparkProcessing(JavaSparkContext jsc, String fileName, String resultDir) throws IOException {
        try (Connection connection = ConnectionFactory.createConnection(HbaseUtil.getHbaseConfig("test_nodes"));
             Admin admin = connection.getAdmin()) {
            // The table is created only when absent, so an existing test_nodes keeps its old
            // settings and splits. Cells expire after 3 hours (10800 s), so stored node
            // coordinates disappear about three hours after they are written.
            if (!admin.tableExists(TableName.valueOf("test_nodes"))) {
                HColumnDescriptor family = new HColumnDescriptor("c");
                family.setCompressionType(Compression.Algorithm.SNAPPY);
                family.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
                family.setTimeToLive((int) TimeUnit.HOURS.toSeconds(3));
                HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf("test_nodes"));
                descriptor.addFamily(family);
                // Split points: 15 one-byte keys '1'..'f' plus 16 two-byte keys digit+'8'
                // ('08'..'f8'), 31 in all. Sorted, they give 32 regions, two for each leading hex
                // digit.
                char[] chars = "0123456789abcdef".toCharArray();
                byte[][] splits = new byte[chars.length * 2 - 1][];
                int iter = 0;
                byte mid = (byte) chars[8];

                for (int i = 1; i < chars.length; i++) {
                    splits[iter++] = new byte[]{(byte) chars[i]};
                }
                for (int i = 0; i < chars.length; i++) {
                    splits[iter++] = new byte[]{(byte) chars[i], mid};
                }

                admin.createTable(descriptor, splits);
            }
        }

        // Each input pair is one part file. Its stream is read as length-prefixed blobs until
        // readInt or readFully hits end of file, which is the loop's only normal exit; a truncated
        // final blob also ends the file there. Elements whose tags pass filterByTags are kept with
        // the matched tag stored on them, and one pass fills all three lists.
        JavaRDD<Tuple3<ArrayList<CNode>, ArrayList<CWay>, ArrayList<CRelation>>> filtered = jsc.binaryFiles(fileName).map(input -> {
            ArrayList<CNode> nodes = new ArrayList<>();
            ArrayList<CWay> ways = new ArrayList<>();
            ArrayList<CRelation> relations = new ArrayList<>();
            DataInputStream dataInputStream = input._2().open();
            while (true) {
                try {
                    int len = dataInputStream.readInt();
                    byte[] bytes = new byte[len];
                    dataInputStream.readFully(bytes);
                    ModifiedPbfBlobDecoder decoder = new ModifiedPbfBlobDecoder("OSMData", bytes,
                            (n, tags) -> {
                        String tag = filterByTags(tags);
                        if (tag != null) {
                            n.setTag(tag);
                            nodes.add(n);
                        }
                    }, (w, tags) -> {
                        String tag = filterByTags(tags);
                        if (tag != null) {
                            w.setTag(tag);
                            ways.add(w);
                        }
                    }, (r, tags) -> {
                        String tag = filterByTags(tags);
                        if (tag != null) {
                            r.setTag(tag);
                            relations.add(r);
                        }
                    });

                    decoder.run();
                } catch (EOFException e) {
                    System.out.println("EOF");
                    IOUtils.closeStream(dataInputStream);
                    return new Tuple3<>(nodes, ways, relations);
                }
            }
        }).setName("Filtered").persist(StorageLevel.DISK_ONLY());

        // Ten times the partition count of the part-file RDD, e.g. 8 partitions give 80. fillWays
        // uses it to spread ways before the HBase lookups.
        HashPartitioner partitioner = new HashPartitioner(filtered.getNumPartitions() * 10);

        JavaRDD<CNode> fNodes = filtered.flatMap(input -> input._1().iterator())
                .setName("FNodes").persist(StorageLevel.DISK_ONLY());
        JavaRDD<CWay> fWays = filtered.flatMap(input -> input._2().iterator())
                .setName("FWays").persist(StorageLevel.DISK_ONLY());
        JavaRDD<CRelation> fRels = filtered.flatMap(input -> input._3().iterator())
                .setName("FRels").persist(StorageLevel.DISK_ONLY());

        // These counts are the actions that compute and persist the three RDDs, so later stages
        // read them from disk instead of decoding again.
        System.out.println("FNodes: " + fNodes.count());
        System.out.println("FWays: " + fWays.count());
        System.out.println("FRels: " + fRels.count());

        // Deduplicated member ids of all kept relations. They are treated as way ids below,
        // whatever tags those ways carry.
        JavaRDD<Long> frWayIds = fRels.flatMap(input -> input.getMembers().iterator())
                .distinct()
                .setName("FRWayIds").persist(StorageLevel.DISK_ONLY());

        System.out.println("frWayIds: " + frWayIds.count());

        // Collected onto the driver and captured by the next closure, so the set must fit in
        // driver and task memory.
        HashSet<Long> frWayIdSet = new HashSet<>(frWayIds.collect());
        // A second full decode of the part files. This pass keeps every way whose id is a relation
        // member, whether or not its tags pass the filter, and passes null for the node and
        // relation callbacks.
        JavaRDD<CWay> frWays = jsc.binaryFiles(fileName).flatMap(input -> {
            ArrayList<CWay> ways = new ArrayList<>();
            DataInputStream dataInputStream = input._2().open();
            while (true) {
                try {
                    int len = dataInputStream.readInt();
                    byte[] bytes = new byte[len];
                    dataInputStream.readFully(bytes);
                    ModifiedPbfBlobDecoder decoder = new ModifiedPbfBlobDecoder("OSMData", bytes, null, (w, tags) -> {
                        if (frWayIdSet.contains(w.getId())) {
                            ways.add(w);
                        }
                    }, null);

                    decoder.run();
                } catch (EOFException e) {
                    System.out.println("EOF");
                    IOUtils.closeStream(dataInputStream);
                    return ways.iterator();
                }
            }
        }).setName("FRWays").persist(StorageLevel.DISK_ONLY());

        System.out.println("FRWays: " + frWays.count());

        // Way id to node id list for the member ways. The polygon closure captures it, and a
        // relation member absent from it is reported and skipped.
        HashMap<Long, List<Long>> frwaysMap = new HashMap<>();
        frWays.collect().forEach(w -> frwaysMap.put(w.getId(), w.getWayNodes()));

        //convert to polygon from relations
        JavaRDD<CWay> polygons = fRels
                .flatMap(relation -> {
                    // For one relation, each member way that starts and ends on the same node
                    // becomes a ring of its own, keeping the way id and taking the relation's tag.
                    // Open members are copied into LinkedLists for stitching.
                    ArrayList<CWay> ways = new ArrayList<>();
                    ArrayList<LinkedList<Long>> notPolygons = new ArrayList<>();
                    relation.getMembers().forEach(wayId -> {
                        List<Long> idNodes = frwaysMap.get(wayId);
                        if (idNodes != null) {
                            if (idNodes.get(0).equals(idNodes.get(idNodes.size() - 1))) {
                                CWay way = new CWay(wayId);
                                way.setTag(relation.getTag());
                                way.getWayNodes().addAll(idNodes);
                                ways.add(way);
                            } else {
                                notPolygons.add(new LinkedList<>(idNodes));
                            }
                        }else{
                            System.out.println("Way not found " + wayId);
                        }
                    });
                    if (notPolygons.size() > 0) {
                        // Open pieces are joined greedily into current: a piece attaches when one
                        // of its ends equals one end of current, in whichever direction fits.
                        // Example: current [1,2,3] and piece [5,4,3] match last to last, so the
                        // piece is walked backwards and current becomes [1,2,3,4,5].
                        ArrayDeque<LinkedList<Long>> deque = new ArrayDeque<>(notPolygons);

                        LinkedList<Long> current = new LinkedList<>();
                        int dequeSize = deque.size();
                        // strike counts how many more pieces may be requeued without a match, and
                        // it resets to the number of unjoined pieces after each successful join.
                        // At zero, every remaining piece has been tried, so current is discarded
                        // together with the pieces merged into it, and a new chain starts from the
                        // next piece.
                        int strike = dequeSize;
                        boolean isPrintOk = false;
                        LinkedList<Long> elem;
                        while ((elem = deque.poll()) != null) {
                            if(strike <= 0) {
                                current.clear();
                                strike = dequeSize;
                                System.out.println("Not found polygon in remainder of relation: " + relation.getId());
                                isPrintOk = true;
                            }
                            // An empty current takes the polled piece as the start of a new chain
                            // without reducing dequeSize.
                            if (current.size() == 0)
                                current.addAll(elem);
                            else {
                                Long first = current.getFirst();
                                Long last = current.getLast();

                                Iterator<Long> iterator = null;
                                Consumer<Long> consumer = null;
                                if (last.equals(elem.getFirst())) {
                                    iterator = elem.iterator();
                                    consumer = current::addLast;
                                } else if (last.equals(elem.getLast())) {
                                    iterator = elem.descendingIterator();
                                    consumer = current::addLast;
                                } else if (first.equals(elem.getFirst())) {
                                    iterator = elem.iterator();
                                    consumer = current::addFirst;
                                } else if (first.equals(elem.getLast())) {
                                    iterator = elem.descendingIterator();
                                    consumer = current::addFirst;
                                }

                                if (iterator != null) {
                                    // Skips the node shared with current so it is not duplicated.
                                    iterator.next();
                                    iterator.forEachRemaining(consumer);
                                    dequeSize--;
                                    strike = dequeSize;
                                } else {
                                    deque.offer(elem);
                                    strike--;
                                }

                                // A chain whose ends meet is emitted as a ring under the relation
                                // id, so a relation with several rings yields several ways with
                                // the same id. A chain still open when the deque empties produces
                                // nothing.
                                if (current.getFirst().equals(current.getLast())) {
                                    CWay way = new CWay(relation.getId());
                                    way.setTag(relation.getTag());
                                    way.getWayNodes().addAll(current);
                                    ways.add(way);
                                    current.clear();
                                    // Reports that a relation which earlier hit a dead end still
                                    // produced a ring.
                                    if(isPrintOk)
                                        System.out.println("Ok: " + relation.getId());
                                }
                            }
                        }
                    }
                    return ways.iterator();
                })
                .setName("Polygons").persist(StorageLevel.DISK_ONLY());
        System.out.println("Polygons: " + polygons.count());
        // Rings built from relations and directly tagged ways go through the same coordinate
        // fill-in and feature building.
        JavaRDD<Row> completePolygons = fillWays(jsc, polygons.union(fWays), partitioner, fileName);

        JavaRDD<Row> completeNodes =
                fNodes.map(node -> {
                    SimpleFeatureBuilder builder = new SimpleFeatureBuilder(featureType);
                    builder.set("osm_id", node.getId());
                    builder.set("type", node.getTag());
                    builder.set("geometry", geometryFactory.createPoint(new Coordinate(node.getLon(), node.getLat())));
                    SimpleFeature feature = builder.buildFeature(BaseUtil.generateMd5Hash(Long.toString(node.getId())));
                    return RowFactory.create(serializer.serialize(feature));
                });

        // Each output row is a single non-null binary column f holding one Kryo-serialized
        // feature. The union is reshuffled into 100 partitions before the gzip Parquet write.
        StructType structType = new StructType(new StructField[]{
                new StructField("f", DataTypes.BinaryType, false, Metadata.empty())});
        SQLContext sql = new SQLContext(jsc);
        sql.createDataFrame(completeNodes.union(completePolygons), structType)
                .repartition(100)
                .write()
                .option("compression", "gzip")
                .parquet(resultDir);
    }

    /**
     * Gives each way coordinates in three steps: build a Bloom filter of every needed node id,
     * rescan the part files to write matching nodes into test_nodes, then batch-read those rows
     * back per partition to build geometries. The HBase write is an action that finishes inside
     * this method. The reads run lazily, only when the caller's Parquet write evaluates the
     * returned RDD.
     */
    private static JavaRDD<Row> fillWays(JavaSparkContext jsc, JavaRDD<CWay> fWays, HashPartitioner partitioner, String fileName) {
        // Distinct node ids over 25 partitions, each tagged with its partition index 0..24 so the
        // driver can fetch them one partition at a time.
        JavaRDD<Tuple2<Integer, Long>> fwNodeIds = fWays
                .flatMap(input -> input.getWayNodes().iterator())
                .distinct(25)
                .mapPartitionsWithIndex((index, ids) -> {
                    ArrayList<Tuple2<Integer, Long>> list = new ArrayList<>();
                    ids.forEachRemaining(id -> list.add(new Tuple2<>(index, id)));
                    return list.iterator();
                }, false).setName("fwNodeIds").persist(StorageLevel.DISK_ONLY());

        long count = fwNodeIds.count();
        System.out.println("fwNodeIds: " + count);

        // count is used as is unless count*10+20 reaches Integer.MAX_VALUE. For example, 5,000,000
        // ids give 5,000,000 expected elements at a 1% false-positive rate.
        int expectedElements = count * 10 + 20 >= Integer.MAX_VALUE ? 214748343 : (int) count;
        BloomFilter bloomFilter = new BloomFilter(expectedElements, 0.01);
        // One filter job per partition, so the driver holds only one partition's ids at a time
        // while adding them as decimal strings. Each iteration scans the persisted fwNodeIds
        // again.
        for (int i = 0; i < fwNodeIds.getNumPartitions(); i++) {
            int partNo = i;
            final List<Long> partOfIds = fwNodeIds.filter(t2 -> t2._1().equals(partNo)).map(t2 -> t2._2).collect();
            partOfIds.forEach(id -> bloomFilter.add(id.toString()));
        }

        // The serialized bytes are captured by the closure and deserialized once per Spark
        // partition.
        byte[] serializedBloomFilter = BloomFilter.serialize(bloomFilter);

        byte[] fam = "c".getBytes();
        byte[] idb = "id".getBytes();
        byte[] lat = "lat".getBytes();
        byte[] lon = "lon".getBytes();

        // A third decode of the part files. Nodes whose id string the filter reports as present
        // become Puts keyed by the MD5 of the id, with the id as a long and lat/lon as doubles in
        // family c. False positives only add unneeded rows, and no node that was added to the
        // filter is missed. TableOutputFormat ignores the null key and writes each Put to
        // test_nodes.
        jsc.binaryFiles(fileName)
                .mapPartitionsToPair(input -> {
                    BloomFilter bf = BloomFilter.deserialize(serializedBloomFilter);
                    ArrayList<Tuple2<byte[], Put>> nodes = new ArrayList<>();
                    input.forEachRemaining( t2 -> {
                        DataInputStream dataInputStream = t2._2().open();
                        while (true) {
                            try {
                                int len = dataInputStream.readInt();
                                byte[] bytes = new byte[len];
                                dataInputStream.readFully(bytes);
                                ModifiedPbfBlobDecoder decoder = new ModifiedPbfBlobDecoder("OSMData", bytes, (n, t) -> {
                                    if (bf.isPresent(Long.toString(n.getId()))) {
                                        Put put = new Put(BaseUtil.generateMd5Hash(Long.toString(n.getId())).getBytes());
                                        put.addColumn(fam, idb, Bytes.toBytes(n.getId()));
                                        put.addColumn(fam, lat, Bytes.toBytes(n.getLat()));
                                        put.addColumn(fam, lon, Bytes.toBytes(n.getLon()));
                                        nodes.add(new Tuple2<>(null, put));
                                    }
                                }, null, null);
                                decoder.run();
                            } catch (EOFException e) {
                                System.out.println("EOF");
                                IOUtils.closeStream(dataInputStream);
                                // End of file ends only this file's loop; forEachRemaining moves
                                // on to the partition's next file.
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                IOUtils.closeStream(dataInputStream);
                                throw new UncheckedIOException(e);
                            }
                        }
                    });
                    return nodes.iterator();
                }).saveAsNewAPIHadoopFile("SaveToHbase", byte[].class, Put.class, TableOutputFormat.class, HbaseUtil.getHbaseConfig("test_nodes"));

        //get and compose node to way
        JavaRDD<Row> completeFWays = fWays
                .mapToPair(way -> new Tuple2<>(BaseUtil.generateMd5Hash(way.getId() + ""), way))
                .partitionBy(partitioner)
                .mapPartitions(input -> {
                    // Ways are keyed by the MD5 of their id and hash-partitioned, so each
                    // partition sends all its node lookups as one batch. A node shared by several
                    // ways is requested once per way.
                    ArrayList<Get> gets = new ArrayList<>();
                    ArrayList<CWay> ways = new ArrayList<>();
                    input.forEachRemaining(w -> {
                        w._2.getWayNodes().forEach(wayNode -> gets.add(new Get(BaseUtil.generateMd5Hash(wayNode.toString()).getBytes())));
                        ways.add(w._2);
                    });

                    // Results align with gets by index. A null or empty Result means the node row
                    // is absent, for example after it expired, and it is skipped.
                    Table table = HbaseNodesTable.getTable();
                    Result[] results = new Result[gets.size()];
                    table.batch(gets, results);
                    HashMap<Long, Tuple2<Double, Double>> nodeMap = new HashMap<>();
                    for (Result result : results) {
                        if (result == null || result.isEmpty()) continue;
                        long id = Bytes.toLong(result.getValue(fam, idb));
                        double latitude = Bytes.toDouble(result.getValue(fam, lat));
                        double longitude = Bytes.toDouble(result.getValue(fam, lon));
                        // Stored as (longitude, latitude) to match Coordinate's x, y order.
                        nodeMap.put(id, new Tuple2<>(longitude, latitude));
                    }
                    ArrayList<Row> outResults = new ArrayList<>();
                    ways.forEach(way -> {
                        List<Long> wayNodes = way.getWayNodes();
                        // A way with fewer than two nodes, or with any node lacking coordinates,
                        // produces no row.
                        if (wayNodes.size() < 2) return;
                        Coordinate[] coordinates = new Coordinate[wayNodes.size()];
                        for (int i = 0; i < wayNodes.size(); i++) {
                            Tuple2<Double, Double> coord = nodeMap.get(wayNodes.get(i));
                            if (coord == null) return;
                            coordinates[i] = new Coordinate(coord._1(), coord._2());
                        }
                        // A closed way with more than three nodes, e.g. A,B,C,A, becomes a
                        // polygon; A,B,A or any open way stays a line string.
                        Geometry geometry =
                                (wayNodes.size() > 3 && wayNodes.get(0).equals(wayNodes.get(wayNodes.size() - 1))) ?
                                        geometryFactory.createPolygon(coordinates) :
                                        geometryFactory.createLineString(coordinates);
                        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(featureType);
                        builder.set("osm_id", way.getId());
                        builder.set("type", way.getTag());
                        builder.set("geometry", geometry);
                        SimpleFeature feature = builder.buildFeature(BaseUtil.generateMd5Hash(Long.toString(way.getId())));
                        outResults.add(RowFactory.create(serializer.serialize(feature)));
                    });
                    return outResults.iterator();
                });
        return completeFWays;
    }

    /**
     * Returns the text of the first matching tag in the HashMap's iteration order. That text is
     * the key when its filter list is empty, or the value when it is one of the listed values;
     * null, empty or unmatched tags give null. With amenity=cafe,bar, tags {amenity=bar} give
     * "bar"; with building= (empty), {building=yes} gives "building". When several tags match, map
     * order decides which one wins.
     */
    private static String filterByTags(HashMap<String, String> tags) {
        if (tags != null && tags.size() != 0) {
            for (Map.Entry<String, String> tag : tags.entrySet()) {
                List<String> filteredValues = tagFilterMap.get(tag.getKey());
                if (filteredValues != null) {
                    if (filteredValues.size() == 0)
                        return tag.getKey();
                    for (String filteredValue : filteredValues)
                        if (filteredValue.equals(tag.getValue())) {
                            return tag.getValue();
                        }
                }
            }
        }
        return null;
    }

    /**
     * A key with an empty value maps to an empty list; otherwise it maps to its comma-separated
     * values, which are not trimmed. A missing resource makes load throw NullPointerException, and
     * either failure exits the JVM with status 1 during class initialization.
     */
    private static Map<String, List<String>> getTagFilterMap() {
        Map<String, List<String>> map = new HashMap<>();
        Properties osmTypes = new Properties();
        try {
            osmTypes.load(OsmPbfParser.class.getResourceAsStream("/tag_filter.properties"));
            osmTypes.forEach((k, v) -> {
                List<String> list = new ArrayList<>();
                String values = (String) v;
                if (!values.isEmpty()) {
                    for (String s : values.split(",")) {
                        list.add(s);
                    }
                }
                map.put((String) k, list);
            });
        } catch (IOException | NullPointerException e) {
            System.out.println("Not loaded tag_filter.properties");
            System.exit(1);
        }
        return map;
    }
}
