/*
 * Wraps an OpenGL ES 2.0 program object that links one vertex and one pixel shader and records
 * which vertex attributes, engine-supplied uniforms and texture samplers those shaders read.
 * Callers first Create the program, then register inputs by name with AddAttributeInput,
 * AddFixedInput and AddTextureInput, which look up locations in the linked program. Before
 * drawing, Set makes the program current and pushes values from the shared ISGlobal.programState
 * (vertex buffer, matrices, lights, material, camera, textures) to every registered location.
 * Release deletes the GL program and forgets all registered inputs, so they must be added again
 * after a new Create.
 */
package com.seldedor.android.is;

import android.opengl.GLES20;

import java.util.ArrayList;

public class CGLProgram {
  
  /**
   * Each constant selects which value from the shared program state Set uploads to a uniform
   * registered through AddFixedInput.
   */
  public static enum EFixedShaderInput {
    FSI_WORLD,
    FSI_VIEW,
    FSI_PROJECTION,
    FSI_TRANSFORMATION,
    FSI_VIEWMULPROJ,
    
    FSI_BLENDMATRICES,
    FSI_FIRSTBLENDMATRIX,
    
    FSI_DIRECTIONALLIGHT_DIRECTION,
    FSI_DIRECTIONALLIGHT_LOCALDIRECTION,
    FSI_DIRECTIONALLIGHT_DIFFUSE,
    FSI_DIRECTIONALLIGHT_AMBIENT,
    FSI_DIRECTIONALLIGHT_SPECULAR,
    
    FSI_POINTLIGHT_POSITION,
    FSI_POINTLIGHT_LOCALPOSITION,
    FSI_POINTLIGHT_DIFFUSE,
    FSI_POINTLIGHT_AMBIENT,
    FSI_POINTLIGHT_SPECULAR,
    FSI_POINTLIGHT_ATTENUATIONRANGE,
    
    FSI_SPOTLIGHT_POSITION,
    FSI_SPOTLIGHT_LOCALPOSITION,
    FSI_SPOTLIGHT_DIRECTION,
    FSI_SPOTLIGHT_LOCALDIRECTION,
    FSI_SPOTLIGHT_DIFFUSE,
    FSI_SPOTLIGHT_AMBIENT,
    FSI_SPOTLIGHT_SPECULAR,
    FSI_SPOTLIGHT_ATTENUATIONRANGE,
    FSI_SPOTLIGHT_THETAPHIFALLOF,
    
    FSI_MATERIAL_EMISSIVE,
    
    FSI_EYEPOINT,
    FSI_EYEPOINTLOCAL,
    
    FSI_LOOKATVECTOR,
    FSI_LOOKATVECTORLOCAL,
    
    FSI_TIME
  }
  
  /**
   * start is the element position set on the shared vertex buffer before the pointer is taken,
   * size is the number of GL_FLOAT components and stride is passed unchanged to
   * glVertexAttribPointer.
   */
  public class SAttribInput {
    int size;
    int start;
    int stride;
    int handle;
  }
  
  public class SFixInput {
    EFixedShaderInput fxInput;
    int handle;
  }
  
  /**
   * stage is used both as the offset from GL_TEXTURE0 and as the index into
   * programState.pTextures, so it must be a valid index there.
   */
  public class STextureInput {
    int stage;
    int handle;
  }
 
  /**
   * Zero means no program exists, because glCreateProgram returns 0 on failure.
   */
  protected int programID;
  
  /**
   * Guards Create against running twice and Release against deleting when nothing was made.
   */
  protected boolean bCreated;
  
  protected CShader vertexShader;
  protected CShader pixelShader;
  
  /**
   * Caps how many blend matrices Set uploads; bUseMatrixForShaders chooses between one mat4 upload
   * per bone and one packed vec4 array upload.
   */
  public int iMaxNumBones;
  public boolean bUseMatrixForShaders;
  
  protected ArrayList<SFixInput> fixedInputs;
  protected ArrayList<SAttribInput> attribInputs;
  protected ArrayList<STextureInput> textureInputs;
  
  /**
   * Scratch vectors reused by every Set call so the per-input branches need no allocation.
   */
  private CVector3 tempVector1;
  private CVector3 tempVector2;
  
  // vec4 array holding the blend matrices when they are not passed as matrices
  private float m_SkinArray[] = null;
  /**
   * Number of vec4 entries in m_SkinArray, passed as the count to glUniform4fv; PrepareForSkin
   * must be called before Set whenever bUseMatrixForShaders is false, or the copy into the null
   * array fails.
   */
  private int m_iNumSkinArray = 0;
  
