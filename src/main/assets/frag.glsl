// Mode 99 draws the painting itself from u_textureBase. Mode 0 looks up each pixel's region id in
// u_textureGroups (low byte in red, high byte in green) and draws that region's colour from the
// 256x256 u_textureColors, at (low byte, high byte).
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform sampler2D u_textureBase;
uniform sampler2D u_textureGroups;
uniform sampler2D u_textureColors;
uniform int u_mode;

varying vec2 v_texCoord;

void main() {
    if (u_mode == 99) {
        gl_FragColor = texture2D(u_textureBase, v_texCoord);
    } else {
        vec2 id = floor(texture2D(u_textureGroups, v_texCoord).rg * 255.0 + 0.5);
        gl_FragColor = texture2D(u_textureColors, (id + 0.5) / 256.0);
    }
}
