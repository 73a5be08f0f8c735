// Stand-in for the Google Drive v2 service classes (google-api-services-drive): the JSON of one page of a Drive v2 file list.
package com.google.api.services.drive.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.Collections;
import java.util.List;

public class FileList extends GenericJson {

    @Key
    private List<File> items;

    @Key
    private String nextPageToken;

    /** The files of this page; empty when the answer has none. */
    public List<File> getItems() {
        return items != null ? items : Collections.<File>emptyList();
    }

    /** Token of the next page, or null on the last page. */
    public String getNextPageToken() {
        return nextPageToken;
    }
}
