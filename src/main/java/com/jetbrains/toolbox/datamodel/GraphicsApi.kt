package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OS
import kotlinx.serialization.Serializable

/**
 * skikoName is the renderer name handed to skiko; Default leaves it empty.
 */
@Serializable
enum class GraphicsApi(val skikoName: String) {
    /**
     * Default renderer, no explicit skiko name.
     */
    Default(""),

    /**
     * Software only.
     */
    Software(if (OS.isMac) {
        "SOFTWARE_COMPAT"
    } else {
        "SOFTWARE"
    }),

    /**
     * GPU-accelerated OpenGL.
     */
    OpenGL("OPENGL"),

    /**
     * GPU-accelerated Direct3D.
     */
    Direct3D("DIRECT3D"),

    /**
     * GPU-accelerated Apple Metal.
     */
    Metal("METAL");

    companion object {

        /**
         * List of all [GraphicsApi] available on the current platform.
         */
        val AVAILABLE: List<GraphicsApi> = buildList {
            add(Default)

            if (OS.isWindows) {
                add(Direct3D)
            }

            // Mac gets Metal instead of OpenGL, never both.
            if (OS.isMac) {
                add(Metal)
            } else {
                add(OpenGL)
            }

            add(Software)
        }
    }
}
