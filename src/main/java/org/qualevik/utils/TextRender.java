/*
 * Draws a string into an ARGB bitmap and puts it into either a RemoteViews image or an ImageView
 * found in a ViewGroup. Both public pairs funnel into getBitmap. The short overloads use the text
 * size as the reference size, "Fjy" as reference text, and no rotation, reflection or shadow.
 * Width comes from the text's own bounds, while height and baseline come from the reference text,
 * so strings of differing letters line up. An optional shadow, rotation and faded reflection strip
 * are then applied in that order.
 */
package org.qualevik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;

public class TextRender {
	private static final String REFTEXT = "Fjy";

	/**
	 * The one size value serves as both drawing size and reference size.
	 */
	public static void render(RemoteViews views, Context context, String text, int view, int color, int sizeperdpi, Typeface tf) {
		render(views, context, text, view, color, sizeperdpi, tf, sizeperdpi, REFTEXT, 0, false, false);
	}

	public static void render(RemoteViews views, Context context, String text, int view, int color, int size, Typeface tf, int refsize, String reftext, int textrotation, boolean reflection, boolean createshadow) {
		Bitmap bm = getBitmap(context, text, color, size, tf, refsize, reftext, textrotation, reflection, createshadow);
		views.setImageViewBitmap(view, bm);
	}
	
	public static void renderView(ViewGroup views, Context context, String text, int view, int color, int sizeperdpi, Typeface tf) {
		renderView(views, context, text, view, color, sizeperdpi, tf, sizeperdpi, REFTEXT, 0, false, false);
	}

	public static void renderView(ViewGroup views, Context context, String text, int view, int color, int size, Typeface tf, int refsize, String reftext, int textrotation, boolean reflection, boolean createshadow) {
		Bitmap bm = getBitmap(context, text, color, size, tf, refsize, reftext, textrotation, reflection, createshadow);
		ImageView iv = (ImageView) views.findViewById(view);		
		iv.setImageBitmap(bm);
	}

	private static Bitmap getBitmap(Context context, String text, int color, int size, Typeface tf, int refsize, String reftext, int textrotation, boolean reflection, boolean createshadow) {
		// Empty text is measured as a space so bounds and drawing still work; the +2 below keeps
		// the width at least 2 pixels.
		if (text.length() == 0) {
			text=" ";
		}
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float screendensitymult = dm.density;
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setSubpixelText(true);
		p.setTypeface(tf);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		// Sizes are in dp, so 20 at density 2 gives 40 pixels.
		p.setTextSize((size*screendensitymult));
		p.setDither(false);
		Rect rect = new Rect();
		p.getTextBounds(text, 0, text.length(), rect);
		
		// Adds one spare pixel on each side; the text is drawn at x = 1 to match.
		int width=Math.abs(rect.right) + Math.abs(rect.left) + 2;

		// Height is taken from the reference text so that all renders line up
		p.setTextSize((refsize*screendensitymult));
		// Saves the text's own descent before rect is reused for the reference text.
		int oldrectbottom=rect.bottom;
		p.getTextBounds(reftext, 0, reftext.length(), rect);
		// The reference text reaches from cap height down to descenders, so a top of -30 and
		// bottom of 8 give a height of 40.
		int height=Math.abs(rect.top) + Math.abs(rect.bottom) + 2;
		
		int offset = 0;
		// The baseline sits at the height minus the chosen descent, e.g. 40 - 8 = 32. The text's
		// own descent is used when the reference size is larger; otherwise the reference descent
		// is used.
		if (refsize > size) {
			offset = height - Math.abs(oldrectbottom);
		} else {
			offset = height - Math.abs(rect.bottom);
		}
				
		p.setTextSize((size*screendensitymult));
		if (createshadow) {
			// Shadow blur and offset are a twentieth of the pixel size, e.g. 40 px gives 2. Only
			// the height grows to fit it.
			float shadow = size * screendensitymult / 20f;
			p.setShadowLayer(shadow, shadow, shadow,
				Color.parseColor("#99000000"));
			height += Math.round(shadow);
		}
		// A rotated text box needs a bitmap that holds all of it, e.g. 90 degrees swaps width and height.
		int textwidth = width;
		int textheight = height;
		if (textrotation != 0) {
			double angle = Math.toRadians(textrotation);
			// Bounding box of the rotated rectangle: 100x40 at 90 degrees becomes 40x100, and at
			// 45 degrees becomes about 99x99.
			width = (int) Math.round(Math.abs(textwidth * Math.cos(angle)) + Math.abs(textheight * Math.sin(angle)));
			height = (int) Math.round(Math.abs(textwidth * Math.sin(angle)) + Math.abs(textheight * Math.cos(angle)));
		}
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		if (textrotation != 0) {
			// rotation about the centre of the bitmap, with the text centred in it
			canvas.rotate(textrotation, width / 2f, height / 2f);
			// Shifting by half the size difference centres the unrotated text box in the larger
			// bitmap before the rotation turns it.
			canvas.drawText(text, 1f + (width - textwidth) / 2f, offset + (height - textheight) / 2f, p);
		} else {
			canvas.drawText(text, 1f, offset, p);
		}

		Bitmap newbm = null;
		if (reflection == true) {
			// The reflection strip is a third of the height, placed below a one-pixel gap.
			newbm = Bitmap.createBitmap(width, height + 1
					+ (height / 3), Bitmap.Config.ARGB_8888);

			Canvas newcanvas = new Canvas(newbm);
			newcanvas.drawBitmap(bm, 0f, 0f, null);
			newcanvas.drawBitmap(getReflection(bm, height / 3), 0f,
					height + 1, null);

		} else {
			newbm = bm;
		}
		return newbm;
	}

