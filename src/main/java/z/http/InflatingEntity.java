/*
 * Adds nothing to GzipDecompressingEntity but its own type name; wrapping a response entity in it
 * makes reads return the inflated bytes.
 */
package z.http;

import orgx.apache.http.HttpEntity;
import orgx.apache.http.client.entity.GzipDecompressingEntity;

/**
 * Inflates a gzip-encoded response entity as it is read.
 */
public class InflatingEntity extends GzipDecompressingEntity {
	public InflatingEntity(HttpEntity wrapped) {
		super(wrapped);
	}
}
