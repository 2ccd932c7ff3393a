attribute vec3 a_Position;attribute vec3 a_Normal;attribute vec2 a_TextureCoordinates;uniform mat4 u_mTransformation;
uniform vec3 u_vLightDir;uniform vec4 u_vDLDiffuseColor;uniform vec4 u_vDLAmbientColor;
varying vec2 v_T;varying vec4 v_C;
void main(){vec4 p=vec4(a_Position,1.0);vec3 n=normalize(a_Normal);gl_Position=p*u_mTransformation;v_T=a_TextureCoordinates;
v_C=vec4(u_vDLAmbientColor.rgb+u_vDLDiffuseColor.rgb*max(dot(n,-u_vLightDir),0.0),u_vDLDiffuseColor.w);
}
