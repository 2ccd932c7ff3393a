/*
 * Loads a chunked binary model into a tree of frames linked by first child and next sibling, where
 * each frame may own a mesh, then flattens that tree into a depth-first list. Load checks the
 * header and walks the top-level chunks, and ConstructFrame recurses into nested frame and joint
 * chunks to fill in names, matrices, meshes and animation transform data. After the tree is built,
 * Load computes combined matrices from an identity parent, builds the list, sets up skinning when
 * joints were seen and caches bounding data. Drawing, bounds, material and ray queries all loop
 * over m_IndexedFrames, so GenerateIndexedFrames must run again after the tree changes. The static
 * LoadedMaterials list is cleared at the start of every load and again when a load succeeds.
 */
package com.seldedor.android.is;

import android.content.res.Resources;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/*******************************************************************************
Class
        C3DModel
        Class which can load, animate, and render 3D models
*******************************************************************************/
public class C3DModel extends CBaseModel {

    //*******************************************************************************
    //  The Frame Structure, consists of one single bone
    //*******************************************************************************
    public class SFrame {
        //name of the frame
        public String name;            //node name

        /**
         * Null when the frame has no geometry, so every loop over m_IndexedFrames checks it before
         * use.
         */
        public CMesh pMesh;                //Pointer to the mesh

        /**
         * Next frame at the same level; UpdateFrameMatrices gives siblings the same parent matrix
         * that this frame gets.
         */
        public SFrame pSibling;            //sibling pointer
        /**
         * First child; children and their siblings take this frame's mCombinedTransformation as
         * their parent matrix.
         */
        public SFrame pChild;            //child pointer.
        /**
         * Filled from an ID_TRANSFORMATIONMATRIX chunk; ConstructFrame hands this same CMatrix
         * object to the animation mixer's RegisterMatrix.
         */
        public CMatrix mTransformation;    //local transformation
        /**
         * Local matrix multiplied by the parent's combined matrix, rewritten on each
         * UpdateFrameMatrices pass; drawing, bounds, ray tests and skin offsets read it.
         */
        public CMatrix mCombinedTransformation; //transformation -> absolute matrix.
    }
    //*******************************************************************************
    //  File chunk identifiers
    //*******************************************************************************
    protected static final int SIZE_OF_FILE_HEADER      =24;

    /**
     * The first int of the 24-byte header must equal this, or Load returns ISE_INVALID_FILE.
     */
    protected static final int ID_ISMODELFILE           =279707648;
    /**
     * Ids of nested chunks; each chunk starts with a 4-byte id and a 4-byte body size, and ids
     * that a switch here does not match are skipped by their size.
     */
    protected static final int ID_POLYGONMESH           =279707649;
    protected static final int ID_MESHVERTICES          =279707650;
    protected static final int ID_MESHFACES             =279707651;
    /**
     * Starts a frame body, read at top level in Load and nested as a child in ConstructFrame.
     */
    protected static final int ID_FRAME                 =279707652;
    protected static final int ID_TRANSFORMATIONMATRIX  =279707653;
    protected static final int ID_MESHTEXCOORDINATES    =279707654;
    protected static final int ID_MESHNORMALS           =279707655;
    protected static final int ID_MESHMATERIALS         =279707656;
    protected static final int ID_NAME                  =279707657;
    /**
     * Parsed like a frame chunk but also sets m_bHasJoint; at top level it is skipped unless
     * bRegisterFrames is set.
     */
    protected static final int ID_IKJOINT               =279707658;
    protected static final int ID_BLENDDATA             =279707659;
    protected static final int ID_BLENDWEIGHTS          =279707660;
    /**
     * Joint transform data: 72 bytes for version 1.0 and below, 84 bytes above it because of the
     * extra parent scale.
     */
    protected static final int ID_JTRANSFORMATIONDATA   =279707661;
    /**
     * Frame transform data: a fixed 80-byte record of twenty 4-byte values.
     */
    protected static final int ID_FTRANSFORMATIONDATA   =279707662;
    protected static final int ID_MESHACCEPTCD          =279707663;


    //the model's root frame
    protected SFrame m_pRootFrame = null;


    /**
     * Set whenever a joint chunk becomes part of the tree; after the tree is built it decides
     * whether Load sets up skin influences.
     */
    protected boolean m_bHasJoint = false;

    //to speed up modifications on the hierarchy, keep a plain array of pointers
    protected ArrayList<SFrame> m_IndexedFrames = new ArrayList<SFrame>();




    //global array of all materials
    public static ArrayList<CMaterial> LoadedMaterials = new ArrayList<CMaterial>();

    //Model Files Version
    private double m_dVersion;

    /**
     * Count of frames that own a mesh, recomputed near the end of each successful Load.
     */
    protected int m_dwNumMeshes = 0;




    //Loading Options
    private SLoadModelOptions m_pLoadOptions;


    //*******************************************************************************
    //  For Bounding Sphere Information
    //*******************************************************************************
    private CVector3 m_vMinLimit = new CVector3();
    /**
     * With m_vMinLimit, the axis-aligned box around every mesh, in the space of the matrix last
     * passed to UpdateBSInfo (identity after Load).
     */
    private CVector3 m_vMaxLimit = new CVector3();
    /**
     * Mesh point farthest from the box centre, used as the radius reference by GetBoundingSphere
     * and GetLimits.
     */
    private CVector3 m_vFarPoint = new CVector3();




