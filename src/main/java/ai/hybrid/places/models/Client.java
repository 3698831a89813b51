/*
 * Remote interface whose check method takes a list of id strings and returns a list of string
 * arrays; every method may throw IOException.
 */
package ai.hybrid.places.models;

import java.io.IOException;
import java.rmi.Remote;
import java.util.ArrayList;

public interface Client extends Remote {
  void init(TaskInfo taskInfo) throws IOException;

  ArrayList<String[]> check(ArrayList<String> vids) throws IOException;

  void close() throws IOException;

  void destroy() throws IOException;
}
