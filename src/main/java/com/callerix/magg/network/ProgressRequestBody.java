/*
 * Forwards the content type and length to the wrapped body. writeTo puts a counting sink between
 * the wrapped body and the real sink, so every chunk written updates a percentage for the
 * listener.
 */
package com.callerix.magg.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps a request body and reports how much of it has been written, from 0 to 100.
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody delegate;
    private final Listener listener;

    public interface Listener {
        void onProgress(int percentage);
    }

    public ProgressRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A length of -1 (unknown) or 0 fails the total > 0 test below, so no progress is ever
        // reported.
        final long total = contentLength();
        Sink counting = new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                if (total > 0) {
                    // Multiplying before dividing keeps integer division from rounding to 0:
                    // 25,000 of 100,000 bytes gives 2,500,000 / 100,000 = 25. The listener runs on
                    // the writing thread for every chunk, even when the percentage repeats.
                    listener.onProgress((int) (100 * written / total));
                }
            }
        };
        BufferedSink buffered = Okio.buffer(counting);
        delegate.writeTo(buffered);
        // Pushes the bytes still held in the buffer through the counting sink; without it the last
        // chunk is neither sent nor counted.
        buffered.flush();
    }
}
