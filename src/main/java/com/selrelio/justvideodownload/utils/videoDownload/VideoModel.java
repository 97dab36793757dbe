/*
 * Holds the details of one video download as a serializable value: its source, name, size and
 * type, download progress and status, and where it is saved on disk, with creation and
 * modification timestamps. The constructors and setters fill the fields, and the getters read them
 * back. `fileLocation`, `filePath`, `create_at` and `modified_at` are checked for null on entry
 * through the constructor or their setters. The other strings may be null. `equals`, `hashCode`
 * and `toString` all cover the same fourteen constructor fields and leave `taskId` out.
 */
package com.selrelio.justvideodownload.utils.videoDownload;

import java.io.Serializable;

import com.selrelio.justvideodownload.AppUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class VideoModel implements Serializable {

    /**
     * 16383 is fourteen 1 bits, so every parameter takes its default from the mask constructor.
     * The strings become null, `chunked` false, `progress` and `videoStatus` 0, the two location
     * strings "", and both timestamps the current date-time. The nulls passed here are therefore
     * never used.
     */
    public VideoModel() {
        this(null, null, null, null, null, null, null, false, 0, 0, null, null, null, null, 16383, null);
    }

    /**
     * Only the last four strings are checked, and a null in any of them throws before any field is
     * assigned. The first seven strings and the primitives are stored as given.
     */
    public VideoModel(String size, String type, String link, String name, String page, String website, String details, boolean chunked, int progress, int videoStatus, String fileLocation, String filePath, String create_at, String modified_at) {
        Intrinsics.checkNotNullParameter(fileLocation, "fileLocation");
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        Intrinsics.checkNotNullParameter(create_at, "create_at");
        Intrinsics.checkNotNullParameter(modified_at, "modified_at");
        this.size = size;
        this.type = type;
        this.link = link;
        this.name = name;
        this.page = page;
        this.website = website;
        this.details = details;
        this.chunked = chunked;
        this.progress = progress;
        this.videoStatus = videoStatus;
        this.fileLocation = fileLocation;
        this.filePath = filePath;
        this.create_at = create_at;
        this.modified_at = modified_at;
    }

    /**
     * Set only by `setTaskId` and 0 until then. It is not part of `equals`, `hashCode` or
     * `toString`, so two models that differ only in `taskId` compare equal and hash alike.
     */
    private int taskId;
    private String size;
    private String type;
    private String link;
    private String name;
    private String page;
    private int progress;
    private String website;
    private String create_at;
    private String details;
    private boolean chunked;
    private String modified_at;
    private String fileLocation;    // 目录地址
    private String filePath;        // 文件地址

    private int videoStatus;

    public final int getTaskId() {
        return taskId;
    }

    public final int getProgress() {
        return progress;
    }

    public final String getWebsite() {
        return website;
    }

    public final void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    public final void setDetails(String details) {
        this.details = details;
    }

    /**
     * Like the constructor, this setter throws on null, so `fileLocation`, `filePath` and
     * `modified_at` stay non-null after construction. `create_at` has no setter, so it keeps its
     * constructor value.
     */
    public final void setFileLocation(String fileLocation) {
        Intrinsics.checkNotNullParameter(fileLocation, "<set-?>");
        this.fileLocation = fileLocation;
    }

    public final void setFilePath(String filePath) {
        Intrinsics.checkNotNullParameter(filePath, "<set-?>");
        this.filePath = filePath;
    }

    public final void setLink(String link) {
        this.link = link;
    }

    public final void setModifiedAt(String modifiedAt) {
        Intrinsics.checkNotNullParameter(modifiedAt, "<set-?>");
        this.modified_at = modifiedAt;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setPage(String page) {
        this.page = page;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final void setSize(String size) {
        this.size = size;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setVideoStatus(int videoStatus) {
        this.videoStatus = videoStatus;
    }

    public final void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public final boolean isChunked() {
        return this.chunked;
    }

    public final void setWebsite(String website) {
        this.website = website;
    }

    public final String getCreateAt() {
        return this.create_at;
    }

    public final String getDetails() {
        return this.details;
    }

    public final String getFileLocation() {
        return this.fileLocation;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final String getLink() {
        return this.link;
    }

    public final String getModifiedAt() {
        return this.modified_at;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPage() {
        return this.page;
    }

    public final String getSize() {
        return this.size;
    }

    public final String getType() {
        return this.type;
    }

    public final int getVideoStatus() {
        return this.videoStatus;
    }

    /**
     * Bit n of `mask` (1, 2, 4, … 8192) replaces the nth parameter with its default and ignores
     * the value passed in. For example, mask 12288 (4096 + 8192) keeps the twelve given values and
     * stamps both timestamps with the current date-time, which satisfies the non-null checks of
     * the main constructor.
     */
    public /* synthetic */ VideoModel(String size, String type, String link, String name, String page, String website, String details, boolean chunked, int progress, int videoStatus, String fileLocation, String filePath, String create_at, String modified_at, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : size, (mask & 2) != 0 ? null : type, (mask & 4) != 0 ? null : link, (mask & 8) != 0 ? null : name, (mask & 16) != 0 ? null : page, (mask & 32) != 0 ? null : website, (mask & 64) != 0 ? null : details, (mask & 128) != 0 ? false : chunked, (mask & 256) != 0 ? 0 : progress, (mask & 512) != 0 ? 0 : videoStatus, (mask & 1024) != 0 ? "" : fileLocation, (mask & 2048) != 0 ? "" : filePath, (mask & 4096) != 0 ? AppUtils.getCurrentDateTime() : create_at, (mask & 8192) != 0 ? AppUtils.getCurrentDateTime() : modified_at);
    }

    @Override
    public boolean equals(Object obj) {
        // Identical references return true at once. Otherwise the other object must be a
        // `VideoModel` whose fourteen fields all match. `Intrinsics.areEqual` counts two nulls as
        // equal.
        if (this != obj) {
            if (obj instanceof VideoModel) {
                VideoModel videoModel = (VideoModel) obj;
                if (Intrinsics.areEqual(this.size, videoModel.size) && Intrinsics.areEqual(this.type, videoModel.type) && Intrinsics.areEqual(this.link, videoModel.link) && Intrinsics.areEqual(this.name, videoModel.name) && Intrinsics.areEqual(this.page, videoModel.page) && Intrinsics.areEqual(this.website, videoModel.website) && Intrinsics.areEqual(this.details, videoModel.details) && this.chunked == videoModel.chunked && this.progress == videoModel.progress && this.videoStatus == videoModel.videoStatus && Intrinsics.areEqual(this.fileLocation, videoModel.fileLocation) && Intrinsics.areEqual(this.filePath, videoModel.filePath) && Intrinsics.areEqual(this.create_at, videoModel.create_at) && Intrinsics.areEqual(this.modified_at, videoModel.modified_at))
                    return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Builds the usual base-31 polynomial over the same fields `equals` compares, in
        // constructor order, so equal models always hash alike. A null string adds 0, so a model
        // whose fields are all null, false or 0 hashes to 0.
        String size = this.size;
        int i = 0;
        int hashCode = (size != null ? size.hashCode() : 0) * 31;
        String type = this.type;
        int hashCode2 = (hashCode + (type != null ? type.hashCode() : 0)) * 31;
        String link = this.link;
        int hashCode3 = (hashCode2 + (link != null ? link.hashCode() : 0)) * 31;
        String name = this.name;
        int hashCode4 = (hashCode3 + (name != null ? name.hashCode() : 0)) * 31;
        String page = this.page;
        int hashCode5 = (hashCode4 + (page != null ? page.hashCode() : 0)) * 31;
        String website = this.website;
        int hashCode6 = (hashCode5 + (website != null ? website.hashCode() : 0)) * 31;
        String details = this.details;
        int hashCode7 = (hashCode6 + (details != null ? details.hashCode() : 0)) * 31;
        String fileLocation = this.fileLocation;
        // `chunked` adds 1 or 0, and `progress` and `videoStatus` add their raw int values between
        // the multiplications by 31. Overflow simply wraps in int arithmetic.
        int hashCode8 = (((((((hashCode7 + (this.chunked ? 1 : 0)) * 31) + this.progress) * 31) + this.videoStatus) * 31) + (fileLocation != null ? fileLocation.hashCode() : 0)) * 31;
        String filePath = this.filePath;
        int hashCode9 = (hashCode8 + (filePath != null ? filePath.hashCode() : 0)) * 31;
        String createAt = this.create_at;
        int hashCode10 = (hashCode9 + (createAt != null ? createAt.hashCode() : 0)) * 31;
        String modifiedAt = this.modified_at;
        if (modifiedAt != null) {
            i = modifiedAt.hashCode();
        }
        return hashCode10 + i;
    }

    @Override
    public String toString() {
        // Prints the fields in constructor order under their field names and leaves out `taskId`.
        return "VideoModel(size=" + this.size + ", type=" + this.type + ", link=" + this.link + ", name=" + this.name + ", page=" + this.page + ", website=" + this.website + ", details=" + this.details + ", chunked=" + this.chunked + ", progress=" + this.progress + ", videoStatus=" + this.videoStatus + ", fileLocation=" + this.fileLocation + ", filePath=" + this.filePath + ", create_at=" + this.create_at + ", modified_at=" + this.modified_at + ')';
    }
}
