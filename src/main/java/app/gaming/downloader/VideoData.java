package app.gaming.downloader;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * A game video to download (e.g. the lite video left unfinished), as saved in JSON.
 */
public class VideoData {
    @SerializedName("url")
    public String url;

    @SerializedName("game_code")
    public String gameCode;

    /** Bytes fetched so far. */
    @SerializedName("downloaded")
    public long downloaded;

    public boolean resumed;
    public boolean paused;

    public boolean isValid() {
        return !TextUtils.isEmpty(url);
    }

    @NonNull
    @Override
    public String toString() {
        return "VideoData{url=" + url + ", gameCode=" + gameCode + ", downloaded=" + downloaded
                + ", resumed=" + resumed + ", paused=" + paused + "}";
    }
}
