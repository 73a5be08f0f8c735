// Stand-in for the Google Drive v2 service classes (google-api-services-drive): the JSON of a Drive v2 folder's children list.
package com.google.api.services.drive.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.Collections;
import java.util.List;

public class ChildList extends GenericJson {

    @Key
    private List<ChildReference> items;

    /** The children; empty when the folder has none. */
    public List<ChildReference> getItems() {
        return items != null ? items : Collections.<ChildReference>emptyList();
    }
}
