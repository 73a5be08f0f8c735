// Stand-in for the Google Drive v2 service classes (google-api-services-drive): the JSON of a Drive v2 parent reference.
package com.google.api.services.drive.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class ParentReference extends GenericJson {

    /** Id of the parent folder, or the alias "appdata"/"root". */
    @Key
    private String id;

    @Key
    private String kind;

    public ParentReference setId(String id) {
        this.id = id;
        return this;
    }

    public ParentReference setKind(String kind) {
        this.kind = kind;
        return this;
    }
}