    /**
     * Reads a 24-byte header, then the whole payload, and builds the frame tree from its chunks.
     * Returns 1 on success, -3 when the first int is not ID_ISMODELFILE, -14 when the version is
     * above 1.2, and -2 for a negative size or any read or bounds failure. A non-positive code
     * from ConstructFrame is passed through, and a payload without a frame gives -2. The stream is
     * closed on the header checks and after the payload read, but not on the exception paths.
     */
    public int Load(InputStream in, SLoadModelOptions pOptions)
    {
        byte[] fh;
        byte[] pData;
        // Only the success path clears this shared static list again; every early return leaves it
        // as the partly finished load left it.
        LoadedMaterials.clear();

        try
        {
            fh = new byte[SIZE_OF_FILE_HEADER];
            // readFully throws EOFException, an IOException, when fewer than 24 bytes are
            // available, and the catch below turns that into -2.
            new DataInputStream(in).readFully(fh, 0, SIZE_OF_FILE_HEADER);

            // Header and payload are read in the device's native byte order, not in ByteBuffer's
            // default big-endian order.
            ByteBuffer bb = ByteBuffer.wrap(fh).order(ByteOrder.nativeOrder());

            // Header layout used here: int id at offset 0, double version at offset 8 and int
            // payload size at offset 16; the remaining header bytes are not read.
            int dwID = bb.getInt(0);
            if(dwID != ID_ISMODELFILE)
            {
                in.close();
                return ISConstants.ISE_INVALID_FILE;
            }

            // The version also picks the layout: above 1.1 the chunks start 4 bytes in, and above
            // 1.0 joint data carries a parent scale; 1.2 loads, while 1.25 returns
            // ISE_INVALID_VERSION.
            m_dVersion = bb.getDouble(8);
            if(m_dVersion > 1.2/*CURRENT_VERSION*/)
            {
                in.close();
                return ISConstants.ISE_INVALID_VERSION;
            }

            //get the data size
            int iDataSize = bb.getInt(16);
            // Checked before the allocation below, because new byte[-1] throws
            // NegativeArraySizeException, which none of the catch blocks handle.
            if(iDataSize < 0)
            {
                in.close();
                return -2;
            }

            // Read until every byte is in, since a single read call may return fewer bytes than
            // asked; a file shorter than its size gives -2.
            pData = new byte[iDataSize];
            new DataInputStream(in).readFully(pData, 0, iDataSize);

            in.close();

            //the file's been read successfully. Construct the hierarchy

            int dwReadLoc = 0;


            // Chunk fields are read with absolute getInt/getFloat calls at dwReadLoc, so the
            // buffer position matters only for the name read in ConstructFrame.
            ByteBuffer mapped = ByteBuffer.wrap(pData).order(ByteOrder.nativeOrder());


            int dwChunkID;
            int dwChunkSize;

            // One-element array used as an out-parameter, so ConstructFrame can return the new
            // read offset and also hand back the frame it built.
            SFrame[] pCreatedFrame = new SFrame[1];
            SFrame pTmpFrame;

            // Reset before parsing so that a second Load on the same object does not keep the
            // joint flag or the tree from an earlier model.
            m_bHasJoint = false;
            m_pRootFrame = null;

            // Must be set before any ConstructFrame call, since that method reads bRegisterFrames,
            // pAnimMixer and the mesh options from it.
            m_pLoadOptions = pOptions;

            //newer versions have 4 leading bytes before the chunks
            if(m_dVersion > 1.1)
                dwReadLoc = 4;

            // Each top-level chunk is an id, a size and a body of that many bytes; for version 1.2
            // the first id is read at offset 4, otherwise at 0. A size that runs past the array
            // makes an absolute get throw IndexOutOfBoundsException, which becomes -2.
            while(dwReadLoc < iDataSize )
            {
                // Top-level frames are chained as siblings of the root in file order: the first
                // one becomes m_pRootFrame and each later one is linked after the last sibling.
                dwChunkID = mapped.getInt(dwReadLoc);
                dwReadLoc+=4;
                dwChunkSize = mapped.getInt(dwReadLoc);
                dwReadLoc+=4;

                switch(dwChunkID)
                {
                    case ID_FRAME: if(m_pRootFrame != null)
                                   {
                                        pTmpFrame = m_pRootFrame;
                                        while(pTmpFrame.pSibling != null)
                                            pTmpFrame = pTmpFrame.pSibling;

                                        dwReadLoc = ConstructFrame( mapped, dwReadLoc, pCreatedFrame, dwChunkSize);
                                        // Valid offsets after a chunk header are at least 8, so
                                        // any result below 1 can only be an error code, and it is
                                        // returned unchanged.
                                        if(dwReadLoc < 1)
                                        {
                                            return dwReadLoc;
                                        }
                                        pTmpFrame.pSibling = pCreatedFrame[0];
                                    }
                                    else
                                    {
                                        dwReadLoc = ConstructFrame(mapped, dwReadLoc, pCreatedFrame, dwChunkSize );
                                        if(dwReadLoc < 1)
                                        {
                                            return dwReadLoc;
                                        }
                                        m_pRootFrame = pCreatedFrame[0];
                                    }
                                    break;
                    //ADDITIONS FOR ANIMATION SUPPORT
                    case ID_IKJOINT:    if(pOptions.bRegisterFrames == false)
                                        {
                                            // Without frame registration a top-level joint chunk
                                            // is dropped whole, so it never enters the tree and
                                            // does not set m_bHasJoint here.
                                            dwReadLoc+=dwChunkSize;
                                            break;
                                        }

                                        // Linked the same way as ID_FRAME, with the joint appended
                                        // as a sibling after the last top-level frame.
                                        if(m_pRootFrame != null)
                                        {
                                            pTmpFrame = m_pRootFrame;
                                            while(pTmpFrame.pSibling != null)
                                                pTmpFrame = pTmpFrame.pSibling;

                                            dwReadLoc = ConstructFrame( mapped, dwReadLoc, pCreatedFrame, dwChunkSize);
                                            if(dwReadLoc < 1)
                                            {
                                                return dwReadLoc;
                                            }
                                            pTmpFrame.pSibling = pCreatedFrame[0];
                                        }
                                        else
                                        {
                                            dwReadLoc = ConstructFrame(mapped, dwReadLoc, pCreatedFrame, dwChunkSize );
                                            if(dwReadLoc < 1)
                                            {
                                                return dwReadLoc;
                                            }
                                            m_pRootFrame = pCreatedFrame[0];
                                        }
                                        // Set only after the joint subtree was built without
                                        // error.
                                        m_bHasJoint = true;
                                        break;
                    // Unrecognised top-level chunks are stepped over by their declared size.
                    default:    dwReadLoc+= dwChunkSize;
                                break;
                }
            }//while(dwReadLoc < iDataSize )
            // A payload that parses but holds no frame or registered joint counts as a failure.
            if(m_pRootFrame == null)
                return -2;
        }
        catch(IOException ex)
        {
            // An early end of the stream from either readFully lands here.
            return -2;
        }
        catch(Resources.NotFoundException ex)
        {
            return -2;
        }
        catch(IndexOutOfBoundsException ex)
        {
            // Absolute ByteBuffer reads past the limit throw this, so truncated or oversized chunk
            // data gives -2 instead of a crash.
            return -2;
        }



        // An identity parent makes each frame's combined matrix the product of its own chain of
        // local matrices, which means model space.
        CMatrix mTmp = new CMatrix();
        mTmp.Identity();

        // Must come before the skinning steps, because both the influence offsets and
        // SetupBonesForSkinnedMeshes read mCombinedTransformation.
        UpdateMatrices(mTmp);

        //calculate all indexed frames
        GenerateIndexedFrames(m_pRootFrame);

        //if the model has at least one joint - set up all structures for skinning
        if(m_bHasJoint)
        {
            //initialise every influence offset of each mesh with its frame's absolute matrix
	        int dwNum = m_IndexedFrames.size();
	        // m_IndexedFrames was just built from the root, so this walks every frame; each
	        // influence already on a mesh gets its own frame's combined matrix as its joint
	        // offset.
	        for(int i=0; i< dwNum; ++i)
	        {
                CMesh pMesh = m_IndexedFrames.get(i).pMesh;
                if(pMesh != null)
                {
                        for( int j=0; j< pMesh.m_dwNumInfluences; ++j)
                        {
                            pMesh.m_pInfluences[j].mJointOffset.SetTo(m_IndexedFrames.get(i).mCombinedTransformation);
                        }
                }
            }

          // Then each skinned mesh gets one influence per frame, with offsets set to the inverse
          // of the combined matrices.
          SetupBonesForSkinnedMeshes();
        }//if(m_bHasJoint)


        // Bounds are computed in model space with the same identity matrix.
        UpdateBSInfo(mTmp);
        //Count number of meshes
        int dwNum = m_IndexedFrames.size();
        // Frames without meshes are left out, so this can be smaller than GetNumOfFrames.
        m_dwNumMeshes = 0;
        for(int i=0; i< dwNum; ++i)
        {
            if(m_IndexedFrames.get(i).pMesh != null)
                m_dwNumMeshes++;
        }


        // Options are needed only while parsing; the reference is dropped so it is not kept after
        // a successful load.
        m_pLoadOptions = null;
        LoadedMaterials.clear();

        return ISConstants.ISS_SUCCESS;
    }