  // constructor
  public CGLProgram() {
    programID = 0;
    bCreated = false;
    
    iMaxNumBones = 60;
    bUseMatrixForShaders = true;
    
    fixedInputs = new ArrayList<SFixInput>();
    attribInputs = new ArrayList<SAttribInput>();
    textureInputs = new ArrayList<STextureInput>();
    
    tempVector1 = new CVector3();
    tempVector2 = new CVector3();
  }

  /**
   * Creates the program with the given vertex and pixel shader
   * @param vs The vertex shader
   * @param ps The pixel shader
   * @return True on success, otherwise false
   */
  public boolean Create(CShader vs, CShader ps) {
    // A second Create returns false without touching GL state.
    if (bCreated)
      return false;
    
    programID = GLES20.glCreateProgram();
    if (programID == 0)
      return false;
        
    // Nothing is stored in the fields until linking succeeds; on a failed link the GL program is
    // deleted and bCreated stays false, so Create can be retried.
    GLES20.glAttachShader(programID, vs.GetShaderID());
    GLES20.glAttachShader(programID, ps.GetShaderID());
    
    GLES20.glLinkProgram(programID);
    
    int[] linkStatus = new int[1];
    GLES20.glGetProgramiv(programID, GLES20.GL_LINK_STATUS, linkStatus, 0);
    
    if (linkStatus[0] == 0) {
      GLES20.glDeleteProgram(programID);
      return false;
    }
    
    vertexShader = vs;
    pixelShader = ps;
    bCreated = true;
    return true;
  }
  
  /**
   * Validates the program by the OpenGL commands.
   * Call this after all shaders and parameters are set
   * and shortly before using the program 
   * @return True if the program is valid, else false
   */
  public boolean ValidateProgram()
  {
    // Validation checks the program against the current GL state such as bound textures, which is
    // why it belongs right before use.
    GLES20.glValidateProgram(programID);
    
    int[] validateStatus = new int[1];
    GLES20.glGetProgramiv(programID, GLES20.GL_VALIDATE_STATUS, validateStatus, 0);
    
    if (validateStatus[0] == 0)
      return false;
    
    return true;
  }
  
  /**
   * Releases the OpenGL program
   */
  public void Release()
  {
    // A call on an uncreated object does nothing, so repeated Release calls are harmless.
    if (!bCreated)
      return;
    
    GLES20.glDeleteProgram(programID);
    
    bCreated = false;
    programID = 0;
    
    // Recorded locations belong to the deleted program and would be meaningless for a later one.
    attribInputs.clear();
    fixedInputs.clear();
    textureInputs.clear();
  }
  
  /**
   * Sets the program
   *
   */
  public void SetProgram()
  {
    // The current program is cached in the shared state so glUseProgram is issued only when a
    // different program was last set through this method.
    if (ISGlobal.programState.currentProgram != programID)
    {
      GLES20.glUseProgram(programID);      
      ISGlobal.programState.currentProgram=programID;
    }
  }
  
  /**
   * Adds an attribute input
   * @param inputName Name of the input
   * @param start Start position in the vertex buffer
   * @param size Number of components of the input
   * @param stride Stride of the vertex format
   * @return The handle to the location
   */
  public int AddAttributeInput(String inputName, int start, int size, int stride)
  {
    SAttribInput sai;
    int handle;
    
    // A name that is not an active attribute gives -1; negative results are returned unchanged
    // with nothing recorded, so callers should test for a value below zero. Adding the same name
    // twice records two entries, both set up by Set.
    handle=GLES20.glGetAttribLocation(programID, inputName);
    if(handle<0 || handle == GLES20.GL_INVALID_VALUE || handle == GLES20.GL_INVALID_OPERATION){
      return handle;
    }
    
    sai=new SAttribInput();
    sai.size=size;
    sai.start=start;
    sai.stride=stride;
    sai.handle=handle;
    
    attribInputs.add(sai);
    
    return handle;
  }
  
  /**
   * Disables all previous added attribute inputs.
   * Call this before drawing a new mesh with other attribute inputs 
   */
  public void DisableAttributeInputs()
  {
    SAttribInput sai;
    
    // The list itself is kept, so the next Set enables the same attributes again.
    for(int i=0, n=attribInputs.size(); i<n; i++){
      sai=attribInputs.get(i);
      GLES20.glDisableVertexAttribArray(sai.handle);
    }
    
  }

