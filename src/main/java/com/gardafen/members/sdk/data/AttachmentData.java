package com.gardafen.members.sdk.data;

import android.net.Uri;

/**
 * A file picked or taken for upload.
 */
public class AttachmentData {
	public String pathTo;
	public Uri uri;
	public String title;
	public String uuid;
	public String uploadFilename;
	/** The file's type by its extension; null until the picker tells it. */
	public api.FileResult.MediaTypeCheck fileExtension;
	/** The size in bytes, once read (AttachmentUtils.loadFileSize). */
	public long fileSize;

	public AttachmentData(String pathTo, String title, String uuid) {
		this.pathTo = pathTo;
		this.title = title;
		this.uuid = uuid;
		if (pathTo != null) {
			uri = Uri.fromFile(new java.io.File(pathTo));
			uploadFilename = uri.getLastPathSegment();
		}
	}

	/** The type of a file extension ("PDF", "jpg"), null when the app does not take that type. */
	public static api.FileResult.MediaTypeCheck getExtensionFromString(String extension) {
		return extension == null ? null : api.FileResult.MediaTypeCheck.fromExtension(extension.toLowerCase(java.util.Locale.US));
	}
}
