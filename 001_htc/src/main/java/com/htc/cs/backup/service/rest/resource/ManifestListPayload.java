/*
 * Jackson-bound wrapper for a list of manifest metadata entries, ignoring unknown JSON properties.
 */
package com.htc.cs.backup.service.rest.resource;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ManifestListPayload {

	public List<ManifestMetaPayload> manifests;   
}
