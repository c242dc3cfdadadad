package com.dorrazo.gus.azmi.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate an asset holds, and closes its descriptor. An asset that cannot be
 * read, or that holds neither, gives AudioResult.empty().
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return FileInfoTask.resultOf(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return AudioResult.empty();
        } finally {
            FileInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
