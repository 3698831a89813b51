/*
 * Decodes each raw message payload into a (vid, ip) string pair by delegating to
 * ProviderDataUtil.parseJson; the properties argument is ignored.
 */
package ai.hybrid.places.models;

import kafka.serializer.Decoder;
import kafka.utils.VerifiableProperties;

import scala.Tuple2;

public class ProviderDataDecoder implements Decoder<Tuple2<String, String>> {
	public ProviderDataDecoder(VerifiableProperties props) {
	}

	@Override
	public Tuple2<String, String> fromBytes(byte[] bytes) {
		return ProviderDataUtil.parseJson(bytes);
	}
}
