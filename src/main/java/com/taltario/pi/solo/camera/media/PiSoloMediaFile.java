/*
 * Extends MediaFile with the state a camera album needs per file: a thumbnail URI, a local copy,
 * availability, download progress and selection flags. The URI-based constructor and setUri derive
 * the thumbnail location from the file name, pointing at the camera's HTTP file service for http
 * URIs and at the file itself otherwise, and the URI constructor also parses a capture date out of
 * the name. Being Serializable lets instances travel as intent extras, and equality adds name,
 * date and size to the parent's check.
 */
package com.taltario.pi.solo.camera.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Objects;
import com.taltario.media.file.MediaFile;
import com.taltario.media.type.MediaType;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PiSoloMediaFile extends MediaFile implements Serializable {

  public static final String TAG = PiSoloMediaFile.class.getName();

  private URI thumbnailUri;
  private File localFile;
  private boolean local;
  private boolean available;
  private float progress;
  private boolean selected;
  private boolean checked;

  /**
   * Leaves thumbnail, date and flags at their defaults; available starts false here.
   */
  public PiSoloMediaFile(@NonNull String fileName, MediaType mediaType) {
    super(fileName, mediaType);
  }

  public PiSoloMediaFile(@NonNull String fileName, MediaType mediaType, URI fileURI) {
    super(fileName, mediaType);
    this.uri = fileURI;

    StringBuffer thumbnailNameBuffer = new StringBuffer(fileName);
    // Inserts _thumb before the last four characters, and the replace below then swaps every mp4
    // for jpg: abc.mp4 becomes abc_thumb.jpg.
    thumbnailNameBuffer.insert(fileName.length() - ".mp4".length(), "_thumb");
    try {
      // The camera path uses the type label prefixed with a dot as the directory name under DCIM.
      this.thumbnailUri = buildThumbnailUrl(
          fileURI.getHost(), "." + mediaType.getLabel(),
          thumbnailNameBuffer.toString().replace("mp4", "jpg")
      ).toURI();
    } catch (URISyntaxException e) {
      Log.e(TAG, "PiSoloMediaFile: ", e);
    }
    this.local = false;
    this.available = true;
    this.progress = 0;
    this.selected = false;
    String dateString;
    // Photo names carry the fourteen yyyyMMddHHmmss digits at offsets 8 to 21, other types at 6 to
    // 19; shorter names throw StringIndexOutOfBoundsException.
    if (mediaType.equals(MediaType.PHOTO)) {
      dateString = fileName.substring(8, 22);
    } else {
      dateString = fileName.substring(6, 20);
    }
    try {
      // Parsed in the device's default time zone; on a parse error date is left unchanged.
      this.date = new SimpleDateFormat("yyyyMMddHHmmss").parse(dateString);
    } catch (ParseException e) {
      Log.e(TAG, "PiSoloMediaFile: ", e);
    }
  }

  public PiSoloMediaFile(
      @NonNull String fileName,
      MediaType mediaType,
      URI fileURI,
      float progress,
      int size,
      String duration,
      boolean isLocal,
      URI thumbnailUri,
      Date date) throws URISyntaxException {
    super(fileName, mediaType);
    // Takes every value as given and derives nothing from the name; available stays false.
    this.uri = fileURI;
    this.size = size;
    this.thumbnailUri = thumbnailUri;
    this.local = isLocal;
    this.date = date;
    this.progress = progress;
    this.duration = duration;
    this.selected = false;

  }

  @Nullable
  public static URL buildThumbnailUrl(String hostString, String mediaTypeLabel, String thumbName) {
    URL url = null;
    try {
      url = new URL("http://" + hostString + "/file/sdcard/DCIM/" + mediaTypeLabel + "/" + thumbName);
    } catch (MalformedURLException e) {
      Log.e(TAG, "buildThumbnailURL", e);
    }
    return url;
  }

  public void setLocalFile(File file) {
    this.localFile = file;
  }

  @Override
  public void setUri(URI uri) {
    super.setUri(uri);
    StringBuffer thumbnailNameBuffer = new StringBuffer(name);
    thumbnailNameBuffer.insert(name.length() - ".mp4".length(), "_thumb");
    // The URI must have a scheme; a non-http URI serves as its own thumbnail.
    if (uri.getScheme().equalsIgnoreCase("http")) {
      try {
        this.thumbnailUri = buildThumbnailUrl(
            uri.getHost(), "." + type.getLabel(),
            thumbnailNameBuffer.toString().replace("mp4", "jpg")
        ).toURI();
      } catch (URISyntaxException e) {
        Log.e(TAG, "setFileURI: ", e);
      }
    } else {
      this.thumbnailUri = uri;
    }
  }

  public void setThumbnailUri(URI thumbnailUri, boolean local) {
    this.thumbnailUri = thumbnailUri;
  }

  public void setAvailable(boolean available) {
    this.available = available;
  }

  /**
   * Rebuilds the thumbnail URI from the current file URI; the arguments are not used.
   */
  public void syncThumbnailUri(URI fileUri, boolean local) {
    StringBuffer thumbnailNameBuffer = new StringBuffer(name);
    thumbnailNameBuffer.insert(name.length() - ".mp4".length(), "_thumb");

    if (uri.getScheme().equalsIgnoreCase("http")) {
      try {
        this.thumbnailUri = buildThumbnailUrl(
            uri.getHost(), "." + type.getLabel(),
            thumbnailNameBuffer.toString().replace("mp4", "jpg")
        ).toURI();
      } catch (URISyntaxException e) {
        Log.e(TAG, "setFileURI: ", e);
      }
    } else {
      this.thumbnailUri = uri;
    }
  }

  public void setLocal(boolean local) {
    this.local = local;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  @Override
  public boolean equals(Object object) {
    boolean result = false;
    // The exact class check keeps subclasses from comparing equal to this class, and the parent's
    // equality must hold too.
    if (object != null && getClass() == object.getClass()) {
      if (super.equals(object)) {
        PiSoloMediaFile piSoloMediaFile = (PiSoloMediaFile) object;
        if (Objects.equal(this.name, piSoloMediaFile.name) &&
            Objects.equal(this.date, piSoloMediaFile.getDate()) &&
            Objects.equal(this.size, piSoloMediaFile.getSize())
        ) {
          result = true;
        }
      }
    }
    return result;
  }

  public boolean isAvailable() {
    return available;
  }

  public boolean isLocal() {
    return local;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Uses the same name, date and size fields that equals compares.
    result = 31 * result + Objects.hashCode(name, date, size);
    return result;
  }

  public URI getThumbnailUri() {
    return thumbnailUri;
  }

  public boolean isChecked() {
    return checked;
  }

  public File getLocalFile() {
    return localFile;
  }

  @Override
  public String toString() {
    super.toString();
    // Reports progress, the selected flag under the label isCheck, the thumbnail URI and the local
    // flag.
    return "PiSoloMediaFile{" +
        "progress=" + progress +
        ", isCheck=" + selected +
        ", thumbnailURI=" + thumbnailUri +
        ", isLocal=" + local +
        '}';
  }
}
