/*
 * Stand-in for the GL driver, which Robolectric does not have: a shadow of GLES20 whose
 * glGetString answers plain vendor, renderer, version, extensions and shading language strings,
 * so that DeviceInfo.GetGraphicInformation has something to read. It renders nothing. It is
 * registered for every test in src/test/resources/robolectric.properties.
 */
package stubs

import android.opengl.GLES20

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

@Implements(GLES20::class)
class ShadowGLDriver : ShadowGLES20() {
    companion object {
        @JvmStatic
        @Implementation
        fun glGetString(name: Int): String? = when (name) {
            GLES20.GL_VENDOR -> "WLION stand-in"
            GLES20.GL_RENDERER -> "WLION stand-in renderer"
            GLES20.GL_VERSION -> "OpenGL ES 3.0 stand-in"
            GLES20.GL_EXTENSIONS -> "GL_OES_stand_in"
            GLES20.GL_SHADING_LANGUAGE_VERSION -> "OpenGL ES GLSL ES 3.00"
            else -> null
        }
    }
}
