package com.dorrazo.gus.azmi.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate a track's file holds. A file that cannot be read, or that holds
 * neither, gives AudioResult.empty().
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            return resultOf(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return AudioResult.empty();
        } finally {
            release(retriever);
        }
    }

    /** The title (as the stream name) and bitrate (kbit/s) of the retriever's source. */
    static AudioResult resultOf(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return AudioResult.empty();
        }
        AudioResult result = new AudioResult();
        if (title != null) {
            result.streamName = title;
        }
        if (bitrate != null) {
            result.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
