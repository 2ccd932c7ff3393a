precision mediump float;uniform sampler2D u_TextureUnit;uniform vec4 u_Color;varying vec2 v_T;
void main(){gl_FragColor=texture2D(u_TextureUnit,v_T)*u_Color;}
