/*
 * Builds small model, animation, scene-graph and texture files as byte arrays with the bytes and
 * chunk helpers, feeds them to the engine's loaders, and checks each loader's return code and what
 * it read back. A return of 1 is taken as success and anything below 1 as refusal. Inputs come
 * either from a plain ByteArrayInputStream or from trickle, which hands out at most three bytes
 * per read. Before each test, Robolectric's BitmapFactory is set to reject bytes that are not a
 * real image, so texture decoding can fail.
 */
package com.seldedor.android.colony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.seldedor.android.is.C3DModel;
import com.seldedor.android.is.CAnimationSet;
import com.seldedor.android.is.CDirectedGraph;
import com.seldedor.android.is.CMatrix;
import com.seldedor.android.is.CMesh;
import com.seldedor.android.is.CSimpleDraw;
import com.seldedor.android.is.CTexture;
import com.seldedor.android.is.SBoundingSphere;
import com.seldedor.android.is.SLoadModelOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The engine's loaders on small files built here in the layouts of shared FORMATS.md. */
@RunWith(RobolectricTestRunner.class)
public class EngineLoadTest
{
	/** Ints, floats, doubles, int and float arrays, strings and bytes, in the device's byte order. */
	private static byte[] bytes(Object... parts)
	{
		// The buffer is fixed at 4096 bytes, so all parts together must fit; writing more throws
		// BufferOverflowException.
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.nativeOrder());
		for(Object p : parts)
		{
			// The boxed literal's type picks the width written: 0 writes a 4-byte int, 1.0 an
			// 8-byte double, and 1f a 4-byte float.
			if(p instanceof Integer) b.putInt((Integer) p);
			else if(p instanceof Float) b.putFloat((Float) p);
			else if(p instanceof Double) b.putDouble((Double) p);
			else if(p instanceof int[]) for(int i : (int[]) p) b.putInt(i);
			else if(p instanceof float[]) for(float f : (float[]) p) b.putFloat(f);
			else if(p instanceof String) b.put(((String) p).getBytes());
			else b.put((byte[]) p);
		}
		// The array is cut at position, so only the written bytes are returned and none of the
		// unused capacity.
		return Arrays.copyOf(b.array(), b.position());
	}

	private static byte[] chunk(int id, Object... parts)
	{
		byte[] payload = bytes(parts);
		// A chunk is its id, then the payload's byte length, then the payload; chunk(id, 5) is 12
		// bytes with length 4.
		return bytes(id, payload.length, payload);
	}

	/** A model file: one frame a mesh, each frame with the identity matrix and one material. */
	private static byte[] model(int[] face, float[]... meshes)
	{
		Object[] frames = new Object[meshes.length];
		for(int i = 0; i < meshes.length; ++i)
		{
			// The points chunk stores the point count as length / 3, so nine floats give 3 points;
			// the face chunk stores the index count before the indices.
			byte[] mesh = chunk(0x10AC0001, chunk(0x10AC0002, meshes[i].length / 3, meshes[i]), chunk(0x10AC0003, 1, face.length, face),
					chunk(0x10AC0008, 1, 1, 0, 1, "m", new byte[68]));
			// Each frame wraps a 16-float identity matrix chunk ahead of its mesh chunk.
			frames[i] = chunk(0x10AC0004, chunk(0x10AC0005, new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}), mesh);
		}
		byte[] payload = bytes(frames);
		// The header records the payload's byte length just before it, as chunk does; a model with
		// no meshes gets an empty payload.
		return bytes(0x10AC0000, 0, 1.0, payload.length, 0, payload);
	}

	private static final int[] TRIANGLE = {0, 1, 2};

	private static int load(C3DModel m, InputStream in)
	{
		return m.Load(in, new SLoadModelOptions());
	}

	private static byte[] animation(Object... tracks)
	{
		byte[] data = bytes(tracks);
		return bytes(0x10AC0010, 0, 1.0, data.length, 1, data);
	}

	/** A named frame animation with keys on translate x: all their times, then all their values. */
	private static byte[] track(String name, float... keys)
	{
		// The key count is keys.length / 2: track("a", 0, 1, 5, 6) gives two keys at times 0 and 1
		// with values 5 and 6.
		return chunk(0x10AC0011, name.length(), name, chunk(0x10AC0012, 0, keys.length / 2, keys));
	}

	/** A texture file with a layer for each image's bytes, encoded as the loader expects. */
	private static byte[] texture(byte[]... images)
	{
		Object[] layers = new Object[2 * images.length];
		for(int l = 0; l < images.length; ++l)
		{
			// This changes the caller's arrays in place, and each byte wraps modulo 256; byte 10
			// gains 100, and byte 20 gains 400, which wraps to 144.
			for(int i = 0; i < Math.min(100, images[l].length); ++i)
				images[l][i] += i * i;
			layers[2 * l] = images[l].length;
			layers[2 * l + 1] = images[l];
		}
		// The header is the text tag, one zero byte, three fields, and the layer count, followed
		// by each layer's length and bytes.
		return bytes("IS Texture File", new byte[1], 1, 0, 0f, images.length, bytes(layers));
	}

	private static byte[] png()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 2x2 bitmap compressed to PNG gives bytes the decoder accepts, unlike the zero bytes
		// used for the failing case.
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A stream that gives at most three bytes a read, as a compressed asset may. */
	private static InputStream trickle(byte[] data)
	{
		// FilterInputStream's read(byte[]) calls read(b, 0, b.length), so that form is capped by
		// the override too.
		return new FilterInputStream(new ByteArrayInputStream(data))
		{
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				// Near the end the inner stream may give fewer than 3 bytes, or -1 once it is
				// drained, so a loader must loop until it has its bytes.
				return super.read(b, off, Math.min(len, 3));
			}
		};
	}

	@Before
	public void bytesThatAreNoImageDecodeToNull()
	{
		// As on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	@Test
	public void modelBoundsReachTheFartherOfTwoMeshes()
	{
		C3DModel m = new C3DModel();
		assertEquals(1, load(m, new ByteArrayInputStream(model(TRIANGLE, new float[] {0, 1, 0, 1, 0, 0, 1, 1, 0}, new float[] {20, 5, 0, 19, 5, 0, 20, 4, 0}))));
		CMatrix identity = new CMatrix();
		identity.Identity();
		SBoundingSphere bs = new SBoundingSphere();
		// The farthest corner lies sqrt(100 + 6.25), about 10.308, from the centre, and with the
		// 1.05 factor the radius is about 10.823.
		m.GetBoundingSphere(bs, identity);
		// The box's centre is 10, 2.5, 0; the second mesh's corner 20, 5, 0 is the farthest point.
		assertEquals(Math.sqrt(100 + 6.25) * 1.05, bs.fRadius, 1e-3);
	}

	@Test
	public void modelWithoutFramesOrWithATwoCornerFaceIsRefused()
	{
		// The first model has no meshes, so it has no frames; the second has a face of two
		// indices. Both are refused.
		assertTrue(load(new C3DModel(), new ByteArrayInputStream(model(TRIANGLE))) < 1);
		assertTrue(load(new C3DModel(), new ByteArrayInputStream(model(new int[] {0, 1}, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}))) < 1);
	}

	@Test
	public void meshSphereFollowsTheMatrixAndInfluencesAreFoundByName()
	{
		CMesh mesh = new CMesh();
		mesh.Create(3, 1, 1);
		mesh.SetPoints(new float[] {0, 0, 0, 2, 0, 0, 0, 2, 0});
		CMatrix m = new CMatrix();
		m.Identity();
		// The sphere is computed once with the identity matrix. The points span 0..2 in x and y,
		// so the centre is 1, 1 and the radius is sqrt(2); moving by 10 then gives a centre x of
		// 11.
		mesh.UpdateBSInfo(m);
		m.Translation(10, 0, 0);
		SBoundingSphere bs = new SBoundingSphere();
		mesh.GetBoundingSphere(bs, m);
		assertEquals(11, bs.vCenter.X, 1e-4);
		assertEquals(Math.sqrt(2) * 1.05, bs.fRadius, 1e-4);

		mesh.ToSkinnedMesh(1, 1);
		mesh.SetInfluenceNames(new String[] {"joint2"});
		// The name is built at run time, so it is a different String object from "joint2"; the
		// lookup has to compare contents, not references.
		assertNotNull(mesh.GetInfluenceByName(new StringBuilder("joint").append(2).toString()));
	}

	@Test
	public void animationNamedTwiceKeepsTheKeysOfBoth()
	{
		CAnimationSet set = new CAnimationSet();
		// Both tracks are named "a" and merge into one animation with keys at times 0 and 2, so
		// the total time is 2.
		assertEquals(1, set.Load(new ByteArrayInputStream(animation(track("a", 0, 1), track("a", 2, 1)))));
		assertEquals(1, set.GetNumFrameAnimations());
		assertEquals(2, set.GetNumKeys());
		assertEquals(2f, set.GetTotalAnimTime(), 0f);
	}

	@Test
	public void textureThatFailsToDecodeLeavesNoLevelsAndLoadsAfresh()
	{
		CTexture t = new CTexture();
		// Eight zero bytes do not decode while invalid image data is disallowed, so the load fails
		// and leaves no levels.
		assertTrue(t.CreateFromFile(new ByteArrayInputStream(texture(new byte[8]))) < 1);
		assertEquals(0, t.GetNumOfAnimLevels());
		t.Set(0);
		assertEquals(1, t.CreateFromFile(new ByteArrayInputStream(texture(png()))));
	}

	@Test
	public void linesFewerThanSix()
	{
		assertEquals(1, new CSimpleDraw().ToLines(2));
	}

	/** Models, animations, level graphs and textures read from a stream that gives few bytes a read. */
	@Test
	public void loadersReadStreamsThatGiveAFewBytesARead()
	{
		assertEquals(1, load(new C3DModel(), trickle(model(TRIANGLE, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}))));

		CAnimationSet set = new CAnimationSet();
		// The keys are at times 0 and 1, so the total time is 1 whatever the values 5 and 6.
		assertEquals(1, set.Load(trickle(animation(track("a", 0, 1, 5, 6)))));
		assertEquals(1f, set.GetTotalAnimTime(), 0f);

		CDirectedGraph graph = new CDirectedGraph();
		byte[] nodes = chunk(0x10AC0021, 1, new byte[60], 7, 0, 0, 1f, 2f, 3f, new byte[48], new byte[2], 0);
		// The test expects the third of the floats 1, 2, 3 written in the node chunk to come back
		// as the node's Z.
		assertEquals(1, graph.LoadFromSceneFile(trickle(bytes(0x10AC0020, 0, 2.0, nodes.length, 0, nodes))));
		assertEquals(1, graph.GetNumOfNodes());
		assertEquals(3f, graph.GetNode(0).vPosition.Z, 0f);

		CTexture t = new CTexture();
		// Each png() call makes its own array, so the in-place changes in texture touch each image
		// only once; two images give two levels.
		assertEquals(1, t.CreateFromFile(trickle(texture(png(), png()))));
		assertEquals(2, t.GetNumOfAnimLevels());
	}
}
