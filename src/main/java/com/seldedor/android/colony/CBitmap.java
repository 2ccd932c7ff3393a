/*
 * Provides an off-screen ARGB drawing surface: Create allocates a bitmap with a canvas, and the
 * draw methods render images and text onto it. All instances share one static Paint, so colour and
 * text settings made through any instance apply to later draws on every instance. Create must run
 * once before SetAntiAlias or the paint setters are used, because they use that Paint directly.
 * CreateFromResource loads an image without a canvas, so only instances made by Create can be
 * drawn onto.
 */
package com.seldedor.android.colony;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CBitmap 
{ 
	public Bitmap			bitmap = null; 
	protected Canvas		m_canvas = null; 
	protected static Paint			m_paint = null;

	/**
	 * m_paint stays null until the first Create call.
	 */
	public static void SetAntiAlias(boolean bAntiAlias) { m_paint.setAntiAlias(bAntiAlias);  }
	
	// DESTROY
	public void Cleanup()
	{
		if ( bitmap != null )
		{
			// Recycling frees the pixel memory. The canvas is dropped too because it targets the
			// recycled bitmap.
			bitmap.recycle();
			bitmap = null;
			m_canvas = null;
		}
	}
	
	// CREATE
	public int Create(int width, int height)
	{
			
		if ( m_paint == null )
		{
			m_paint = new Paint();
			m_paint.setFilterBitmap(true);
		}
		
		// ARGB_8888 takes 4 bytes per pixel, so an 800x480 bitmap needs 1,536,000 bytes.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if ( bitmap == null ) return -8;
		
		m_canvas = new Canvas(bitmap);
		
		return 1;
	}
	
	// CREATE
	public int CreateFromResource(Context context, int resID)
	{
		// Refuses to replace an existing bitmap; call Cleanup first.
		if ( bitmap != null ) return -10;
	
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		 // With inScaled off, the image keeps its pixel size whatever the screen density.
		 options.inScaled = false;
		bitmap = BitmapFactory.decodeResource(context.getResources(), resID, options);
		if ( bitmap == null ) return -8;
		
		return 1;
	}
	
	// SET COLOR
	public void SetColor(int a, int r, int g, int b)
	{ 
		m_paint.setARGB(a, r, g, b);
	}
	
	// GEM COLOR
	public void GemColor()
	{
		m_paint.setARGB(255, 226, 45, 183);
	}
	
	// GOLD COLOR
	public void GoldColor() {
		m_paint.setARGB(255, 255, 240, 16);
	}
	
	// GET TEXT WIDTH
	public float GetTextWidth(String sString)
	{
		return m_paint.measureText(sString);
	}

	// SET TEXT PROPERTIES
	public void SetTextProperties(float size, boolean bBold, float fSkewX, Paint.Align align)
	{
		m_paint.setTextAlign(align);
		m_paint.setFakeBoldText(bBold);
		m_paint.setTextSize(size);
		m_paint.setTextSkewX(fSkewX);
	}
	
	// CLEAR
	public void Clear()
	{
		// Colour 0 is fully transparent, so the bitmap is cleared to transparent pixels.
		bitmap.eraseColor(0);
	}

	// DRAW IMAGE
    public void DrawImage(Bitmap bitmapSrc, int x, int y, int width, int height)
	{
    	Rect rectDst = new Rect();
		rectDst.left = x;
		rectDst.right = x + width; 
		rectDst.top = y;
		rectDst.bottom = y + height;

		// A null source rectangle draws the whole source bitmap, scaled to fill width by height at
		// x, y.
		m_canvas.drawBitmap(bitmapSrc, null, rectDst, m_paint);
	} 
    
    // DRAW TEXT
    public void DrawText(String text, float fx, float fy)
    {
    	// fy is the text baseline. The alignment set in SetTextProperties decides whether fx is
    	// the left edge, centre or right edge.
    	m_canvas.drawText(text, fx, fy, m_paint);
    }
}
