package com.seldedor.android.is;

/*******************************************************************************
 Options for loading a model.
 pPath: specifies the path to the model file
 bLoadMaterials: specifies whether textures and materials are to be loaded from
 the model file.
 pTextureDirectory: a different directory from which to read the textures.
 bShareSameNameMaterials: tells the loader to use a CMaterial which matches a 
 certain material name.
 dwMaxWeightPerVertex: The maximum number of skinning weights per vertex allowed
 for this model.
 pAnimMixer: the animation mixer to use.
 bRegisterFrames: register the frame hierarchy so the frame-matrices can be
 modified externally.
 bLoadNormals: whether normals are loaded from the model file.

 ***********************************************************************/
public class SLoadModelOptions {
    public String pPath;
    public boolean bLoadMaterials = false;
    public String
        pTextureDirectory = null;

    /**
     * Zero is the default value.
     */
    public int dwMaxWeightPerVertex = 0;
    public CAnimationMixer pAnimMixer = null;
    public boolean bShareSameNameMaterials;
    public boolean bRegisterFrames = false;
    public boolean bLoadNormals = true;
    

}
