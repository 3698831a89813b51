/*
 * Kafka decoder that turns each message payload into a DruidModel, yielding null for unparseable
 * messages.
 */
package ai.hybrid.places.models;

import kafka.serializer.Decoder;
import kafka.utils.VerifiableProperties;

public class PlacesDecoder implements Decoder<DruidModel> {

  public PlacesDecoder(VerifiableProperties properties) {}

  @Override
  public DruidModel fromBytes(byte[] bytes) {
    return DruidModel.parseJson(bytes);
  }
}
