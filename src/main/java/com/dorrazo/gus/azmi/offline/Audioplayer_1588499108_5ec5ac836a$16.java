/*
 * Download listener tied to one AudioItem that passes each result, with its item, to the outer
 * player and keeps some final error texts on it.
 */
package com.dorrazo.gus.azmi.offline;

final class Audioplayer_1588499108_5ec5ac836a$16 implements AudioResolver.DownloadListener {
    final Audioplayer_1588499108_5ec5ac836a outer;
    final AudioItem item;

    Audioplayer_1588499108_5ec5ac836a$16(Audioplayer_1588499108_5ec5ac836a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult audioResult) {
        Audioplayer_1588499108_5ec5ac836a.access$3300(outer, this.item, audioResult);
    }

    @Override
    public final void onFinished(String error, int finalState) {
        // Only final states -3 and -1 record the error text; any other state leaves the previous
        // lastError as it was.
        if (finalState == -3 || finalState == -1)
            outer.lastError = error;
    }
}
