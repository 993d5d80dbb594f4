/*
 * Serves Picasso image requests for Dropbox files by asking the shared Dropbox client for a
 * thumbnail of the path in the request URI. Picasso first asks canHandleRequest whether the URI is
 * one of its own, then calls load on a worker thread for the image bytes.
 */
package ru.dorvevio.botancosts;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso handler for Dropbox files: a request for dropbox://dropbox/<file path> loads that
 * file's thumbnail through the Dropbox client.
 */
public class FileThumbnailRequestHandler extends RequestHandler {

    /**
     * Only the URI scheme is matched, so the host part, "dropbox" in the documented form, is never
     * looked at.
     */
    private static final String SCHEME = "dropbox";

    private final DbxClientV2 mDbxClient;

    public FileThumbnailRequestHandler(DbxClientV2 dbxClient) {
        mDbxClient = dbxClient;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        try {
            return new Result(mDbxClient.files().getThumbnailBuilder(request.uri.getPath())
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W1024H768)
                    .start().getInputStream(), Picasso.LoadedFrom.NETWORK);
        } catch (DbxException e) {
            // Picasso's load may throw only IOException, so Dropbox errors are wrapped and kept as
            // the cause; DropboxTest checks that cause.
            throw new IOException(e);
        }
    }
}
