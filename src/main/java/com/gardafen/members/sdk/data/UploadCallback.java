/*
 * Streams a content-URI attachment into an OkHttp request, which calls contentType, contentLength
 * and writeTo. The listener hears the cumulative byte count after every chunk.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * The body of an upload: the attachment's bytes, read as they are sent, with progress reported.
 */
public class UploadCallback extends RequestBody {
	private final Context context;
	private final AttachmentData attachment;
	private final UploadCallbackListener listener;

	public UploadCallback(Context context, AttachmentData attachment, UploadCallbackListener listener) {
		this.context = context;
		this.attachment = attachment;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		// Uses the content resolver's MIME type, or a generic binary type when the resolver knows
		// none.
		String type = context.getContentResolver().getType(attachment.uri);
		return MediaType.parse(type != null ? type : "application/octet-stream");
	}

	/** The file's length: a file's own, else the size its provider tells (-1, sent chunked, when it tells none). */
	@Override
	public long contentLength() {
		// file: URIs are measured on disk; other URIs are measured through the provider's
		// OpenableColumns.SIZE column.
		if ("file".equals(attachment.uri.getScheme())) {
			return new java.io.File(attachment.uri.getPath()).length();
		}
		try (android.database.Cursor cursor = context.getContentResolver().query(attachment.uri, new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
			return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : -1;
		}
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		long total = contentLength();
		long written = 0;
		// Progress is reported once per 8 KiB read. A 20000-byte file reports 8192, 16384, then
		// 20000, each against the total, which may be -1.
		byte[] buffer = new byte[8192];
		// try-with-resources closes the input stream even when a write to the sink fails.
		try (InputStream in = context.getContentResolver().openInputStream(attachment.uri)) {
			for (int n; (n = in.read(buffer)) != -1; ) {
				sink.write(buffer, 0, n);
				written += n;
				if (listener != null) {
					listener.onProgress(written, total);
				}
			}
		}
	}

	public interface UploadCallbackListener {
		void onProgress(long written, long total);
	}
}