    //constructFrame constructs an SFrame object and, recursively, its child frames
    protected int ConstructFrame(ByteBuffer mapped, int dwReadLoc, SFrame[] ppFrame, int dwTotalChunk)
    {


        // Parses the dwTotalChunk-byte body of one frame or joint chunk that starts at dwReadLoc,
        // stores the new frame in ppFrame[0] and returns the offset after it, or a value below 1
        // from a nested failure. dwReadInChunk adds 8 plus the declared size for each sub-chunk;
        // for example, a 92-byte body holding a 12-byte name chunk (20 with its header) and a
        // 64-byte matrix chunk (72) ends after those two.
        int dwReadInChunk   = 0;

        // Starts at 40 bytes and is replaced when a name needs at least that much; a 50-byte name
        // gets a 51-byte array.
        byte[] bStr         = new byte[40];
        int     iNumStr;

        // If a frame has more than one transform data chunk, the last one decides both the data
        // and the joint flag passed to the mixer.
        boolean bJointFrame = false;
        SFrameMatData          pFrameData   = null;

        int dwChunkID;
        int dwChunkSize;



        // Links start out null; if no matrix chunk appears, mTransformation keeps whatever the
        // CMatrix constructor gives it.
        ppFrame[0] = new SFrame();    //no mesh
        ppFrame[0].pMesh        = null;
        ppFrame[0].pSibling     = null;
        ppFrame[0].pChild        = null;
        ppFrame[0].mTransformation = new CMatrix();         //loaded
        ppFrame[0].mCombinedTransformation = new CMatrix(); //end result

        SFrame frame = ppFrame[0];


        // Out-slot reused for every child built below; its value is linked into the tree right
        // after each call, before the next call overwrites it.
        SFrame[] pCreatedFrame = new SFrame[1];
        SFrame    pTmpFrame;



        // The counter follows declared sizes, while dwReadLoc follows what each handler actually
        // reads; for the fixed-layout chunks these two can differ when the size field disagrees
        // with the layout.
        while(dwReadInChunk < dwTotalChunk)
        {
            dwChunkID = mapped.getInt(dwReadLoc);
            dwReadLoc+=4;
            dwChunkSize = mapped.getInt(dwReadLoc);
            dwReadLoc+=4;
            // Accounts for the 8-byte id and size header; the body size is added after the switch.
            dwReadInChunk+=8;

            switch(dwChunkID)
            {
                //inner object is a Frame - construct a child frame
                case ID_FRAME:  if(frame.pChild != null)
                                {
                                    // A child is appended after the last existing child, so
                                    // children keep the order they have in the file.
                                    pTmpFrame = frame.pChild;
                                    while(pTmpFrame.pSibling != null)
                                        pTmpFrame = pTmpFrame.pSibling;

                                    dwReadLoc = ConstructFrame(mapped, dwReadLoc, pCreatedFrame, dwChunkSize);
                                    // An error from deeper in the tree is passed straight up; the
                                    // partly built frame is dropped because every caller returns
                                    // at once too.
                                    if(dwReadLoc<1)
                                    {
                                        return dwReadLoc;
                                    }
                                    pTmpFrame.pSibling = pCreatedFrame[0];
                                }
                                else
                                {
                                    dwReadLoc = ConstructFrame( mapped, dwReadLoc, pCreatedFrame, dwChunkSize);
                                    if(dwReadLoc<1)
                                    {
                                        return dwReadLoc;
                                    }
                                    frame.pChild = pCreatedFrame[0];
                                }
                                break;

                //inner object is a Mesh
                case ID_POLYGONMESH: frame.pMesh = new CMesh();

                                        // LoadMesh reads the mesh sub-chunks and returns the next
                                        // offset or an error below 1; a second mesh chunk in the
                                        // same frame replaces the first.
                                        dwReadLoc = frame.pMesh.LoadMesh( mapped, dwReadLoc, dwChunkSize, m_pLoadOptions, m_dVersion);
                                        if(dwReadLoc<1)
                                        {
                                            return dwReadLoc;
                                        }
                                    break;
                //inner object is the read name
                case ID_NAME:   iNumStr = mapped.getInt(dwReadLoc);
                                // Name layout: a 4-byte byte count followed by that many bytes,
                                // with no terminator read from the file.
                                dwReadLoc+=4;
                                // Rejects negative counts and counts that run past the buffer;
                                // with a limit of 100 and dwReadLoc at 96, a count of 5 returns
                                // -2.
                                if(iNumStr < 0 || iNumStr > mapped.limit() - dwReadLoc)
                                {
                                    return -2;
                                }
                                // Grown to count plus one so the zero byte written next still
                                // fits.
                                if(iNumStr >= bStr.length)
                                    bStr = new byte[iNumStr + 1];
                                bStr[iNumStr] = 0;
                                ((Buffer) mapped).position(dwReadLoc);
                                // This relative bulk get reads from the current position, which
                                // the cast call just above sets to dwReadLoc; the cast binds to
                                // Buffer.position(int), so the call does not depend on
                                // ByteBuffer's covariant override.
                                mapped.get(bStr, 0, iNumStr);
                                // Decoded with the platform default charset (UTF-8 on Android);
                                // only the counted bytes are used.
                                frame.name = new String(bStr, 0, iNumStr);
                                dwReadLoc+=iNumStr;
                                break;
                //transformation matrix
                case ID_TRANSFORMATIONMATRIX: frame.mTransformation.m[0] = mapped.getFloat(dwReadLoc);
                                              // The 16 floats are read in file order but stored
                                              // with a stride of 4, so file value k goes to m[(k %
                                              // 4) * 4 + k / 4]; for example, the fifth value (k =
                                              // 4) lands in m[1] and the last one in m[15].
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[4] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[8] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[12] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;

                                              frame.mTransformation.m[1] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[5] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[9] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[13] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;

                                              frame.mTransformation.m[2] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[6] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[10] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[14] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;

                                              frame.mTransformation.m[3] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[7] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[11] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              frame.mTransformation.m[15] = mapped.getFloat(dwReadLoc);
                                              dwReadLoc +=4;
                                              break;
                // Built and linked just like an ID_FRAME child; nested joints are taken whatever
                // bRegisterFrames says, and they set m_bHasJoint.
                case ID_IKJOINT:
                                if(frame.pChild != null)
                                {
                                    pTmpFrame = frame.pChild;
                                    while(pTmpFrame.pSibling != null)
                                        pTmpFrame = pTmpFrame.pSibling;

                                    dwReadLoc = ConstructFrame( mapped, dwReadLoc, pCreatedFrame, dwChunkSize);
                                    if(dwReadLoc<1)
                                    {
                                        return dwReadLoc;
                                    }
                                    pTmpFrame.pSibling = pCreatedFrame[0];
                                }
                                else
                                {
                                    dwReadLoc = ConstructFrame( mapped, dwReadLoc, pCreatedFrame, dwChunkSize);
                                    if(dwReadLoc<1)
                                    {
                                        return dwReadLoc;
                                    }
                                    frame.pChild = pCreatedFrame[0];
                                }
                                m_bHasJoint = true;
                                break;
                case ID_FTRANSFORMATIONDATA:
                            // Frame data is registered as non-joint; the record holds scale,
                            // rotation and its order, translation, scale orient, joint orient and
                            // its order, and rotate-pivot translation.
                            bJointFrame = false;

                            pFrameData = new SFrameMatData();

                            pFrameData.vScale[0] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vScale[1] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vScale[2] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vRotation[0] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vRotation[1] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vRotation[2] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            // Rotation orders are stored as ints and mapped through
                            // CMatrix.IntToRotationOrder.
                            int roIntRot = mapped.getInt(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.roRotation = CMatrix.IntToRotationOrder( roIntRot );
                            pFrameData.vTranslation[0] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vTranslation[1] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vTranslation[2] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vScaleOrient.X = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vScaleOrient.Y = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vScaleOrient.Z = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vJointOrient.X = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vJointOrient.Y = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vJointOrient.Z = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            roIntRot = mapped.getInt(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.roJointOrient = CMatrix.IntToRotationOrder( roIntRot );
                            pFrameData.vRPTranslation.X = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vRPTranslation.Y = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vRPTranslation.Z = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;

                            // Frame records carry no scale-orient order, so XYZ is always used;
                            // vParentScale is not set in this case.
                            pFrameData.roScaleOrient = CMatrix.ERotationOrder.RO_XYZ;

                            break;
                case ID_JTRANSFORMATIONDATA:
                            // Joint record order differs from frame records: scale, scale orient
                            // and its order, rotation and its order, joint orient and its order,
                            // an optional parent scale, then translation.
                            bJointFrame = true;
                            pFrameData = new SFrameMatData();
                            pFrameData.vScale[0] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vScale[1] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vScale[2] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;

                            pFrameData.vScaleOrient.X = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vScaleOrient.Y = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vScaleOrient.Z = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;

                            roIntRot = mapped.getInt(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.roScaleOrient = CMatrix.IntToRotationOrder( roIntRot );

                            pFrameData.vRotation[0] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vRotation[1] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vRotation[2] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;

                            roIntRot = mapped.getInt(dwReadLoc);
                            dwReadLoc+=4;

                            pFrameData.roRotation = CMatrix.IntToRotationOrder( roIntRot );


                            pFrameData.vJointOrient.X = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vJointOrient.Y = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vJointOrient.Z = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;

                            roIntRot = mapped.getInt(dwReadLoc);
                            dwReadLoc+=4;

                            pFrameData.roJointOrient = CMatrix.IntToRotationOrder( roIntRot );



                            // Files of version 1.0 or below have no parent scale field, so it
                            // defaults to 1,1,1 and the translation follows the joint orient order
                            // directly.
                            if(m_dVersion > 1.0)
                            {
                                pFrameData.vParentScale.X = mapped.getFloat(dwReadLoc);
                                dwReadLoc+=4;
                                pFrameData.vParentScale.Y = mapped.getFloat(dwReadLoc);
                                dwReadLoc+=4;
                                pFrameData.vParentScale.Z   = mapped.getFloat(dwReadLoc);
                                dwReadLoc+=4;

                            }
                            else
                                pFrameData.vParentScale.Set( 1.0f, 1.0f, 1.0f );

                            pFrameData.vTranslation[0] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vTranslation[1] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;
                            pFrameData.vTranslation[2] = mapped.getFloat(dwReadLoc);
                            dwReadLoc+=4;

                            // Joint records have no rotate-pivot translation, so it is zeroed.
                            pFrameData.vRPTranslation.Set(0.0f, 0.0f, 0.0f);

                            break;

                // Unknown sub-chunks are skipped by size, which keeps dwReadLoc and dwReadInChunk
                // in step.
                default: dwReadLoc+= dwChunkSize;
                         break;
            }
            // Added for every sub-chunk, including handled ones whose handler already moved
            // dwReadLoc on by itself.
            dwReadInChunk += dwChunkSize;

        }//while(dwReadInChunk < dwTotalChunk)

        //register the frame's matrix with the animation mixer
        if(m_pLoadOptions.bRegisterFrames && pFrameData != null)
        {
            // Only frames with transform data are registered; the name may still be null if the
            // frame had no name chunk.
            m_pLoadOptions.pAnimMixer.RegisterMatrix( frame.name, frame.mTransformation, pFrameData, bJointFrame);
        }
        return dwReadLoc;
    }//ConstructFrame







    //*******************************************************************************
    //  Draw all opaque meshes first, then the meshes with alpha
    //*******************************************************************************
    @Override
    public void DrawMe(CMatrix pMatrix)
    {
        // Each call first recomputes every combined matrix from pMatrix, then makes two passes
        // over the depth-first list: opaque meshes first, then meshes with bHasAlpha, so blended
        // geometry is drawn after everything solid.
        int dwNum = m_IndexedFrames.size();

        //update the transformations
        UpdateFrameMatrices(m_pRootFrame, pMatrix);

        //Opaque faces
        SFrame pFrame;
        for(int i=0; i < dwNum; ++i)
        {
            pFrame = m_IndexedFrames.get(i);
            if(pFrame.pMesh != null)
            {
                if(pFrame.pMesh.bHasAlpha == false)
                    pFrame.pMesh.DrawMe(pFrame.mCombinedTransformation);
            }
        }

        //Alpha faces
        for(int i=0; i < dwNum; ++i)
        {
            // Second pass, in the same frame order as the first, drawing only the alpha meshes.
            pFrame = m_IndexedFrames.get(i);
            if(pFrame.pMesh != null)
            {
                if(pFrame.pMesh.bHasAlpha)
                    pFrame.pMesh.DrawMe(pFrame.mCombinedTransformation);
            }
        }

    }//DrawMe




    //*******************************************************************************
    //  Go through the hierarchy and draw the meshes depending on the bDrawAlpha flag
    //*******************************************************************************
    public void DrawFrameHierarchy( SFrame pBaseFrame, boolean bDrawAlpha, SProgramState ps)
    {
        // Recursive draw of one pass from pBaseFrame; it must be called once with false and once
        // with true to draw everything. It uses the combined matrices as they stand and does not
        // recompute them.
        if(pBaseFrame.pMesh != null)
        {
            if(bDrawAlpha && pBaseFrame.pMesh.bHasAlpha)
                pBaseFrame.pMesh.DrawMe(pBaseFrame.mCombinedTransformation);
            else if(bDrawAlpha == false && pBaseFrame.pMesh.bHasAlpha == false)
                pBaseFrame.pMesh.DrawMe(pBaseFrame.mCombinedTransformation);
        }

        // Siblings are visited before children, so the draw order differs from the child-first
        // order of m_IndexedFrames.
        if(pBaseFrame.pSibling != null)
            DrawFrameHierarchy(pBaseFrame.pSibling, bDrawAlpha, ps);

        if(pBaseFrame.pChild != null)
            DrawFrameHierarchy(pBaseFrame.pChild, bDrawAlpha, ps);
    }




    //*******************************************************************************
    //  Get the sphere encompassing the entire model
    //*******************************************************************************
    //Note: center must be WORLD space
    //        radius is given in world space as well
    @Override
    public void GetBoundingSphere(SBoundingSphere pBS, CMatrix pM)
    {
        // The stored model-space box corners and far point are mapped through pM; the centre is
        // the midpoint of the mapped corners, and the radius is the distance to the mapped far
        // point, times 1.05. With identity, corners (-1,-1,-1) and (1,1,1) and far point (1,1,1),
        // the centre is the origin and the radius is about 1.819.
        CVector3 vMin = new CVector3();
        CVector3 vMax = new CVector3();

        pM.MultiplyV3(m_vMinLimit, vMin, 1.0f);
        pM.MultiplyV3(m_vMaxLimit, vMax, 1.0f);

        //center
        pBS.vCenter.X = (vMax.X + vMin.X) * 0.5f;
        pBS.vCenter.Y = (vMax.Y + vMin.Y) * 0.5f;
        pBS.vCenter.Z = (vMax.Z + vMin.Z) * 0.5f;
        //transformed far point
        pM.MultiplyV3( m_vFarPoint, vMax, 1.0f );

        // vMin is reused here as the vector from the centre to the mapped far point.
        vMin.X = vMax.X - pBS.vCenter.X;
        vMin.Y = vMax.Y - pBS.vCenter.Y;
        vMin.Z = vMax.Z - pBS.vCenter.Z;

        pBS.fRadius = (float)(Math.sqrt(vMin.X*vMin.X + vMin.Y*vMin.Y + vMin.Z*vMin.Z))*1.05f;

    }//GetBoundingSphere





    //*******************************************************************************
    //  Recursively update the CombinedMatices in every node of the hierarchy
    //*******************************************************************************
    public void UpdateMatrices( CMatrix pParentMatrix)
    {
        // Starts at the root, so it needs a model that has loaded; with a null root
        // UpdateFrameMatrices throws NullPointerException.
        UpdateFrameMatrices(m_pRootFrame, pParentMatrix);

    }//UpdateMatrices



    //*******************************************************************************
    //  Calculate each frame's combined matrix
    //*******************************************************************************
    public void UpdateFrameMatrices(SFrame pBaseFrame, CMatrix pParentMatrix)
    {
        //calculate this frame's absolute transformation
        // 该句语义是：将pBaseFrame的mTransformation矩阵乘以pParentMatrix矩阵取得的值置入
        // pBaseFrame的mCombinedTransformation矩阵
        pBaseFrame.mTransformation.Multiply(pParentMatrix, pBaseFrame.mCombinedTransformation);

        //put all siblings the same absolute location
        // 平行同行者与自身置于同一矩阵
        if(pBaseFrame.pSibling != null)
            UpdateFrameMatrices(pBaseFrame.pSibling, pParentMatrix);

        //change the parent matrix for all children
        // 外层递归调用父子继承矩阵
        if(pBaseFrame.pChild != null)
            UpdateFrameMatrices(pBaseFrame.pChild, pBaseFrame.mCombinedTransformation);

    }//UpdateFrameMatrices




    //*******************************************************************************
    //  Sync the matrices with their influences (only present in skinned models)
    //*******************************************************************************
    public void UpdateBlendMatrices( )
    {
        // Lets every mesh refresh its own blend matrices; frames without meshes are skipped.
        int dwNum = m_IndexedFrames.size();
        for(int i=0; i < dwNum; ++i)
        {
            if(m_IndexedFrames.get(i).pMesh != null)
                m_IndexedFrames.get(i).pMesh.UpdateBlendMatrices();
        }
    }//UpdateBlendMatrices



    //*******************************************************************************
    //  Create the plain structure of all frames
    //*******************************************************************************
    public void GenerateIndexedFrames(SFrame pBaseFrame)
    {
        // The list is cleared only when the walk starts at the root, so a call on any other frame
        // appends to the existing list.
        if(pBaseFrame == m_pRootFrame)
            m_IndexedFrames.clear();

        // Pre-order walk: a frame, then its whole child subtree, then its siblings; root R with
        // child A (which has child A1) and sibling S gives R, A, A1, S.
        m_IndexedFrames.add(pBaseFrame);

        if(pBaseFrame.pChild != null)
            GenerateIndexedFrames(pBaseFrame.pChild);

        if(pBaseFrame.pSibling != null)
            GenerateIndexedFrames(pBaseFrame.pSibling);

    }//GenerateIndexedFrames


    //*******************************************************************************
    //  Modify the matrices so they can influence the meshes correctly
    //*******************************************************************************
    public void SetupBonesForSkinnedMeshes()
    {
        //calculate skeleton structure for all hierarchy
        int dwNum = m_IndexedFrames.size();

        SFrame pOutFrame;
        SFrame pFrame;
        // One SInfluence instance is refilled and passed to SetInfluence for every frame and every
        // skinned mesh.
        SInfluence infl = new SInfluence();

        // Every skinned mesh gets one influence per frame in the list, including frames that carry
        // no mesh, so it needs GenerateIndexedFrames and current combined matrices first.
        for(int i = 0; i < dwNum; ++i)
        {
            pOutFrame = m_IndexedFrames.get(i);

            if(pOutFrame.pMesh != null)
            {
                if(pOutFrame.pMesh.IsSkinned())
                {
                    //for each frame: set the joint structure on the mesh
                    for(int j=0; j < dwNum; ++j)
                    {
                        pFrame = m_IndexedFrames.get(j);

                        infl.name = pFrame.name;
                        // pJoint refers to the frame's live combined matrix object, not to a copy
                        // of its current values.
                        infl.pJoint = pFrame.mCombinedTransformation;

                        //transform the absolute matrix into the offset matrix
                        //Note: mCombineTransformation is inversed to get the mOffset for skeletons
                        pFrame.mCombinedTransformation.Inverse(infl.mJointOffset);


                        // The offset is the inverse of the pose the combined matrix holds at this
                        // moment, which right after Load is the model-space pose from the identity
                        // parent.
                        pOutFrame.pMesh.SetInfluence(infl);
                    }

                }//if is skinned
            }//if mesh

        }//for every frame

    }//SetupBonesForSkinnedMeshes




    //*******************************************************************************
    //  Get Material in all frames
    //*******************************************************************************
    @Override
    public void GetMaterials( CMaterial[] ppMtls)
    {
        int dwNum = m_IndexedFrames.size();
        // Each mesh writes its materials from dwStartIndex and returns the next free index, so the
        // array is filled in depth-first frame order and must be large enough for all of them.
        int dwStartIndex = 0;

        for(int i=0; i < dwNum; ++i)
        {
            if(m_IndexedFrames.get(i).pMesh != null)
                dwStartIndex =  m_IndexedFrames.get(i).pMesh.GetMaterials(ppMtls, dwStartIndex);
        }

    }//GetMaterials



    //*******************************************************************************
    //  Set Material in all frames
    //*******************************************************************************
    @Override
    public void SetMaterials( final CMaterial[] ppMtls)
    {
        // Reads the array with the same running index and frame order that GetMaterials uses, so
        // an array filled by GetMaterials maps back onto the same meshes.
        int dwNum = m_IndexedFrames.size();
        int dwStartIndex = 0;

        for(int i=0; i < dwNum; ++i)
        {
            if(m_IndexedFrames.get(i).pMesh!=null)
                dwStartIndex = m_IndexedFrames.get(i).pMesh.SetMaterials(ppMtls, dwStartIndex);
        }
    }//SetMaterials


    //*******************************************************************************
    //  Replace all meshes of pMtl1 with pMtl2
    //*******************************************************************************
    @Override
    public void ReplaceMaterial(CMaterial pMtl1, CMaterial pMtl2)
    {
        // Passed on to every mesh, so each mesh does its own replacement.
        int dwNum = m_IndexedFrames.size();

        for(int i=0; i < dwNum; ++i)
        {
            if(m_IndexedFrames.get(i).pMesh != null)
                m_IndexedFrames.get(i).pMesh.ReplaceMaterial(pMtl1, pMtl2);
        }
    }


    //*******************************************************************************
    //  Check if the model uses this material
    //*******************************************************************************
    @Override
    public boolean UseMaterial(CMaterial pMtl)
    {
        // Stays false for a model with no meshes.
        boolean bRet = false;

        int dwNum = m_IndexedFrames.size();

        for(int i=0; i < dwNum; ++i)
        {
            if(m_IndexedFrames.get(i).pMesh != null)
            {
                // Returns at the first mesh that reports the material; later meshes are not asked.
                bRet = m_IndexedFrames.get(i).pMesh.UseMaterial(pMtl);

                if(bRet)
                   return bRet;
            }
        }
        return bRet;

    }//UseMaterial




    //*******************************************************************************
    //  Check if the model has alpha in any of its meshes
    //*******************************************************************************
    @Override
    public boolean HasAlpha()
    {
        // Asks each mesh's HasAlpha method and stops at the first true.
        int dwNum = m_IndexedFrames.size();

        for(int i = 0; i < dwNum; ++i)
        {
            if(m_IndexedFrames.get(i).pMesh != null)
            {
                if(m_IndexedFrames.get(i).pMesh.HasAlpha())
                    return true;
            }
        }

        return false;

    }//HasAlpha




    /**
     * Returns the first top-level frame; any other top-level frames follow it through pSibling.
     */
    public SFrame GetRootFrame()
    {
        return m_pRootFrame;
    }//GetRootFrame

    /**
     * Case-insensitive search in depth-first list order that returns the first match; frames whose
     * name is null never match, and a null fname throws NullPointerException.
     */
    public SFrame GetFrameByName(String fname)
    {
        int dwNum = m_IndexedFrames.size();
        for(int i = 0; i < dwNum; ++i)
        {
            if( fname.equalsIgnoreCase(m_IndexedFrames.get(i).name) )
                return m_IndexedFrames.get(i);
        }

        return null;
    }//GetFrameByName

    public SFrame GetFrameByIndex(int dwIndex)
    {
        // Indices follow GenerateIndexedFrames order; an index of size() or more gives null rather
        // than an exception.
        if (dwIndex >= m_IndexedFrames.size())
          return null;

        return m_IndexedFrames.get(dwIndex);

    }//GetFrameByIndex


    /**
     * Case-insensitive match on each mesh's cName in depth-first frame order; frames without a
     * mesh are skipped.
     */
    public CMesh GetMeshByName(String mName)
    {
        CMesh pMesh;

        int dwNum = m_IndexedFrames.size();
        for(int i = 0; i < dwNum; ++i)
        {
            pMesh = m_IndexedFrames.get(i).pMesh;

			if ( pMesh != null && pMesh.cName.equalsIgnoreCase(mName))
			  return pMesh;
        }

		return null;
    }//GetMeshByName


    //*******************************************************************************
    //  Recalculate the bounding sphere of the model
    //*******************************************************************************
    public void UpdateBSInfo( CMatrix pMatrix)
    {
        // Two passes over the meshes: the first merges their transformed limits into one box, and
        // the second keeps the far point that lies farthest from the box centre. With no meshes,
        // the cached limits and far point keep their previous values.
        boolean bFirst = true;

        int dwNum = m_IndexedFrames.size();
        // Recomputes the combined matrices under pMatrix, so later readers of
        // mCombinedTransformation see this pose until the next update.
        UpdateFrameMatrices(m_pRootFrame, pMatrix);

        //accumulate the limits of all meshes
        for(int i = 0; i < dwNum; ++i)
        {
            SFrame pFrame = m_IndexedFrames.get(i);
            if(pFrame.pMesh != null)
            {
                // The first mesh fills the limits directly, so earlier contents never take part in
                // the union.
                if(bFirst)
                {
                    pFrame.pMesh.GetLimits(pFrame.mCombinedTransformation, m_vMinLimit, m_vMaxLimit);
                    bFirst = false;
                }
                else
                {
                    CVector3 v1 = new CVector3();
                    CVector3 v2 = new CVector3();

                    pFrame.pMesh.GetLimits(pFrame.mCombinedTransformation, v1, v2);

                    // Per-axis union; for example, x ranges 0..2 and -4..1 merge to -4..2.
                    if(v2.X > m_vMaxLimit.X)
                        m_vMaxLimit.X = v2.X;
                    if(v1.X < m_vMinLimit.X)
                        m_vMinLimit.X = v1.X;
                    if(v2.Y > m_vMaxLimit.Y)
                        m_vMaxLimit.Y = v2.Y;
                    if(v1.Y < m_vMinLimit.Y)
                        m_vMinLimit.Y = v1.Y;
                    if(v2.Z > m_vMaxLimit.Z)
                        m_vMaxLimit.Z = v2.Z;
                    if(v1.Z < m_vMinLimit.Z)
                        m_vMinLimit.Z = v1.Z;
                }
            }
        }

        //in local model space: get the max point with respect to the geometric model's centre
        CVector3 vCenter = new CVector3();

        // Box midpoint; for x from -4 to 2 the centre x is -1.
        vCenter.X = (m_vMinLimit.X + m_vMaxLimit.X) * 0.5f;
        vCenter.Y = (m_vMinLimit.Y + m_vMaxLimit.Y) * 0.5f;
        vCenter.Z = (m_vMinLimit.Z + m_vMaxLimit.Z) * 0.5f;

        bFirst = true;
        for(int i = 0; i < dwNum; ++i)
        {
            SFrame pFrame = m_IndexedFrames.get(i);
            if(pFrame.pMesh != null)
            {
                if(bFirst)
                {
                    // Each mesh returns its own point farthest from the shared centre, using its
                    // frame's combined matrix.
                    pFrame.pMesh.GetFarPoint( pFrame.mCombinedTransformation, vCenter, m_vFarPoint);
                    bFirst = false;
                }
                else
                {
                    CVector3 vTmp = new CVector3();

                    pFrame.pMesh.GetFarPoint( pFrame.mCombinedTransformation, vCenter, vTmp);
                    float x = vTmp.X - vCenter.X;
                    float y = vTmp.Y - vCenter.Y;
                    float z = vTmp.Z - vCenter.Z;

                    float fTmpDist = (float)Math.sqrt(x*x + y*y + z*z);
                    x = m_vFarPoint.X - vCenter.X;
                    y = m_vFarPoint.Y - vCenter.Y;
                    z = m_vFarPoint.Z - vCenter.Z;

                    float fFarDist = (float)Math.sqrt(x*x + y*y + z*z);

                    // A strictly greater distance is needed to replace the point, so on a tie the
                    // earlier mesh in list order is kept.
                    if(fTmpDist>fFarDist)
                    {
                        m_vFarPoint.X = vTmp.X;
                        m_vFarPoint.Y = vTmp.Y;
                        m_vFarPoint.Z = vTmp.Z;
                    }
                }
            }
        }
    }//UpdateBSInfo




    //*******************************************************************************
    //  Transform the bounds and return the transformed far point
    //*******************************************************************************
    public CVector3 GetLimits( CMatrix pM, CVector3 pMin, CVector3 pMax)
    {
        // Maps the cached corners and far point through pM; each corner is mapped on its own, so
        // under a rotation the results are two mapped corners, not a box recomputed around the
        // model.
        CVector3 vFar = new CVector3();

        pM.MultiplyV3( m_vMinLimit, pMin, 1.0f);
        pM.MultiplyV3( m_vMaxLimit, pMax, 1.0f);
        pM.MultiplyV3( m_vFarPoint, vFar, 1.0f);

        return vFar;
    }



    //*******************************************************************************
    //  Normalize all normals
    //*******************************************************************************
    public void NormalizeNormals()
    {
        // Passed on to every mesh that exists.
        int dwNum = m_IndexedFrames.size();

        for(int i=0; i<dwNum; ++i)
        {
            CMesh pMesh = m_IndexedFrames.get(i).pMesh;
            if(pMesh != null)
            {
                pMesh.NormalizeNormals();
            }
        }
    }//NormalizeNormals





    /**
     * Counts every frame in the depth-first list, including frames with no mesh.
     */
    public int GetNumOfFrames()
    {
        return m_IndexedFrames.size();
    }

    /**
     * Sum of the face counts of every mesh.
     */
    public int GetNumOfFaces()
    {
        int dwNumFaces = 0;
        int dwNum = m_IndexedFrames.size();

        for(int i=0; i< dwNum; ++i)
        {
            if(m_IndexedFrames.get(i).pMesh != null)
                dwNumFaces+=m_IndexedFrames.get(i).pMesh.GetNumFaces();
        }
        return dwNumFaces;
    }

    /**
     * Sum of the vertex counts of every mesh.
     */
    public int GetNumOfVertices()
    {
        int dwNumVertices = 0;
        int dwNum = m_IndexedFrames.size();

        for(int i=0; i< dwNum; ++i)
        {
            if(m_IndexedFrames.get(i).pMesh != null)
                dwNumVertices += m_IndexedFrames.get(i).pMesh.GetNumVertices();
        }
        return dwNumVertices;
    }

    /**
     * Value cached by the last successful Load, not a fresh count.
     */
    public int GetNumOfMeshes()
    {
        return m_dwNumMeshes;
    }

    /**
     * Sum of the per-mesh material counts, in the same meshes that GetMaterials walks.
     */
    public int GetNumMaterials()
    {
        int dwNumMats = 0;
        int dwNum = m_IndexedFrames.size();

        for(int i=0; i< dwNum; ++i)
        {
            if(m_IndexedFrames.get(i).pMesh != null)
                dwNumMats+=m_IndexedFrames.get(i).pMesh.GetNumMaterials();
        }
        return dwNumMats;
    }

    // shared scratch triangle for the intersection queries
    private static CVector3 triangle[] = { new CVector3(), new CVector3(), new CVector3() };

    /**
     * Ray test against each mesh with bAcceptCD; when bLocal is set, a null matrix is passed so
     * each mesh is tested in its own space, otherwise in combined space. Keeps the hit with the
     * smallest absolute distance, including hits behind the origin: hits at -3 and 5 give -3.
     * Returns true if any mesh reported a hit.
     */
    public boolean NearestIntersect( CVector3 pRayPos, CVector3 pRayDir, float[] pfDist, CVector3[] pTri, boolean bLocal)
    {
        SFrame pFrame;

        boolean bRet = false;


	    CMatrix m;
        float[] fDist = new float[1];

        // Hits whose absolute distance is 100000 or more are not recorded, though the method still
        // returns true for them.
        pfDist[0] = 100000.0f;

        int dwNum = m_IndexedFrames.size();

        if(pTri != null)
        {
            for(int i = 0; i < dwNum; ++i)
            {

                pFrame = m_IndexedFrames.get(i);

                if(pFrame.pMesh != null && pFrame.pMesh.bAcceptCD)
                {
                    if(bLocal)
                        m = null;
                    else
                        m = pFrame.mCombinedTransformation;


                    // The meshes write into the shared static triangle, so the winning triangle is
                    // copied into pTri before the next mesh overwrites it.
                    if(pFrame.pMesh.NearestIntersect( pRayPos, pRayDir, m, fDist, triangle))
                    {
                        if( Math.abs(fDist[0]) < Math.abs(pfDist[0]))
                        {
                            pfDist[0] = fDist[0];


                            // Every element of pTri must already hold a CVector3, because SetTo
                            // copies into the existing objects.
                            pTri[0].SetTo(triangle[0]);
                            pTri[1].SetTo(triangle[1]);
                            pTri[2].SetTo(triangle[2]);


                        }


                        // Set for every reported hit, even one that did not beat the current best.
                        bRet = true;

                    }

                }//if mesh

            }//for I
        }
        else    //if ptri == null
        {
		    // Same search without collecting triangles, for callers that need only the distance.
		    for(int i = 0; i < dwNum; ++i)
            {
                pFrame = m_IndexedFrames.get(i);

                if(pFrame.pMesh != null && pFrame.pMesh.bAcceptCD)
                {
                    if(bLocal)
                        m = null;
                    else
                        m = pFrame.mCombinedTransformation;


                    if(pFrame.pMesh.NearestIntersect( pRayPos, pRayDir, m, fDist, null))
                    {
						if( Math.abs(fDist[0]) < Math.abs(pfDist[0]))
							pfDist[0] = fDist[0];
						bRet = true;

                    }

                }//if mesh

            }//for I
        }

        return bRet;

    }//NearestIntersect


    /**
     * Like NearestIntersect, but prefers hits in front of the ray: a positive distance replaces
     * the current one when it is smaller or when the current one is negative. Hits at -2 and 4
     * give 4, while a single hit at -2 leaves 100000 and still returns true.
     */
    public boolean NearestIntersectPos( CVector3 pRayPos, CVector3 pRayDir, float[] pfDist, CVector3[] pTri, boolean bLocal)
    {
        SFrame pFrame;

        boolean bRet = false;
	    CMatrix m;
        float[] fDist = new float[1];

        // Starts at 100000, which any positive hit closer than that replaces.
        pfDist[0] = 100000.0f;

        int dwNum = m_IndexedFrames.size();

        if(pTri != null)
        {
            for(int i = 0; i < dwNum; ++i)
            {

                pFrame = m_IndexedFrames.get(i);

                if(pFrame.pMesh != null && pFrame.pMesh.bAcceptCD)
                {
                    if(bLocal)
                        m = null;
                    else
                        m = pFrame.mCombinedTransformation;


                    // Tested against the shared static triangle, which is copied out only when
                    // this hit becomes the current best.
                    if(pFrame.pMesh.NearestIntersectPos( pRayPos, pRayDir, m, fDist, triangle))
                    {

                        if(fDist[0] > 0.0f)
                        {
                            // For example, hits at 7 and then 3 leave 3, and a later hit at 5
                            // leaves it at 3.
                            if( fDist[0] < pfDist[0] || pfDist[0] < 0.0f)
                            {
                                pfDist[0] = fDist[0];

                                pTri[0].SetTo(triangle[0]);
                                pTri[1].SetTo(triangle[1]);
                                pTri[2].SetTo(triangle[2]);
                            }
                        }
                        else if(fDist[0] > pfDist[0])
                        {
                            // A non-positive hit is taken only when it is greater than the current
                            // stored distance.
                            pfDist[0] = fDist[0];

                            pTri[0].SetTo(triangle[0]);
                            pTri[1].SetTo(triangle[1]);
                            pTri[2].SetTo(triangle[2]);
                        }

                        bRet = true;

                    }

                }//if mesh


            }//for I
        }
        else    //if ptri == null
        {
		    for(int i = 0; i < dwNum; ++i)
            {
                pFrame = m_IndexedFrames.get(i);

                if(pFrame.pMesh != null && pFrame.pMesh.bAcceptCD)
                {
                    if(bLocal)
                    {
                        m = null;
                    }
                    else
                    {
                        m = pFrame.mCombinedTransformation;
                    }

                    // Same selection rules as the branch above, with no triangle output.
                    if(pFrame.pMesh.NearestIntersectPos( pRayPos, pRayDir, m, fDist, null))
                    {
                        if(fDist[0] > 0.0f)
                        {
                            if( fDist[0] < pfDist[0] || pfDist[0] < 0.0f)
                                pfDist[0] = fDist[0];
                        }
                        else if(fDist[0] > pfDist[0])
                        {
                            pfDist[0] = fDist[0];
                        }
						bRet = true;

                    }

                }//if mesh

            }//for I
        }

        return bRet;

    }//NearestIntersectPos

}//End C3DModel