	/**
	 * Takes the bottom rows of the image, blurs them, flips them upside down, and fades them from
	 * half opacity to transparent.
	 */
	private static Bitmap getReflection(Bitmap originalImage, int height) {

		// Empty bitmap that receives the reflection
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage.getWidth(), height,
				Bitmap.Config.ARGB_8888);

		// Bottom part of the original image
		Bitmap reflectionImageScaled = Bitmap.createBitmap(originalImage, 0,
				originalImage.getHeight() - height, originalImage.getWidth(), height);

		// Blur by scaling down by two and back to the original size
		int dstHeight = Math.max(1, reflectionImageScaled.getHeight() / 2);
		// Keeps both sides at least 1 so very small strips, such as one pixel wide, still scale.
		int dstWidth = Math.max(1, reflectionImageScaled.getWidth() / 2);
		reflectionImageScaled = Bitmap.createScaledBitmap(
				Bitmap.createScaledBitmap(reflectionImageScaled, dstWidth, dstHeight, true),
				reflectionImageScaled.getWidth(), reflectionImageScaled.getHeight(), true);
		
		Shader shaderscaled = new BitmapShader(reflectionImageScaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix shadermatrixscaled = new Matrix();
		// flip
		shadermatrixscaled.setScale(1, -1);
		// Translating before scaling maps y to height - y, so the strip's bottom row appears at
		// its top edge.
		shadermatrixscaled.preTranslate(0, -height);
		shaderscaled.setLocalMatrix(shadermatrixscaled);

		// Alpha runs from 0x80 at the top of the strip to 0 at its bottom.
		Shader alphabw = new LinearGradient(0, 0, 0,
				height, 0x80ffffff, 0x00000000,
				Shader.TileMode.CLAMP);
		
		// DST_IN keeps the flipped image's pixels with the alpha multiplied by the gradient's
		// alpha.
		Shader shader = new ComposeShader(shaderscaled, alphabw,
				PorterDuff.Mode.DST_IN);
		Paint paintDest = new Paint();
		paintDest.setShader(shader);

		Canvas newcanvas = new Canvas(reflectionImage);
		newcanvas.drawRect(0, 0, reflectionImage.getWidth(),
				reflectionImage.getHeight(), paintDest);

		return reflectionImage;
	}
}
