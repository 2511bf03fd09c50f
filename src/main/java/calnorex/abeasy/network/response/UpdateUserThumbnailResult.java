/*
 * Gson target for the avatar upload answer; the nested File object carries the stored path.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The stored name of an uploaded avatar, served at Host.RetrieveFile + "/" + FilePath.
 */
public class UpdateUserThumbnailResult {

    @SerializedName("Code")
    @Expose
    private Integer Code;

    /**
     * Null when the answer has no File key, so check it before calling getFilePath.
     */
    @SerializedName("File")
    @Expose
    private StoredFile File;

    public Integer getCode() {
        return Code;
    }

    public StoredFile getFile() {
        return File;
    }

    /**
     * A static nested class, so Gson can create it without an outer instance.
     */
    public static class StoredFile {

        @SerializedName("FilePath")
        @Expose
        private String FilePath;

        public String getFilePath() {
            return FilePath;
        }
    }
}
