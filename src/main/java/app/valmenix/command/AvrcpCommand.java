/*
 * Handles the AVRCP operation. isValid accepts any non-null Bundle. The nested Builder collects
 * track text fields and a state int, and build writes them into a Bundle together with the version
 * and operation keys that CommandVerifier checks before it delegates here.
 */
package app.valmenix.command;

import android.os.Bundle;
import android.text.TextUtils;

public class AvrcpCommand implements Command {
  public AvrcpCommand() {
  }

  @Override public boolean isValid(Bundle bundle) {
    return bundle != null;
  }

  @Override public Operation getOperation() {
    return Operation.AVRCP;
  }

  /**
   * Setters return the builder so calls can be chained, and build can be called at any point. A
   * setter given null or an empty string keeps whatever value was set before, so a value cannot be
   * cleared once set.
   */
  public static class Builder {
    private String title = null;
    private String artist = null;
    private String album = null;
    private String duration = null;
    private String trackNumber = null;
    /**
     * Stays 0 when setState is never called. build writes it anyway, so every built Bundle carries
     * a state.
     */
    private int state;

    public Builder setTitle(String title) {
      if (!TextUtils.isEmpty(title)) {
        this.title = title;
      }
      return this;
    }

    public Builder setArtist(String artist) {
      if (!TextUtils.isEmpty(artist)) {
        this.artist = artist;
      }
      return this;
    }

    public Builder setAlbum(String album) {
      if (!TextUtils.isEmpty(album)) {
        this.album = album;
      }
      return this;
    }

    public Builder setDuration(String duration) {
      if (!TextUtils.isEmpty(duration)) {
        this.duration = duration;
      }
      return this;
    }

    public Builder setTrackNumber(String trackNumber) {
      if (!TextUtils.isEmpty(trackNumber)) {
        this.trackNumber = trackNumber;
      }
      return this;
    }

    public Builder setState(int state) {
      this.state = state;
      return this;
    }

    public Bundle build() {
      Bundle bundle = new Bundle();
      // The version code is the fixed value 27 here, where several other commands read it through
      // VersionUtils with a Context.
      bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 27);
      // The operation is stored as its enum ordinal, so its value depends on declaration order in
      // Operation.
      bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.AVRCP.ordinal());

      // A field that was never set is left out of the Bundle rather than stored as null.
      if (!TextUtils.isEmpty(this.title)) {
        bundle.putString("com.zenrotro.valmenix.TITLE", this.title);
      }

      if (!TextUtils.isEmpty(this.artist)) {
        bundle.putString("com.zenrotro.valmenix.ARTIST", this.artist);
      }

      if (!TextUtils.isEmpty(this.album)) {
        bundle.putString("com.zenrotro.valmenix.ALBUM", this.album);
      }

      if (!TextUtils.isEmpty(this.duration)) {
        bundle.putString("com.zenrotro.valmenix.DURATION", this.duration);
      }

      if (!TextUtils.isEmpty(this.trackNumber)) {
        bundle.putString("com.zenrotro.valmenix.TRACK_NUMBER", this.trackNumber);
      }

      bundle.putInt("com.zenrotro.valmenix.STATE", this.state);

      return bundle;
    }
  }
}
