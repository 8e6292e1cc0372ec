/*
 * Pairs a downloaded file with its content type. Through MediaTypeCheck it also maps content types
 * to the extensions the app handles; each constant is named by its extension and holds the MIME
 * type it stands for.
 */
package api;

import java.io.File;
import java.util.Locale;

/**
 * A file that a call downloaded, with its content type.
 */
public class FileResult {
	public final File file;
	public final String contentType;

	public FileResult(File file, String contentType) {
		this.file = file;
		this.contentType = contentType;
	}

	/**
	 * The file extension for a content type, null when the type is not one the app handles.
	 */
	public static String extensionFor(String contentType) {
		MediaTypeCheck type = MediaTypeCheck.fromMimeType(contentType);
		return type == null ? null : type.getExtension();
	}

	public enum MediaTypeCheck {
		PDF("application/pdf"),
		DOC("application/msword"),
		DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
		XLS("application/vnd.ms-excel"),
		XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
		GIF("image/gif"),
		PNG("image/png"),
		JPG("image/jpeg"),
		JPEG("image/jpeg"),
		MP3("audio/mpeg"),
		MP4("video/mp4"),
		WAV("audio/wav"),
		M4A("audio/mp4"),
		AAC("audio/aac");

		private final String mimeType;

		MediaTypeCheck(String mimeType) {
			this.mimeType = mimeType;
		}

		public String getMimeType() {
			return mimeType;
		}

		public String getExtension() {
			return name().toLowerCase(Locale.US);
		}

		public String getValue() {
			return getExtension();
		}

		public static MediaTypeCheck fromExtension(String extension) {
			for (MediaTypeCheck type : values()) {
				// The match is exact and case-sensitive against the lower-case names: "jpeg" gives
				// JPEG, while "PDF" gives null.
				if (type.getExtension().equals(extension)) {
					return type;
				}
			}
			return null;
		}

		static MediaTypeCheck fromMimeType(String contentType) {
			// Only the part before any ";" is compared, after trimming and lower-casing:
			// "Application/PDF; charset=binary" becomes "application/pdf" and gives PDF, hence
			// "pdf".
			String mime = contentType.split(";")[0].trim().toLowerCase(Locale.US);
			// Constants are tried in declaration order, so "image/jpeg" always yields JPG and
			// never JPEG; JPEG is reachable only through fromExtension.
			for (MediaTypeCheck type : values()) {
				if (type.mimeType.equals(mime)) {
					return type;
				}
			}
			return null;
		}

		/**
		 * Whether a response of this type is a file to save rather than JSON or text to read.
		 */
		public static boolean isFileType(String contentType) {
			String mime = contentType.split(";")[0].trim().toLowerCase(Locale.US);
			// Anything that is not JSON or text counts as a file: "application/json;
			// charset=utf-8" and "text/html" do not, while "image/png" and types outside the enum
			// do.
			return !mime.endsWith("/json") && !mime.startsWith("text/");
		}
	}
}
