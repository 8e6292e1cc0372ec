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

	public AttachmentData(String pathTo, String title, String uuid) {
		this.pathTo = pathTo;
		this.title = title;
		this.uuid = uuid;
		if (pathTo != null) {
			uri = Uri.fromFile(new java.io.File(pathTo));
			uploadFilename = uri.getLastPathSegment();
		}
	}
}
