attribute vec3 a_Position;attribute float a_Index;uniform mat4 u_mVxP;uniform vec4 u_vData[50];
uniform vec4 u_vColor[50];varying vec4 v_C;void main(){int i=int(a_Index+0.5);
gl_Position=vec4(a_Position+u_vData[i].xyz,1.0)*u_mVxP;gl_PointSize=u_vData[i].w;v_C=u_vColor[i];}
