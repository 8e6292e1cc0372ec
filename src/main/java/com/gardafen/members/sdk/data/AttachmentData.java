/*
 * Holds one local file on its way to upload, filled in stages as it is picked, measured and
 * encoded. The constructor derives its uri and upload name from the path; its type is found lazily
 * from the name the picker shows.
 */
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
	/** The attachment type code chosen for it (ref_attachment_type_cd), sent with the upload. */
	public String type;
	/** The file's content in base64, once encoded (for TDFieldOptionSendBase64), and that text's hash. */
	public String base64;
	public int base64hashCode;

	public AttachmentData(String pathTo, String title, String uuid) {
		this.pathTo = pathTo;
		this.title = title;
		this.uuid = uuid;
		// Without a path, uri and uploadFilename stay null and getFileExtension has nothing to
		// read.
		if (pathTo != null) {
			uri = Uri.fromFile(new java.io.File(pathTo));
			// The path's last segment, e.g. "/x/scan.pdf" gives "scan.pdf".
			uploadFilename = uri.getLastPathSegment();
		}
	}

	/** The file's type: as the picker set it, else by the extension of its name (null: a type the app does not take). */
	public api.FileResult.MediaTypeCheck getFileExtension(android.content.Context context) {
		// Only a found type is kept; a null type is looked up again on the next call.
		if (fileExtension == null && uri != null) {
			String name = app.ui.FilePicker.getDisplayName(context, uri);
			// Text after the last dot: "Scan.PDF" gives "PDF"; a name without a dot is used whole.
			fileExtension = getExtensionFromString(name.substring(name.lastIndexOf('.') + 1));
		}
		return fileExtension;
	}

	/** The type of a file extension ("PDF", "jpg"), null when the app does not take that type. */
	public static api.FileResult.MediaTypeCheck getExtensionFromString(String extension) {
		// Locale.US keeps lowercasing independent of the device locale.
		return extension == null ? null : api.FileResult.MediaTypeCheck.fromExtension(extension.toLowerCase(java.util.Locale.US));
	}
}
