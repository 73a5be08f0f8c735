// Stand-in for the Google Drive v2 service classes (google-api-services-drive): the JSON of a Drive v2 child reference.
package com.google.api.services.drive.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class ChildReference extends GenericJson {

    /** Id of the child file. */
    @Key
    private String id;

    public String getId() {
        return id;
    }
}