  /**
   * Adds a fixed shader parameter input
   * @param inputName Name of the input
   * @param fi Enum which specifies the fixed shader input
   * @return 1 if everything is ok, -5 if the input was not found
   */
  public int AddFixedInput(String inputName, EFixedShaderInput fi)
  {
    SFixInput sfi;
    int handle;  
    int iReturnValue=ISConstants.ISS_SUCCESS;
    
    // Unlike the attribute and texture variants, a missing uniform yields ISE_DATA_NOT_FOUND
    // instead of the raw location.
    handle=GLES20.glGetUniformLocation(programID, inputName);
    if(handle<0 || handle == GLES20.GL_INVALID_VALUE || handle == GLES20.GL_INVALID_OPERATION){
      return ISConstants.ISE_DATA_NOT_FOUND;
    }
    
    sfi=new SFixInput();
    sfi.fxInput=fi;
    sfi.handle=handle;
    
    fixedInputs.add(sfi);
    
    return iReturnValue;
  }

  /**
   * Call this if you need an array[] for skins
   * @param sizeV4 Size of the array
   */
  public void PrepareForSkin(int sizeV4)
  {
    // sizeV4 counts vec4 slots and each bone matrix fills four, so 60 bones need
    // PrepareForSkin(240), giving 960 floats.
    m_SkinArray = new float[sizeV4 * 4];
    m_iNumSkinArray = sizeV4;
  }
  
  /**
   * Call this if you want to add an texture input
   * @param inputName Name of the input
   * @param iStage The stage of the texture
   * @return The handle of the location
   */
  public int AddTextureInput(String inputName, int iStage)
  {
    STextureInput ti;    
    int handle;
    
    handle=GLES20.glGetUniformLocation(programID, inputName);
    if(handle<0 || handle == GLES20.GL_INVALID_VALUE || handle == GLES20.GL_INVALID_OPERATION){
      return handle;
    }
    
    ti=new STextureInput();
    ti.handle=handle;
    ti.stage=iStage;
    
    textureInputs.add(ti);
    
    return handle;
  }
  
