/*
 * Holds the metadata for one media file. The name, type and creation date are set at construction
 * and must not be null there, while the URI, size, date and duration can be changed later through
 * setters. Equality and hash code are computed from all six fields, so an instance placed in a
 * hash-based collection gets a different hash code if any of those fields changes afterwards.
 */
package com.taltario.media.file;

import com.google.common.base.Preconditions;

import com.taltario.media.type.MediaType;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;

public class MediaFile implements Serializable {
    protected final String name;
    protected final MediaType type;
    protected URI uri;
    protected int size;
    protected Date date;
    protected String duration;

    public MediaFile(String name, MediaType type) {
        // The creation date defaults to the current time at the moment of construction.
        this(name, new Date(), type);
    }

    public MediaFile(String name, Date date, MediaType type) {
        // Guava's checkNotNull throws NullPointerException for a null argument and otherwise
        // returns it, so each final field is assigned only after its check passes.
        this.name = Preconditions.checkNotNull(name);
        this.type = Preconditions.checkNotNull(type);
        this.date = Preconditions.checkNotNull(date);
    }

    public String getName() {
        return name;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    /**
     * Unlike the constructor, this accepts null; equals, hashCode and toString all handle a null
     * date.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public MediaType getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public Date getDate() {
        return date;
    }

    public URI getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaFile mediaFile = (MediaFile) o;

        if (size != mediaFile.size) return false;
        if (name != null ? !name.equals(mediaFile.name) : mediaFile.name != null) return false;
        // Types are compared by reference, which is correct for enum constants.
        if (type != mediaFile.type) return false;
        if (uri != null ? !uri.equals(mediaFile.uri) : mediaFile.uri != null) return false;
        if (date != null ? !date.equals(mediaFile.date) : mediaFile.date != null) return false;
        return duration != null ? duration.equals(mediaFile.duration) : mediaFile.duration == null;

    }

    public String getDuration() {
        return duration;
    }

    @Override
    public int hashCode() {
        // The same six fields as equals are combined with the usual multiplier of 31, so equal
        // instances always produce equal hash codes.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + size;
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (duration != null ? duration.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The uri field appears under the label fileURI.
        return "MediaFile{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", fileURI=" + uri +
                ", size=" + size +
                ", date=" + date +
                ", duration='" + duration + '\'' +
                '}';
    }
}
