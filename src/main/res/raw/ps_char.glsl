precision mediump float;uniform sampler2D u_TextureUnit;varying vec2 v_T;varying vec4 v_C;
void main(){vec4 t=texture2D(u_TextureUnit,v_T);gl_FragColor=vec4(t.rgb*v_C.rgb,t.a*v_C.a);}
