/*
 * Feeds YUV frames from an Android camera2 device into the video capturer base class, and opens a
 * camera as soon as the object is constructed. The device, session and image callbacks, the
 * repeating request and a display-rotation poll all run on one private handler thread. Opening
 * goes from openCamera to the device callback, then to handleCameraOpenResult and startPreview,
 * and then to a capture session whose repeating request streams into an ImageReader. Each frame is
 * rotated by the sensor and display angles and handed to provideBufferFramePlanar. Teardown goes
 * through two stored runnables, stopRepeatingAction and then closeCameraAction, which
 * clearCallbacks runs in that order on a swap, on pause and on stop.
 */
package app.video

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.WindowManager

import com.opentok.android.BaseVideoCapturer

import java.util.Collections

import kotlin.math.abs

import logging.Logger

/**
 * Also implements CaptureSwitch through swapCamera and cycleCamera; construction starts the camera
 * thread and opens a camera whether or not startCapture is ever called.
 */
class CameraVideoCapturer(context: Context, private val logger: Logger?) :
    BaseVideoCapturer(), BaseVideoCapturer.CaptureSwitch {
    /**
     * Set true once a capture session is configured and its repeating request is issued; reset to
     * false on stop, disconnect or device error.
     */
    private var captureStarted = false
    /**
     * Started at construction; the open, session, frame and rotation-poll callbacks are all
     * dispatched to its looper through cameraHandler.
     */
    private val cameraThread = HandlerThread("$LOG_TAG-$CAMERA_THREAD_NAME").apply { start() }
    private val cameraHandler = Handler(cameraThread.looper)
    /**
     * Closes the opened device; set in onOpened and cleared after it runs.
     */
    private var closeCameraAction: Runnable? = null
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Size of the ImageReader for the current camera; null until a preview starts and again after
     * a disconnect or error, when capture settings report 0 by 0.
     */
    private var previewSize: Size? = null
    /**
     * Id of the camera currently in use, stored in handleCameraOpenResult; null before the first
     * open and after a disconnect or error.
     */
    private var cameraId: String? = null
    /**
     * Degrees, one of 0, 90, 180 or 270; read once here on the constructing thread, then refreshed
     * on the camera thread every DISPLAY_ROTATION_DELAY ms.
     */
    private var displayRotation: Int = getDisplayRotation(context)
    /**
     * Stops and closes the current capture session; set when the repeating request starts and
     * cleared by stopRepeatingSafely.
     */
    private var stopRepeatingAction: Runnable? = null

    /**
     * The rotation poll is scheduled before the camera opens; selectFirstCamera returns null only
     * when reading the camera list throws one of its caught exceptions, and then DEFAULT_CAMERA_ID
     * is tried.
     */
    init {
        scheduleRotationRefresh(context)
        openCameraOrDefault(selectFirstCamera())
    }

    // Re-reads the display rotation periodically on the camera thread.
    private fun scheduleRotationRefresh(context: Context) =
        cameraHandler.postDelayed({ refreshRotationAndSchedule(context) }, DISPLAY_ROTATION_DELAY)

    /**
     * Runs on the camera thread and reposts itself, so the poll continues until the thread's
     * looper quits in destroy.
     */
    private fun refreshRotationAndSchedule(context: Context) {
        displayRotation = getDisplayRotation(context)
        scheduleRotationRefresh(context)
    }

    /**
     * Does nothing, because the constructor's init block has already opened the camera.
     */
    override fun init() {

    }

    /**
     * Every open, whether first, defaulted, swapped or resumed, reports back through
     * handleCameraOpenResult.
     */
    private fun openCameraById(cameraId: String) = openCamera(cameraId, ::handleCameraOpenResult)

    /**
     * Maps the default display's Surface.ROTATION_* constant to degrees through rotationByIndex;
     * for example, ROTATION_90 gives 90.
     */
    private fun getDisplayRotation(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return rotationByIndex[windowManager.defaultDisplay.rotation]
    }

    /**
     * Reports TARGET_FPS and the reader size, or 0 by 0 before a preview exists; local render is
     * mirrored only when the current camera faces front, and never when no camera id is set.
     */
    override fun getCaptureSettings(): CaptureSettings = CaptureSettings().apply {
        fps = TARGET_FPS
        width = previewSize?.width ?: 0
        height = previewSize?.height ?: 0
        format = 1
        expectedDelay = 0
        mirrorInLocalRender = cameraId?.let { isFrontFacing(it) } ?: false
    }

    /**
     * Only logs and returns 1; frames already flow once the camera opened in the constructor has a
     * configured session.
     */
    override fun startCapture(): Int {
        logger?.debug("start capture")
        return 1
    }

    /**
     * Stops the session and closes the device but keeps the camera thread alive, so onResume or
     * swapCamera can open a camera again.
     */
    override fun stopCapture(): Int {
        logger?.debug("stop capture")
        clearCallbacks()
        return 1
    }

    override fun isCaptureStarted() = captureStarted

    /**
     * Ends the camera thread only; it does not run clearCallbacks itself.
     */
    override fun destroy() {
        logger?.debug("destroy")
        stopCameraThread()
    }

    /**
     * Parses the current camera id as an integer, or gives 0 when no camera id is set.
     */
    override fun getCameraIndex() = cameraId?.toInt() ?: 0

    /**
     * Tears down the current session and device before opening the camera whose id is index.
     */
    override fun swapCamera(index: Int) {
        clearCallbacks()
        // The index becomes the camera id string, so 1 opens camera "1".
        openCameraById(index.toString())
    }

    override fun onPause() {
        logger?.debug("onPause")
        clearCallbacks()
    }

    override fun onResume() {
        logger?.debug("onResume")
        // Reopens the last camera, or camera "0" if none was set or the last one was lost through
        // a disconnect or error.
        openCameraById((cameraId ?: 0).toString())
    }

    /**
     * quitSafely lets messages that are already due finish and drops later delayed ones, such as
     * the next rotation poll; join then blocks until the thread exits.
     */
    private fun stopCameraThread() {
        cameraThread.quitSafely()
        try {
            cameraThread.join()
        } catch (e: InterruptedException) {
            logger?.debug("failed to join camera thread")
        }
    }

    /**
     * The order matters: the repeating request and session are stopped and closed before the
     * device is closed. Both fields end up null, so a second call does nothing.
     */
    private fun clearCallbacks() {
        stopRepeatingAction?.run()
        stopRepeatingAction = null
        closeCameraAction?.run()
        closeCameraAction = null
    }

    private fun openCameraOrDefault(cameraId: String?) {
        if (cameraId != null) {
            openCameraById(cameraId)
        } else {
            logger?.warn("failed to obtain id for the first camera")
            openCameraById(DEFAULT_CAMERA_ID)
        }
    }

    /**
     * Wraps the device lifecycle. onOpened and onError report through onResult, while
     * onDisconnected only resets cameraId, previewSize and captureStarted and reports nothing.
     */
    private fun createDeviceStateCallback(onResult: (Result<CameraDevice>) -> Unit) =
        object : CameraDevice.StateCallback() {
            override fun onDisconnected(camera: CameraDevice) {
                logger?.debug("camera disconnected.")
                camera.close()
                cameraId = null
                captureStarted = false
                previewSize = null
            }

            private fun closeCameraAndClear(camera: CameraDevice) {
                camera.close()
                closeCameraAction = null
            }

            override fun onOpened(camera: CameraDevice) {
                logger?.debug("camera opened.")
                // Captures this device so that clearCallbacks can close it later.
                closeCameraAction = Runnable { closeCameraAndClear(camera) }
                onResult(Result.success(camera))
            }

            override fun onError(camera: CameraDevice, errorCode: Int) {
                logger?.debug("camera failed.")
                camera.close()
                cameraId = null
                captureStarted = false
                previewSize = null
                // handleCameraOpenResult ignores failures, so after an error nothing reopens a
                // camera until onResume, swapCamera or cycleCamera is called.
                onResult(Result.failure(RuntimeException()))
            }
        }


    /**
     * Exceptions thrown by openCamera itself are only logged; no state callback fires and the
     * fields are left as they were.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera(cameraId: String, onResult: (Result<CameraDevice>) -> Unit) {
        logger?.debug("opening camera with id: $cameraId")
        val stateCallback = createDeviceStateCallback(onResult)

        try {
            cameraManager.openCamera(cameraId, stateCallback, cameraHandler)
        } catch (e: CameraAccessException) {
            logger?.error("CameraAccessException when trying to open camera. ${e.message}")
        } catch (e: IllegalArgumentException) {
            logger?.error("IllegalArgumentException when trying to open camera. ${e.message}")
        } catch (e: SecurityException) {
            logger?.error("SecurityException when trying to open camera. ${e.message}")
        } catch (e: IllegalStateException) {
            logger?.error("IllegalStateException when trying to open camera. ${e.message}")
        } catch (e: Exception) {
            logger?.error("Exception when trying to open camera. ${e.message}")
        }
    }

    /**
     * Only success is acted on. cameraId is stored before startPreview, so getCameraIndex and
     * onResume see the new id even if starting the preview throws.
     */
    private fun handleCameraOpenResult(result: Result<CameraDevice>) {
        if (result.isSuccess) {
            val camera = result.getOrThrow()

            try {
                val id = camera.id
                cameraId = id
                startPreview(camera, id)
            } catch (e: CameraAccessException) {
                logger?.error("CameraAccessException. ${e.message}")
            } catch (e: IllegalArgumentException) {
                logger?.error("IllegalArgumentException. ${e.message}")
            } catch (e: SecurityException) {
                logger?.error("SecurityException. ${e.message}")
            } catch (e: IllegalStateException) {
                logger?.error("IllegalStateException. ${e.message}")
            } catch (e: Exception) {
                logger?.error("Exception. ${e.message}")
            }
        }
    }

    /**
     * previewSize comes from the reader actually created. The frame listener is bound to this
     * camera's id and facing, which are computed once for each open.
     */
    private fun startPreview(camera: CameraDevice, cameraId: String) {
        val reader = createImageReader(cameraId)
        previewSize = Size(reader.width, reader.height)
        val onImageAvailableListener = createImageListener(isFrontFacing(cameraId), cameraId)
        reader.setOnImageAvailableListener(onImageAvailableListener, cameraHandler)

        val surface = reader.surface
        // Once the session is configured, its callback starts the repeating request that targets
        // the reader's surface.
        createCaptureSession(camera, surface, cameraHandler) {
            startRepeatingRequest(it, camera, surface)
        }
    }

    private fun createImageListener(
        isFrontFacing: Boolean,
        cameraId: String
    ) = ImageReader.OnImageAvailableListener {
        processFrame(cameraId, isFrontFacing, it)
    }

    private fun processFrame(cameraId: String, isFrontFacing: Boolean, reader: ImageReader) {
        val image = reader.acquireNextImage()

        try {
            if (isImageInvalid(image)) {
                logger?.warn("frame data is absent.")
                return
            }

            // The sensor orientation is read from the characteristics on every frame, and a
            // missing value counts as 0.
            val sensorOrientation = getSensorOrientation(cameraId)
            // For front cameras the sensor and display angles are added; for others they are
            // subtracted. For example, front with sensor 270 and display 90 gives (270 + 90 + 360)
            // % 360 = 0. Back with sensor 90 and display 180 gives (90 - 180 + 360) % 360 = 270.
            val rotation: Int = computeRotation(isFrontFacing, displayRotation, sensorOrientation)

            deliverFrame(image, isFrontFacing, rotation)
        } catch (e: Exception) {
            logger?.error("Exception when trying to process frame. Message:${e.message}")
        } finally {
            // The image is closed on every path, including the early return, so that the reader,
            // which holds at most CAMERA_READER_PREVIEW_IMAGES_COUNT images, can keep acquiring
            // new ones.
            image.close()
        }
    }

    /**
     * A failed configuration is ignored: no request is issued and no stop action is stored.
     */
    private fun startRepeatingRequest(
        result: Result<CameraCaptureSession>,
        device: CameraDevice,
        surface: Surface
    ) {
        if (result.isSuccess) {
            val session = result.getOrThrow()
            captureStarted = true
            // Stored before the request is issued, so that clearCallbacks can stop this session.
            stopRepeatingAction = createStopRepeatingAction(session)
            session.setRepeatingRequest(
                createCaptureRequest(device, surface, getFpsRange(device.id)),
                null,
                cameraHandler
            )
        }
    }

    private fun createStopRepeatingAction(captureSession: CameraCaptureSession) = Runnable {
        stopRepeatingSafely(captureSession)
    }

    /**
     * The three listed exception types from stopRepeating are logged, and the session is then
     * still closed and captureStarted cleared.
     */
    private fun stopRepeatingSafely(captureSession: CameraCaptureSession) {
        try {
            captureSession.stopRepeating()
        } catch (e: CameraAccessException) {
            logger?.error("CameraAccessException when trying to stop current camera. ${e.message}")
        } catch (e: IllegalArgumentException) {
            logger?.error("IllegalArgumentException when trying to stop current camera. ${e.message}")
        } catch (e: IllegalStateException) {
            logger?.error("IllegalStateException when trying to stop current camera. ${e.message}")
        }
        captureSession.close()

        captureStarted = false
        stopRepeatingAction = null
    }

    /**
     * Uses the size from selectPreferredSize in YUV_420_888, which matches the three planes that
     * deliverFrame passes on.
     */
    private fun createImageReader(cameraId: String): ImageReader {
    val previewSize = selectPreferredSize(cameraId, TARGET_WIDTH, TARGET_HEIGHT)
    return ImageReader.newInstance(
        previewSize.width,
        previewSize.height,
        ImageFormat.YUV_420_888,
        CAMERA_READER_PREVIEW_IMAGES_COUNT
    )
}
    /**
     * Falls back to index 0 when nextCameraId finds no usable camera.
     */
    override fun cycleCamera() = swapCamera(nextCameraId(cameraManager, cameraId)?.toInt() ?: 0)

    /**
     * Builds a fixed cycle from the usable cameras and returns the entry after cameraId, wrapping
     * around. For example, external ["5"], back ["0","2"] and front ["1"] give the cycle
     * ["5","0","1"]: from "0" the next is "1", from "1" it wraps to "5", and from "2", which is
     * not in the cycle, it starts at "5".
     */
    private fun nextCameraId(manager: CameraManager, cameraId: String?): String? {
        val identifiers = manager.cameraIdList
        val usable = filterUsableCameras(identifiers, manager)
        // Each list holds the usable cameras with exactly that facing value.
        val backIds = filterByLensFacing(usable, manager, facing = CameraCharacteristics.LENS_FACING_BACK)
        val frontIds = filterByLensFacing(usable, manager, facing = CameraCharacteristics.LENS_FACING_FRONT)
        val externalIds = filterByLensFacing(usable, manager, facing = CameraCharacteristics.LENS_FACING_EXTERNAL)
        // The cycle is every external camera, then the first back camera, then the first front
        // camera, with duplicates dropped. An empty list adds nothing.
        val cycle = (externalIds + listOfNotNull(
            backIds.firstOrNull(),
            frontIds.firstOrNull()
        )).distinct()
        // indexOf gives -1 for a null id or an id outside the cycle. An empty cycle returns null
        // through getOrNull(0), so the modulo never divides by zero.
        val currentIndex = cycle.indexOf(cameraId)
        return if (currentIndex == -1) {
            cycle.getOrNull(0)
        } else {
            cycle.getOrNull((currentIndex + 1) % cycle.size)
        }
    }

    /**
     * A camera counts as having a color filter when the arrangement is reported and is not NIR.
     */
    private fun hasColorFilter(characteristics: CameraCharacteristics): Boolean {
    val colorFilterArrangement =
        characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)
    return colorFilterArrangement != null &&
            colorFilterArrangement != CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR
}
    /**
     * True only when the capability list exists and includes BACKWARD_COMPATIBLE.
     */
    private fun isBackwardCompatible(characteristics: CameraCharacteristics): Boolean {
    val capability =
        characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
    return capability?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) ?: false
}
    /**
     * Keeps the ids that pass both checks, in the order the manager lists them.
     */
    private fun filterUsableCameras(
        identifiers: Array<String>,
        manager: CameraManager
    ) = identifiers.filter { id ->
        val characteristics = manager.getCameraCharacteristics(id)
        isBackwardCompatible(characteristics) && hasColorFilter(characteristics)
    }

    /**
     * Keeps the input order, so firstOrNull in nextCameraId picks the earliest-listed camera of
     * that facing.
     */
    private fun filterByLensFacing(
        usable: List<String>,
        manager: CameraManager,
        facing: Int
    ) = usable.filter { id ->
        val characteristics =
            manager.getCameraCharacteristics(id)
        characteristics[CameraCharacteristics.LENS_FACING] == facing
    }

    private fun getSensorOrientation(cameraId: String) =
        cameraManager.getCameraCharacteristics(cameraId)[CameraCharacteristics.SENSOR_ORIENTATION]
            ?: 0

    /**
     * && binds tighter than ||, so this is true when the image is null or when any of its first
     * three planes that exists has a null buffer.
     */
    private fun isImageInvalid(image: Image?): Boolean {
    return image == null || image.planes.size != 0 && image.planes[0]
        .buffer == null || image.planes.size > 1 && image.planes[1]
        .buffer == null || image.planes.size > 2 && image.planes[2]
        .buffer == null
}
    /**
     * Returns null when cameraId is not in the manager's list. Otherwise it returns from inside
     * forEach with the AE target range that scores lowest under RangeComparator.
     */
    private fun getFpsRange(cameraId: String): Range<Int>? {
        val identifiers = cameraManager.cameraIdList

        identifiers
            .filter { cameraId == it }
            .forEach {
                val characteristics =
                    cameraManager.getCameraCharacteristics(cameraId)
                val fpsRanges: MutableList<Range<Int>> =
                    mutableListOf()
                Collections.addAll(
                    fpsRanges,
                    *characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)!!
                )
                return Collections.min(fpsRanges, RangeComparator())
            }

        return null
    }

    /**
     * Passes the Y, U and V plane buffers with each plane's pixel and row strides, then the image
     * size, the rotation in degrees and the front-facing flag.
     */
    private fun deliverFrame(image: Image, isFrontFacing: Boolean, rotation: Int) {
        provideBufferFramePlanar(
            image.getPlanes()[0].getBuffer(),
            image.getPlanes()[1].getBuffer(),
            image.getPlanes()[2].getBuffer(),
            image.getPlanes()[0].getPixelStride(),
            image.getPlanes()[0].getRowStride(),
            image.getPlanes()[1].getPixelStride(),
            image.getPlanes()[1].getRowStride(),
            image.getPlanes()[2].getPixelStride(),
            image.getPlanes()[2].getRowStride(),
            image.getWidth(),
            image.getHeight(),
            rotation,
            isFrontFacing
        )
    }

    /**
     * Picks the YUV_420_888 output size with the smallest sum of width and height differences from
     * the target. For 1280x720, 1920x1080 scores 640+360=1000, 640x480 scores 640+240=880 and
     * 1280x960 scores 0+240=240, so 1280x960 wins; on a tie Collections.min keeps the earlier
     * size.
     */
    private fun selectPreferredSize(cameraId: String, targetWidth: Int, targetHeight: Int): Size {
        val characteristics =
            cameraManager.getCameraCharacteristics(cameraId)
        val configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        val sizes: MutableList<Size> =
            mutableListOf()

        configurationMap.getOutputFormats()
        Collections.addAll(
            sizes,
            *configurationMap.getOutputSizes(ImageFormat.YUV_420_888)
        )

        return Collections.min(
            sizes
        ) { lhs: Size, rhs: Size ->
            (abs((lhs.width - targetWidth).toDouble()) + abs((lhs.height - targetHeight).toDouble()) - (abs(
                (rhs.width - targetWidth).toDouble()
            ) + abs((rhs.height - targetHeight).toDouble()))).toInt()
        }
    }
    /**
     * Returns the first camera id whose lens faces front, or else the last listed id; gives null
     * only when one of the two caught exceptions is thrown.
     */
    private fun selectFirstCamera(): String? {
    logger?.debug("selecting first camera")
    return try {

        cameraManager.cameraIdList.firstOrNull {
            val characteristics = cameraManager.getCameraCharacteristics(it)
            val lensOrientation = characteristics.get(CameraCharacteristics.LENS_FACING)
            lensOrientation != null && lensOrientation == CameraCharacteristics.LENS_FACING_FRONT
        } ?: cameraManager.cameraIdList.last()
    } catch (e: CameraAccessException) {
        logger?.error("CameraAccessException when trying to selectFirstCamera. ${e.message}")
        null
    } catch (e: IllegalArgumentException) {
        logger?.error("IllegalArgumentException when trying to selectFirstCamera. ${e.message}")
        null
    }
}
    /**
     * Returns false when the lens facing is not reported.
     */
    private fun isFrontFacing(cameraId: String): Boolean {
        val characteristics =
            cameraManager.getCameraCharacteristics(cameraId)
        val lensFacing =
            characteristics.get(CameraCharacteristics.LENS_FACING) ?: return false
        return lensFacing == CameraCharacteristics.LENS_FACING_FRONT
    }

    /**
     * With sensor and display angles from 0 to 270, the back-camera difference can fall to -270,
     * and adding 360 keeps the result non-negative before the modulo.
     */
    private fun computeRotation(
        isFrontFacing: Boolean,
        displayRotation: Int,
        sensorOrientation: Int
    ) = if (isFrontFacing) {
        (sensorOrientation + displayRotation + 360) % 360
    } else {
        (sensorOrientation - displayRotation + 360) % 360
    }

    /**
     * Creates a session with one output, the reader surface; its callbacks are delivered on the
     * given handler, which is the camera thread.
     */
    private fun createCaptureSession(
        device: CameraDevice,
        surface: Surface,
        handler: Handler,
        onResult: (Result<CameraCaptureSession>) -> Unit
    ) = device.createCaptureSession(
        listOf(surface),
        object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                logger?.debug("Capture session is configured.")
                onResult(Result.success(session))
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                logger?.error("Failed to configure capture session.")
                onResult(Result.failure(RuntimeException()))
            }
        },
        handler
    )

    /**
     * Front cameras get the preview template with face-priority scene settings; cameras with any
     * other facing get the record template. A null range is set on the request as it is.
     */
    private fun createCaptureRequest(
        device: CameraDevice,
        surface: Surface,
        range: Range<Int>?
    ): CaptureRequest = if (isFrontFacing(device.id)) {
        createPreviewRequestBuilder(device, surface, range)
    } else {
        createRecordRequestBuilder(device, surface, range)
    }.build()

    /**
     * CONTROL_MODE_USE_SCENE_MODE is what lets the CONTROL_SCENE_MODE value, here FACE_PRIORITY,
     * take effect.
     */
    private fun createPreviewRequestBuilder(
        device: CameraDevice,
        surface: Surface,
        range: Range<Int>?
    ) = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
        addTarget(surface)
        set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
        set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE)
        set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )
        set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY)
        set(CaptureRequest.JPEG_ORIENTATION, INVERT_ORIENTATION)
    }

    private fun createRecordRequestBuilder(
        device: CameraDevice,
        surface: Surface,
        range: Range<Int>?
    ) = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
        addTarget(surface)
        set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
        set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )
    }

    /**
     * TARGET_FPS is only reported in the capture settings, FPS_RANGE_TARGET only scores AE ranges,
     * and TARGET_WIDTH by TARGET_HEIGHT is the size that selectPreferredSize aims for.
     */
    companion object {
        private const val LOG_TAG = "com.example.rtcclient.session.tokbox.VideoCapturer"
        private const val CAMERA_THREAD_NAME = "Camera-Thread"
        private const val DISPLAY_ROTATION_DELAY = 750L
        private const val DEFAULT_CAMERA_ID = "0"
        private const val TARGET_FPS = 30
        private const val TARGET_WIDTH = 1280
        private const val TARGET_HEIGHT = 720
        private const val CAMERA_READER_PREVIEW_IMAGES_COUNT = 3
        private const val INVERT_ORIENTATION = 180
        private const val FPS_RANGE_TARGET = 30

        /**
         * SparseIntArray.get returns 0 for keys that were never appended, so an unexpected
         * rotation constant reads as 0 degrees.
         */
        private val rotationByIndex = object : SparseIntArray() {
            init {
                append(Surface.ROTATION_0, 0)
                append(Surface.ROTATION_90, 90)
                append(Surface.ROTATION_180, 180)
                append(Surface.ROTATION_270, 270)
            }
        }

        /**
         * The score is the lower bound plus the distance of the upper bound from FPS_RANGE_TARGET,
         * and the lowest score wins. For example, [7,30] scores 7, [15,15] scores 30 and [30,30]
         * scores 30, so [7,30] is chosen.
         */
        private class RangeComparator : Comparator<Range<Int>> {
        private fun rangeScore(r: Range<Int>): Int =
            r.lower + abs(r.upper - FPS_RANGE_TARGET)

        override fun compare(lhs: Range<Int>, rhs: Range<Int>): Int {
            return rangeScore(lhs) - rangeScore(rhs)
        }
    }
    }
}
