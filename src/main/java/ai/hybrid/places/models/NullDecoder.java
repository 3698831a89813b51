/*
 * Kafka decoder that ignores the bytes it is given and always returns null, so message payloads
 * are dropped.
 */
package ai.hybrid.places.models;

import kafka.serializer.Decoder;
import kafka.utils.VerifiableProperties;

public class NullDecoder implements Decoder<Object> {

  public NullDecoder(VerifiableProperties properties){}

  @Override
  public Object fromBytes(byte[] bytes) {
    return null;
  }
}
