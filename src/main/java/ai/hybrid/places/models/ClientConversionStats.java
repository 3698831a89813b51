/*
 * Worker process that answers place-visit queries over RMI: main looks up a Server in a registry,
 * exports itself and registers its stub, and the interface methods are then invoked through that
 * stub. init opens an HBase table and precomputes the hour-window flags. check reads each
 * visitor's stored coordinate batches within the task's time borders, keeps those inside the hour
 * window, and matches them against buildings indexed by geohash. A daemon timer ends the process
 * once no check has arrived for twenty minutes.
 */
package ai.hybrid.places.models;

import ch.hsr.geohash.GeoHash;

import com.targetix.helpers.HbaseUtil;

import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.xerial.snappy.Snappy;

public class ClientConversionStats implements Client {

  private static final long DAY = TimeUnit.DAYS.toMillis(1);
  private static final long HOUR = TimeUnit.HOURS.toMillis(1);

  private Connection connection;
  private Table table;
  private TaskInfo taskInfo;
  /**
   * True when the hour window is narrower than the full 0–24 day, so check filters cells by hour.
   */
  boolean isCheckHour;
  /**
   * Set when the window wraps past midnight, e.g. start 22 and finish 6.
   */
  boolean isInvert;
  /**
   * Read by the timer in main to decide when the idle worker exits.
   */
  public long lastRequest = System.currentTimeMillis();

  @Override
  public void init(TaskInfo taskInfo) throws IOException {
    this.taskInfo = taskInfo;
    Configuration visitorPlacesConfig = HbaseUtil.getHbaseConfig(taskInfo.tableName);
    this.connection = ConnectionFactory.createConnection(visitorPlacesConfig);
    this.table = connection.getTable(TableName.valueOf(taskInfo.tableName));
    isCheckHour = taskInfo.startHour != 0 || taskInfo.finishHour != 24;
    isInvert = taskInfo.startHour > taskInfo.finishHour;
  }

  @Override
  public ArrayList<String[]> check(ArrayList<String> vids) throws IOException {
    this.lastRequest = System.currentTimeMillis();
    ArrayList<Get> gets = new ArrayList<>();
    for (String vid : vids) {
      Get get = new Get(vid.getBytes());
      // Requests every stored version within the task's time borders, since each version holds a
      // separate batch of coordinates at its own timestamp.
      get.setMaxVersions().setTimeRange(taskInfo.startBorder, taskInfo.finishBorder);
      gets.add(get);
    }
    Result[] results = this.table.get(gets);
    ArrayList<String[]> list = new ArrayList<>();
    for (Result result : results) {
      if (result != null && !result.isEmpty()) {
        String visitorId = Bytes.toString(result.getRow());
        for (Cell cell : result.rawCells()) {
          long timestamp = cell.getTimestamp();
          if (isCheckHour) {
            // UTC hour of the cell timestamp: 13:30 UTC gives 13.
            long hour = timestamp % DAY / HOUR;
            if (isInvert) {
              // Wrapped window: with start 22 and finish 6, hours 6 through 21 are skipped, and
              // 22–23 and 0–5 are kept.
              if (hour < taskInfo.startHour && hour >= taskInfo.finishHour) continue;
            } else {
              // Plain window: start 8 and finish 18 keep hours 8–17; equal start and finish keep
              // nothing.
              if (hour < taskInfo.startHour || hour >= taskInfo.finishHour) continue;
            }
          }
          // The value decompresses to alternating lat and lon doubles; an odd trailing value is
          // ignored by the length/2 loop.
          double[] coordinates = Snappy.uncompressDoubleArray(CellUtil.cloneValue(cell));
          for (int i = 0; i < coordinates.length / 2; i++) {
            final double lat = coordinates[i * 2];
            final double lon = coordinates[i * 2 + 1];
            if (taskInfo.badCoords.contains(lat + "," + lon)) continue;
            // Only buildings listed under the point's geohash cell at the task precision are
            // tested, which avoids checking every building.
            long ord = GeoHash.withBitPrecision(lat, lon, taskInfo.precision).ord();
            ArrayList<PointChecker> buildings = taskInfo.hashMap.get(ord);
            if (buildings != null) {
              for (PointChecker building : buildings) {
                if (building.check(lat, lon)) {
                  // One row per matching point and building, so a visitor can appear many times
                  // for the same building.
                  list.add(new String[]{visitorId, building.name, taskInfo.sdf.format(new Date(timestamp))});
                }
              }
            }
          }
        }
      }
    }
    return list;
  }

  @Override
  public void close() throws IOException {
    table.close();
    connection.close();
    // Forced unexport drops the stub even if calls are in progress.
    System.out.println("Unexport himself: " + UnicastRemoteObject.unexportObject(this, true));
  }

  @Override
  public void destroy() throws IOException {
    System.exit(0);
  }

  public static void main(String[] args) {
    if (args.length < 3) {
      System.out.println("Use: lookup host port");
      return;
    }
    String name = args[0];
    String host = args[1];
    int port = Integer.parseInt(args[2]);

    ClientConversionStats client = new ClientConversionStats();
    try {
      Registry registry = LocateRegistry.getRegistry(host, port);
      Server server = (Server) registry.lookup(name);
      new Timer("Self destroyer", true)
              .scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                  // Destroy if it's not request for 20 minute
                  if (System.currentTimeMillis() - client.lastRequest > TimeUnit.MINUTES.toMillis(20))
                    try {
                      client.destroy();
                    } catch (IOException ignore) {
                    }
                }
              }, TimeUnit.MINUTES.toMillis(1), TimeUnit.MINUTES.toMillis(1));
      // Exporting on port 0 lets RMI pick an anonymous port; the stub, not the object itself, is
      // handed to the server.
      Client stub = (Client) UnicastRemoteObject.exportObject(client, 0);
      server.register(stub);
    } catch (Exception e) {
      System.out.println("Error occured: " + e.getMessage());
      e.printStackTrace();
      System.exit(1);
    }
  }
}
