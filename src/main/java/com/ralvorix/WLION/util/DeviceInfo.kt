/*
 * Gathers facts about the running device for reporting: operating system and build, processor
 * architecture and count, runtime heap size, model name, a hashed device identifier, the Wi-Fi
 * interface hardware address, and graphics driver strings. Everything sits on a stateless
 * singleton, so the functions can be called in any order. GetDeviceID relies on convertByteToHex
 * to turn its digest into fixed-width hex. GetGraphicInformation is the only function that holds
 * native state, and it creates and releases its own EGL objects within a single call.
 */
package com.ralvorix.WLION.util

import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLDisplay
import android.opengl.GLES20
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import java.math.BigInteger
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections

/**
 * アプリが実行されているデバイスにについての情報を提供します.
 */
object DeviceInfo {

    /**
     * デバイスの動作しているオペレーティングシステニムを取得します.
     *
     * @return オペレーティングシステム名
     */
    fun GetOperatingSystem(): String {
        // Combines the release name, the numeric API level and the build ID into one line, for
        // example "Android OS 10 / API-29(QP1A)".
        return "Android OS ${Build.VERSION.RELEASE} / API-${Build.VERSION.SDK_INT}(${Build.ID})";
    }

    /**
     * デバイスのプロセッサ種類を取得します.
     *
     * @return プロセッサ種類
     */
    fun GetProcessorType(): String {
        return System.getProperty("os.arch")
    }

    /**
     * デバイスのプロセッサ数を取得します.
     *
     * @return プロセッサ数
     */
    fun GetProcessorCount(): Int {
        return Runtime.getRuntime().availableProcessors()
    }

    /**
     * ランタイムが確保しているメモリ量を取得します.
     *
     * @return メモリ量(KB)
     */
    fun GetSystemMemorySize(): Long {
        // totalMemory is the heap currently reserved by this process's runtime, not the device's
        // physical RAM, so the value changes as the heap grows; integer division truncates to
        // whole KB.
        return Runtime.getRuntime().totalMemory() / (1024)
    }

    /**
     * デバイスを識別する機種名を取得します.
     *
     * @return 機種名
     */
    fun GetDeviceName(): String {
        return Build.MODEL
    }

    /**
     * デバイスを識別する固有のIDを取得します.
     *
     * @param context コンテキスト
     * @return 固有ID
     */
    fun GetDeviceID(context: Context): String {
        val androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
        try {
            val messageDigest = MessageDigest.getInstance("MD5")
            // The ANDROID_ID string is hashed rather than returned directly, so callers always get
            // a 32-character hex string.
            val digest = messageDigest.digest(androidId.toByteArray())
            return convertByteToHex(digest)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        }

    }

    /**
     * バイト型をHex値に変換します.
     *
     * @param data バイト配列
     * @return Hex値
     */
    fun convertByteToHex(data: ByteArray): String {
        // The signum of 1 makes the bytes read as unsigned, so a digest whose first byte is 0x80
        // or higher still yields positive hex. Leading zero bytes are dropped by BigInteger, which
        // the padding loop below restores.
        var hashText = BigInteger(1, data).toString(16)

        // Left-pads to 32 characters, which is the width of a 16-byte MD5 digest; for example, a
        // digest starting with 0x0F prints 31 characters and gets one "0" prepended. Input longer
        // than 16 bytes is never truncated.
        while (hashText.length < 32) {
            hashText = "0$hashText"
        }

        return hashText
    }


    /**
     * デバイスに設定されたMACアドレスを取得します.
     *
     * @return MACアドレス
     */
    fun GetMACAddress(): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (intf in interfaces) {
                // Only the interface named wlan0, compared case-insensitively, is examined; all
                // other interfaces are skipped.
                if (intf.getName().toLowerCase() != "wlan0") continue

                // An interface without a hardware address ends the search with an empty string
                // instead of the fallback value.
                val hardwareAddress = intf.getHardwareAddress() ?: return "";

                val buffer = StringBuilder()
                for (aByte in hardwareAddress) {
                    // For a Byte argument, %02X prints the unsigned value, so -1 becomes "FF";
                    // bytes 0x12 and 0xAB build "12:AB:".
                    buffer.append(String.format("%02X:", aByte));
                }

                // Removes the trailing colon, turning "12:AB:" into "12:AB"; a zero-length address
                // leaves the buffer empty and returns "".
                if (buffer.length > 0) {
                    buffer.deleteCharAt(buffer.length - 1)
                }
                return buffer.toString()
            }
        } catch (e: Exception) {
        }

        // Reached when no wlan0 interface exists or enumeration throws, since the catch block
        // above swallows every exception.
        return "02:00:00:00:00:00"
    }


    /**
     * デバイスの描画情報を取得します.
     *
     * @return 描画情報
     */
    fun GetGraphicInformation(): HashMap<Int, String> {
        val infoMap = HashMap<Int, String>()

        // EGL14 is only available from Lollipop onward; older versions take the else branch and
        // query without creating a context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            var eglDisplay: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)

            val eglVersion = IntArray(2)
            // The single array receives the major version at index 0 and the minor version at
            // index 1.
            EGL14.eglInitialize(eglDisplay, eglVersion, 0, eglVersion, 1);

            // Requests an RGB configuration that supports OpenGL ES 2 rendering onto an offscreen
            // pbuffer, so no window or view is needed.
            val configAttribs = intArrayOf(
                    EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                    EGL14.EGL_LEVEL, 0,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            )

            val configs = arrayOfNulls<EGLConfig>(1)
            val nbConfig = IntArray(1)

            EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs,
                    0, configs.size,
                    nbConfig, 0);

            // Only one configuration is requested, and the first match is used.
            val eglConfig = configs[0];


            val surfaceAttribs = intArrayOf(
                    EGL14.EGL_WIDTH, 64,
                    EGL14.EGL_HEIGHT, 64,
                    EGL14.EGL_NONE
            );

            // A small 64x64 offscreen surface is enough, because only a current context is needed
            // for glGetString; nothing is drawn.
            val eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttribs, 0)


            val contextAttribs =
                    intArrayOf(
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL14.EGL_NONE
                    )
            val eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);



            // glGetString reads from the context that is current on the calling thread, so this
            // binding must happen before the loop below.
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)


            // Keys are the GL enum values from GL_INFO; null or empty strings are left out, so the
            // map can have fewer entries than GL_INFO.
            for (code in GL_INFO) {
                try {
                    val value = GLES20.glGetString(code)
                    if (!TextUtils.isEmpty(value)) {
                        infoMap[code] = value
                    }
                } catch (e: Exception) {
                    // ignore
                }

            }

            // The context and surface are unbound first so that they can be destroyed, and then
            // the display connection is released.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
        } else {

            // No context is created here, so results depend on whatever GL context, if any, is
            // already current on the calling thread.
            for (code in GL_INFO) {
                try {
                    val value = GLES20.glGetString(code)
                    if (!TextUtils.isEmpty(value)) {
                        infoMap[code] = value
                    }
                } catch (e: Exception) {
                    // ignore
                }

            }
        }
        return infoMap
    }

    /**
     * 取得するの描画情報のキー一覧
     */
    val GL_INFO = intArrayOf(
            GLES20.GL_VENDOR,
            GLES20.GL_RENDERER,
            GLES20.GL_VERSION,
            GLES20.GL_EXTENSIONS,
            GLES20.GL_SHADING_LANGUAGE_VERSION)
}
