attribute vec3 a_Position;attribute vec3 a_BWeights;attribute vec3 a_BIndices;attribute vec3 a_Normal;
attribute vec2 a_TextureCoordinates;uniform mat4 u_mVxP;uniform vec4 u_mBlendMatrices[64];
uniform vec3 u_vLightDir;uniform vec4 u_vDLDiffuseColor;uniform vec4 u_vDLAmbientColor;
uniform vec3 u_vEye;uniform vec4 u_vDLSpecularColor;
varying vec2 v_T;varying vec4 v_C;
mat4 B(float i){int k=int(i+0.5)*4;
return mat4(u_mBlendMatrices[k],u_mBlendMatrices[k+1],u_mBlendMatrices[k+2],u_mBlendMatrices[k+3]);}
void main(){mat4 m=B(a_BIndices.x)*a_BWeights.x+B(a_BIndices.y)*a_BWeights.y+B(a_BIndices.z)*a_BWeights.z;
vec4 p=vec4(a_Position,1.0)*m;vec3 n=normalize((vec4(a_Normal,0.0)*m).xyz);gl_Position=p*u_mVxP;v_T=a_TextureCoordinates;
v_C=vec4(u_vDLAmbientColor.rgb+u_vDLDiffuseColor.rgb*max(dot(n,-u_vLightDir),0.0),u_vDLDiffuseColor.w);
v_C.rgb+=u_vDLSpecularColor.rgb*pow(max(dot(n,normalize(normalize(u_vEye-p.xyz)-u_vLightDir)),0.0),max(u_vDLSpecularColor.w,1.0));
}
