/*
 * Compiles GLSL vertex and fragment shader sources and links them into an OpenGL ES 2.0 program,
 * returning 0 rather than throwing whenever a GL object cannot be created, compiled or linked.
 */
package com.torridex.app.chrtc;

import android.opengl.GLES20;

public class ESShader {
    /**
     * Returns a compiled shader handle of the given GL type, or 0. A shader that fails to compile
     * is deleted first, so a non-zero result is always a compiled shader.
     */
    public static int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }

        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }

        return shader;
    }

    /**
     * Builds both shaders with loadShader, then links them. If the link fails, the program and
     * both shaders are deleted and 0 is returned.
     */
    public static int loadProgram(String vertexShader, String fragmentShader) {
        int[] linked = new int[1];
        int program;
        int vertexId = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if (vertexId == 0) {
            return 0;
        }
        int fragmentId = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (fragmentId == 0) {
            GLES20.glDeleteShader(vertexId);
            return 0;
        }

        program = GLES20.glCreateProgram();
        if (program == 0) {
            return 0;
        }

        GLES20.glAttachShader(program, vertexId);
        GLES20.glAttachShader(program, fragmentId);
        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vertexId);
            GLES20.glDeleteShader(fragmentId);
            return 0;
        }

        // After a successful link, the shaders are only flagged for deletion. GL defers freeing
        // them while they stay attached to the program.
        GLES20.glDeleteShader(vertexId);
        GLES20.glDeleteShader(fragmentId);

        return program;
    }
}
