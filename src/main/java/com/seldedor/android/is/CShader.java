/*
 * Compiles one OpenGL ES shader object from source, as a vertex or fragment shader, and keeps its
 * handle until Release deletes it. Once a shader has compiled, further create calls return false
 * until Release. On compile failure the info log goes to strShaderError, the shader object is
 * deleted and bCreated stays false, so another attempt is allowed.
 */
package com.seldedor.android.is;

import android.opengl.GLES20;

public class CShader
{
    // Info log of the last failed compilation
    public String strShaderError;

    protected int   shaderID   = 0;
    protected boolean bCreated = false;

    public int GetShaderID()
    {
        return shaderID;
    }

    public boolean CreateVertexShader(String shaderCode)
    {
        if (bCreated)
        {
            return false;
        }

        return Create(GLES20.GL_VERTEX_SHADER, shaderCode);
    }



    public boolean CreatePixelShader(String shaderCode)
    {
        if (bCreated) return false;

        return Create(GLES20.GL_FRAGMENT_SHADER, shaderCode);
    }

    public void Release()
    {
        if (bCreated)
        {
            GLES20.glDeleteShader(shaderID);
            bCreated = false;
            shaderID = 0;
        }
    }

    protected boolean Create(int type, String shaderCode)
    {
        boolean bOk = false;

        // glCreateShader returns 0 when it fails, in which case nothing is compiled and false is
        // returned.
        shaderID = GLES20.glCreateShader(type);
        if (shaderID != 0)
        {
            GLES20.glShaderSource(shaderID, shaderCode);
            GLES20.glCompileShader(shaderID);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderID, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0)
            {
                strShaderError = GLES20.glGetShaderInfoLog(shaderID);

                GLES20.glDeleteShader(shaderID);
            }
            else
            {
                bOk = true;
                bCreated = true;
            }
        }

        return bOk;
    }
}
