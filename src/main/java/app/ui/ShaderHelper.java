/*
 * Compiles and links GLES 2.0 shader programs and prepares picture thumbnails. The GL methods
 * return handles, or 0 on any failure after logging the driver's message and deleting what they
 * created; they must run on a thread with a current GL context. The picture methods return null
 * when a file, stream or EXIF block cannot be read. applyThumbnail takes such nulls as no picture
 * or no rotation.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES20;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

/**
 * Image helpers: GL shader programs for the blur, and decoding, orienting and scaling pictures for
 * their thumbnails.
 */
public final class ShaderHelper {
	private ShaderHelper() {
	}

	/** The handle of the compiled fragment shader, 0 when it does not compile. */
	public static int compileFragmentShader(String source) {
		int shader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		if (shader == 0) {
			return 0;
		}
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// A zero compile status means failure; the shader is deleted so its handle does not
		// outlive the error.
		if (status[0] == 0) {
			TdLog.logError(ShaderHelper.class, "shader compile error: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/** The handle of the program of the two shaders, 0 when they do not link. */
	public static int linkProgram(int vertexShader, int fragmentShader) {
		int program = GLES20.glCreateProgram();
		if (program == 0) {
			return 0;
		}
		// The shaders stay the caller's: they are attached but not deleted here, even when linking
		// fails.
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			TdLog.logError(ShaderHelper.class, "program link error: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	public static Bitmap decodeBitmapFromPath(Context context, String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap decodeBitmapFromUri(Context context, Uri uri) {
		// try-with-resources closes the stream even when decoding throws; any exception, including
		// a uri that cannot be opened, yields null.
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			TdLog.logError(ShaderHelper.class, "decode error: " + e.getMessage());
			return null;
		}
	}

	public static ExifInterface readExifFromPath(String path) {
		try {
			return new ExifInterface(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static ExifInterface readExifFromUri(Context context, Uri uri) {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return in == null ? null : new ExifInterface(in);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Shows the picture turned upright by its EXIF orientation and scaled so its longer side is
	 * size pixels; false when there is no picture.
	 */
	public static boolean applyThumbnail(int size, Bitmap bitmap, ExifInterface exif, ImageView imageView) {
		if (bitmap == null) {
			return false;
		}
		Matrix matrix = new Matrix();
		int degrees = exif == null ? 0 : exif.getRotationDegrees();
		// A 90 degree EXIF rotation swaps width and height in the result; the scale uses the
		// longer side, so it does not depend on the rotation.
		matrix.postRotate(degrees);
		// Only shrinks: a 4000x3000 picture with size 200 gets scale 0.05 and becomes 200x150,
		// while a 100x80 one gets min(1, 2) = 1 and stays as is.
		float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		matrix.postScale(scale, scale);
		imageView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
		return true;
	}
}
