// Stand-in for the Google Drive v2 service classes (google-api-services-drive): the JSON of a Drive v2 file resource.
package com.google.api.services.drive.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * A file or folder; keys the JSON has beyond these fields stay readable through the map.
 */
public class File extends GenericJson {

    @Key
    private String id;

    @Key
    private String title;

    @Key
    private String description;

    @Key
    private String mimeType;

    @Key
    private List<ParentReference> parents;

    @Key
    private String downloadUrl;

    /** Size in bytes; the JSON carries it as a string. */
    @Key
    @JsonString
    private Long fileSize;

    @Key
    private DateTime modifiedDate;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public File setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public File setDescription(String description) {
        this.description = description;
        return this;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public File setParents(List<ParentReference> parents) {
        this.parents = parents;
        return this;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public DateTime getModifiedDate() {
        return modifiedDate;
    }
}
