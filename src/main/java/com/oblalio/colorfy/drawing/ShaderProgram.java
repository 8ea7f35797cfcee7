/*
 * Builds an OpenGL ES 2.0 program from the vert.glsl and frag.glsl assets and caches its attribute
 * and uniform locations. Callers then pick one of two texture setups: bindTextures puts a groups
 * texture on unit 0 and a colors texture on unit 1 and sets u_mode to 0, while bindTexture puts a
 * single base texture on unit 0 and sets u_mode to 99. Each bind call makes this program current,
 * and setMvpMatrix writes to whichever program is current, so it belongs after a bind. Every GL
 * call here needs a current GL context on the calling thread.
 */
package com.oblalio.colorfy.drawing;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class ShaderProgram {

    /**
     * Failures to load, compile or link a shader are only logged, so an object is still
     * constructed even when its program cannot draw.
     */
    public ShaderProgram(Context context) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, "vert.glsl", context);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, "frag.glsl", context);

        program = GLES20.glCreateProgram();

        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);

        // The attribute slots are fixed at 0 and 1 and bound before linking, because
        // glBindAttribLocation only takes effect at the next link.
        vertexPosLocation = 0;
        texCoordLocation = 1;

        GLES20.glBindAttribLocation(program, vertexPosLocation, "a_vertexPos");
        GLES20.glBindAttribLocation(program, texCoordLocation, "a_texCoord");

        GLES20.glLinkProgram(program);

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e("Shader", "Failed to link program: " + GLES20.glGetProgramInfoLog(program));
        }

        // Uniform locations exist only after linking. A name the linked shaders do not use yields
        // -1, and glUniform calls given -1 are silently ignored.
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
        textureBaseLocation = GLES20.glGetUniformLocation(program, "u_textureBase");
        textureGroupsLocation = GLES20.glGetUniformLocation(program, "u_textureGroups");
        textureColorsLocation = GLES20.glGetUniformLocation(program, "u_textureColors");
        modeLocation = GLES20.glGetUniformLocation(program, "u_mode");
    }

    public void setMvpMatrix(float[] mvpMatrix) {
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
    }

    public void bindTextures(Texture groups, Texture colors) {
        // Unbind, then bind this program again
        GLES20.glUseProgram(0);
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // A null texture binds 0, which leaves this unit with no texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, groups == null ? 0 : groups.textureId);
        // The sampler uniforms receive texture unit numbers, not texture ids.
        GLES20.glUniform1i(textureGroupsLocation, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colors == null ? 0 : colors.textureId);
        GLES20.glUniform1i(textureColorsLocation, 1);

        GLES20.glUniform1i(modeLocation, 0);
    }

    public void bindTexture(Texture texture) {
        // Unbind, then bind this program again
        GLES20.glUseProgram(0);
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture == null ? 0 : texture.textureId);
        GLES20.glUniform1i(textureBaseLocation, 0);

        GLES20.glUniform1i(modeLocation, 99);
    }

    public int getVertexPosLocation() {
        return vertexPosLocation;
    }

    public int getTexCoordLocation() {
        return texCoordLocation;
    }

    /**
     * Returns 0 without calling GL when the source could not be loaded. On a compile failure it
     * logs the info log and still returns the shader handle.
     */
    private static int compileShader(int type, String path, Context context) {
        int shader = 0;
        String source = loadShaderSource(path, context);
        if (source != null) {
            shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == GLES20.GL_FALSE) {
                Log.e("Shader", GLES20.glGetShaderInfoLog(shader));
            }
        }
        return shader;
    }

    /**
     * readLine strips line terminators, so '\n' is added back to keep the GLSL source
     * line-separated. Returns null on IOException. The asset is closed either way.
     */
    private static String loadShaderSource(String path, Context context) {
        String result = null;
        BufferedReader reader = null;
        try {
            InputStream inputStream = context.getAssets().open(path);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            result = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    private int program;
    private int vertexPosLocation;
    private int texCoordLocation;
    private int mvpMatrixLocation;
    private int textureBaseLocation;
    private int textureGroupsLocation;
    private int textureColorsLocation;
    private int modeLocation;
}
