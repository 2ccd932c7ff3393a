precision mediump float;uniform sampler2D u_TextureUnit;varying vec4 v_C;
void main(){gl_FragColor=texture2D(u_TextureUnit,gl_PointCoord)*v_C;}
