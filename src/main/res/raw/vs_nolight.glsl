attribute vec3 a_Position;attribute vec2 a_TextureCoordinates;uniform mat4 u_mTransformation;varying vec2 v_T;
void main(){gl_Position=vec4(a_Position,1.0)*u_mTransformation;v_T=a_TextureCoordinates;}
