/*
 * Streams the content behind a Uri as an OkHttp request body. It reads through the ContentResolver
 * in chunks and reports each chunk's byte count to an optional UploadProgressListener. The media
 * type is guessed by Tika from the Uri text alone, while getExtension inspects the actual bytes
 * with Tika's MIME repository on a second stream that it opens and closes itself. The listener can
 * be given to the constructor or set later, but it only receives counts if it is set before
 * writeTo runs.
 */
package com.evmevia.rollin.utils;

import android.content.ContentResolver;
import android.net.Uri;

import com.evmevia.rollin.interfaces.UploadProgressListener;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;

public class AttachmentBody extends RequestBody {
    /**
     * Reads up to 5,000 bytes at a time. A 12,000-byte stream read in full chunks gives writes and
     * progress reports of 5,000, 5,000 and 2,000.
     */
    private static final int CHUNK_SIZE = 5 * 1000;
    private final Uri uri;
    private final ContentResolver resolver;
    private UploadProgressListener progress;

    public AttachmentBody(Uri uri, ContentResolver resolver){
        this.uri = uri;
        this.resolver = resolver;
    }

    public AttachmentBody(Uri uri, ContentResolver resolver, UploadProgressListener progress) {
        this.uri = uri;
        this.resolver = resolver;
        this.progress = progress;
    }

    public void setProgress(UploadProgressListener progress) {
        this.progress = progress;
    }

    @Override
    public MediaType contentType() {
        // Only the Uri string is examined, so no bytes are read to choose the type.
        return MediaType.parse(new Tika().detect(uri.toString()));
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        InputStream stream = resolver.openInputStream(uri);

        try {
            byte[] buffer = new byte[CHUNK_SIZE];
            int readed;
            while ((readed = stream.read(buffer, 0, CHUNK_SIZE)) > 0){
                sink.write(buffer, 0, readed);

                if(progress != null) progress.addProgress(readed);
            }
        } finally {
            stream.close();
        }
    }

    public String getExtension() {
        // This default is returned whenever opening the stream, detecting the type or looking up
        // the MIME type fails.
        String extension = ".bin";

        TikaConfig tika = TikaConfig.getDefaultConfig();
        try {
            // The stream is buffered because Tika's detection marks and resets it while reading
            // the header bytes.
            InputStream stream = new BufferedInputStream(resolver.openInputStream(uri));

            try {
                org.apache.tika.mime.MediaType mediaType = tika.getMimeRepository()
                        .detect(stream, new Metadata());

                MimeType type = tika.getMimeRepository().forName(mediaType.toString());

                extension = type.getExtension();
            } finally {
                stream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MimeTypeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return extension;
    }
}