  /**
   * Returns the handle of the given input name
   * @param inputName The name of the input
   * @return The location of the input, -5 if it was not found
   */
  public int GetInputLocation(String inputName)
  {
    int handle=GLES20.glGetUniformLocation(programID, inputName);
    if(handle<0 || handle == GLES20.GL_INVALID_VALUE || handle == GLES20.GL_INVALID_OPERATION){
      return ISConstants.ISE_DATA_NOT_FOUND;
    }
    
    return handle;
  }
  
   
  /**
   * Uploads everything registered, in this order: program, attributes, fixed uniforms, textures.
   * SetProgram must come first because glUniform calls act on the current program.
   */
  public void Set()
  {
    int i, n, iDirLightIndex;
    
    // Per-call counters for directional-light inputs: each registered input of one category takes
    // the next directional light in pLights order. DIRECTION and LOCALDIRECTION share
    // iNumDirLightDir, so a DIRECTION input followed by a LOCALDIRECTION input gets light 0 in
    // world space and then light 1 in object space.
    int iNumDirLightDir = 0;
    int iNumDirLightDif = 0;
    int iNumDirLightAmb = 0;
    int iNumDirLightSpec = 0;
    
    SAttribInput sai;
    SFixInput sfi;
    STextureInput ti;
    int iMaxBones = 0;
    
    boolean bInverse = false;
    // The inverse world matrix is computed lazily at most once per Set and shared by the
    // local-direction and local-eye-point inputs.
    CMatrix mInverse = new CMatrix();
    
    SetProgram();
    
    n = attribInputs.size();
    for(i=0; i<n; i++){
      sai=attribInputs.get(i);
      
      // glVertexAttribPointer reads from the buffer's current position, so the position must be
      // moved to this attribute's start before each call.
      ISGlobal.programState.vertexBuffer.position(sai.start);
      GLES20.glVertexAttribPointer(sai.handle, sai.size, GLES20.GL_FLOAT, false, sai.stride, ISGlobal.programState.vertexBuffer);
      GLES20.glEnableVertexAttribArray(sai.handle);
    }
    
    n = fixedInputs.size();
    for(i=0; i<n; i++){
      sfi = fixedInputs.get(i);
      
      switch(sfi.fxInput)
      {
        case FSI_WORLD:
          GLES20.glUniformMatrix4fv(sfi.handle, 1, false, ISGlobal.programState.mWorld.m, 0);  
          break; 
        
        case FSI_VIEW:
          GLES20.glUniformMatrix4fv(sfi.handle, 1, false, ISGlobal.programState.mView.m, 0);  
          break;
          
        case FSI_PROJECTION:
          GLES20.glUniformMatrix4fv(sfi.handle, 1, false, ISGlobal.programState.mProjection.m, 0);  
          break;
          
        case FSI_TRANSFORMATION:
          // Combines mWorld with mVxP into the shared mTransformation, overwriting it, then
          // uploads the result.
          ISGlobal.programState.mWorld.Multiply(ISGlobal.programState.mVxP, ISGlobal.programState.mTransformation);
          GLES20.glUniformMatrix4fv(sfi.handle, 1, false, ISGlobal.programState.mTransformation.m, 0);    
          break;
          
        case FSI_VIEWMULPROJ:
          GLES20.glUniformMatrix4fv(sfi.handle, 1, false, ISGlobal.programState.mVxP.m, 0);
          break;
          
        case FSI_BLENDMATRICES:
          if(ISGlobal.programState.pBlendMats!=null){
            
            // With 80 blend matrices and the default cap of 60, only 60 are uploaded.
            iMaxBones=ISGlobal.programState.iNumBlendMatrices;
            if(iMaxBones>iMaxNumBones) iMaxBones=iMaxNumBones;
            
            if(bUseMatrixForShaders){
              for(int j=0; j<iMaxBones; j++){
                // Bone j is addressed at location handle+j, one matrix per call.
                GLES20.glUniformMatrix4fv(sfi.handle+j, 1, false, ISGlobal.programState.pBlendMats[j].m, 0);
              }
            } else{
              for (int l=0; l<iMaxBones; l++) {
              float[] f = ISGlobal.programState.pBlendMats[l].m;
                // Each bone fills 16 floats at offset l*16; the whole array of m_iNumSkinArray
                // vec4s is then uploaded, so slots beyond the bones copied keep their earlier
                // contents. arraycopy throws if iMaxBones*16 exceeds the array length.
                System.arraycopy(f, 0, m_SkinArray, l * 16, f.length);
                }
              GLES20.glUniform4fv(sfi.handle, m_iNumSkinArray, m_SkinArray, 0);
              }    
          }
          break;
          
        case FSI_FIRSTBLENDMATRIX:
          // Unlike FSI_BLENDMATRICES there is no null check here, so pBlendMats must be set
          // whenever this input is registered.
          ISGlobal.programState.pBlendMats[0].Multiply(ISGlobal.programState.mVxP, ISGlobal.programState.mTransformation);
          GLES20.glUniformMatrix4fv(sfi.handle, 1, false, ISGlobal.programState.mTransformation.m, 0);          
          break;
          
        case FSI_DIRECTIONALLIGHT_DIRECTION:
          iDirLightIndex=0;
          // Counts directional lights in array order until reaching the one this input is due; if
          // there are fewer directional lights than inputs, the uniform is left unchanged and the
          // counter does not advance.
          for(int j=0; j<ISGlobal.programState.iNumLights; j++){
            if(ISGlobal.programState.pLights[j].type == CLight.ELightType.LT_DIRECTIONAL){
              if(iDirLightIndex == iNumDirLightDir){
                CVector3 v=ISGlobal.programState.pLights[j].vDirection;
                GLES20.glUniform3f(sfi.handle, v.X, v.Y, v.Z);
                iNumDirLightDir++;
                break;
              } else{
                iDirLightIndex++;
              }
            }
          }
          break;
          
        case FSI_DIRECTIONALLIGHT_LOCALDIRECTION:
          iDirLightIndex=0;
          
          if(!bInverse){
            ISGlobal.programState.mWorld.Inverse(mInverse);
            bInverse=true;
          }
          
          for(int j=0; j<ISGlobal.programState.iNumLights; j++){
            if(ISGlobal.programState.pLights[j].type == CLight.ELightType.LT_DIRECTIONAL){
              if(iDirLightIndex == iNumDirLightDir){
                // The inverse world matrix brings the world-space direction into object space; w
                // of 0 ignores translation, and normalizing undoes any scale in the inverse.
                mInverse.MultiplyV3(ISGlobal.programState.pLights[j].vDirection, tempVector1, 0.0f);
                tempVector1.Normalize();
                GLES20.glUniform3f(sfi.handle, tempVector1.X, tempVector1.Y, tempVector1.Z);
                iNumDirLightDir++;
                break;
              } else{
                iDirLightIndex++;
              }
            }
          }
          break;
          
        case FSI_DIRECTIONALLIGHT_DIFFUSE:
          iDirLightIndex=0;
          for(int j=0; j<ISGlobal.programState.iNumLights; j++){
            if(ISGlobal.programState.pLights[j].type == CLight.ELightType.LT_DIRECTIONAL){
              if(iDirLightIndex == iNumDirLightDif){
                float[] lightColor=ISGlobal.programState.pLights[j].Diffuse;
                float[] materialColor=ISGlobal.programState.pMaterial.Diffuse;
                // Colour arrays keep alpha at index 0 and RGB at 1..3; RGB is the component-wise
                // light times material product and alpha comes from the material alone. Light
                // {1,1,0.5,0} and material {0.8,1,1,1} give (1, 0.5, 0, 0.8).
                GLES20.glUniform4f(sfi.handle, lightColor[1]*materialColor[1], lightColor[2]*materialColor[2], lightColor[3]*materialColor[3], ISGlobal.programState.pMaterial.Diffuse[0]);
                iNumDirLightDif++;
                break;
              } else{
                iDirLightIndex++;
              }
            }
          }
          break;
          
        case FSI_DIRECTIONALLIGHT_AMBIENT:
          iDirLightIndex=0;
          for(int j=0; j<ISGlobal.programState.iNumLights; j++){
            if(ISGlobal.programState.pLights[j].type == CLight.ELightType.LT_DIRECTIONAL){
              if(iDirLightIndex == iNumDirLightAmb){
                float[] lightColor=ISGlobal.programState.pLights[j].Ambient;
                float[] materialColor=ISGlobal.programState.pMaterial.Ambient;
                GLES20.glUniform4f(sfi.handle, lightColor[1]*materialColor[1], lightColor[2]*materialColor[2], lightColor[3]*materialColor[3], ISGlobal.programState.pMaterial.Ambient[0]);
                iNumDirLightAmb++;
                break;
              } else{
                iDirLightIndex++;
              }
            }
          }
          break;
          
        case FSI_DIRECTIONALLIGHT_SPECULAR:
          iDirLightIndex=0;
          for(int j=0; j<ISGlobal.programState.iNumLights; j++){
            if(ISGlobal.programState.pLights[j].type == CLight.ELightType.LT_DIRECTIONAL){
              if(iDirLightIndex == iNumDirLightSpec){
                float[] lightColor=ISGlobal.programState.pLights[j].Specular;
                float[] materialColor=ISGlobal.programState.pMaterial.Specular;
                // The fourth component here carries the material's Power rather than an alpha.
                GLES20.glUniform4f(sfi.handle, lightColor[1]*materialColor[1], lightColor[2]*materialColor[2], lightColor[3]*materialColor[3], ISGlobal.programState.pMaterial.Power);
                iNumDirLightSpec++;
                break;
              } else{
                iDirLightIndex++;
              }
            }
          }
          break;
          
          
        case FSI_MATERIAL_EMISSIVE:  
          // Emissive is not multiplied by any light; it is only reordered from alpha-first storage
          // to RGBA.
          GLES20.glUniform4f(sfi.handle, ISGlobal.programState.pMaterial.Emissive[1], ISGlobal.programState.pMaterial.Emissive[2], ISGlobal.programState.pMaterial.Emissive[3], ISGlobal.programState.pMaterial.Emissive[0]);
          break; 
          
        case FSI_EYEPOINT:
          // Fills tempVector1 with the camera's world-space eye point.
          ISGlobal.programState.pCamera.GetEyePoint(tempVector1);
          GLES20.glUniform3f(sfi.handle, tempVector1.X, tempVector1.Y, tempVector1.Z);    
          break;
          
        case FSI_EYEPOINTLOCAL:
          if(!bInverse){
            ISGlobal.programState.mWorld.Inverse(mInverse);
            bInverse=true;
          }
          ISGlobal.programState.pCamera.GetEyePoint(tempVector1);
          // w of 1 lets the inverse world translation apply, giving the eye position in object
          // space.
          mInverse.MultiplyV3(tempVector1, tempVector2, 1.0f);
          GLES20.glUniform3f(sfi.handle, tempVector2.X, tempVector2.Y, tempVector2.Z);
          break;

        default:
          break;
      }
    }
    
    n = textureInputs.size();
    for(i=0; i<n; i++){
      ti=textureInputs.get(i);
      // The sampler uniform is set to the same stage as the texture unit activated here, so the
      // shader samples the texture bound for that stage.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0+ti.stage);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ISGlobal.programState.pTextures[ti.stage]);

      // Bind the texture sampler uniform to the texture stage
      GLES20.glUniform1i(ti.handle, ti.stage);  
    }
  }

}
