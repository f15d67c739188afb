package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoder for PNG/JPEG images to Bitmap. Converted image is placed into a
 * pre-allocated Bitmap passed by parameter. Refers to a native library for
 * PNG/JPEG decoding.
 */
public class ConvertToBitmap {


	/**
	 * Negative codes come from the Java-side checks before any native call. Non-negative codes
	 * come from the native decoders. JPEG and PNG codes overlap (both use 0 for OK and 1 for a
	 * null array), so the caller must know which decoder ran.
	 */
	final static public int CONVERT_RESULT_STREAM_ERROR = -1;
	final static public int CONVERT_RESULT_LIBRARY_ERROR = -2;
	final static public int CONVERT_RESULT_PARAMS_ERROR = -3;
	final static public int CONVERT_RESULT_NULLOBJ_ERROR = -4;
	/** Convert JPEG to bitmap : Successfully. */
	final static public int CONVERT_J_RESULT_OK = 0;
	/** Convert JPEG to bitmap : decoded input array is NULL. */
	final static public int CONVERT_J_RESULT_NULL = 1;
	/** Convert JPEG to bitmap : cannot get data pointer of input array. */
	final static public int CONVERT_J_RESULT_GET_ARRAY = 2;
	/** Convert JPEG to bitmap : JPEG input signature is invalid. */
	final static public int CONVERT_J_RESULT_JPEG_SIGNAL = 3;
	/** Convert JPEG to bitmap : Call getInfo() to decoded bitmap failed. */
	final static public int CONVERT_J_RESULT_BMP_GET_INFO = 4;
	/** Convert JPEG to bitmap : Destination bitmap format is not native ARGB */
	final static public int CONVERT_J_RESULT_BMP_FORMAT = 5;
	/** Convert JPEG to bitmap : Call lockPixels() to decoded bitmap fail. */
	final static public int CONVERT_J_RESULT_BMP_LOCK_PIXELS = 6;

	/** Convert PNG to bitmap : Successfully. */
	final static public int CONVERT_P_RESULT_OK = 0;
	/** Convert PNG to bitmap : decoded input array is NULL. */
	final static public int CONVERT_P_RESULT_NULL = 1;
	/** Convert PNG to bitmap : cannot get data pointer of input array. */
	final static public int CONVERT_P_RESULT_GET_ARRAY = 2;
	/** Convert PNG to bitmap : PNG input signature is invalid. */
	final static public int CONVERT_P_RESULT_PNG_SIG = 3;
	/** Convert PNG to bitmap : cannot create read struct for read png data. */
	final static public int CONVERT_P_RESULT_PNG_CREATE_STRUCT = 4;
	/** Convert PNG to bitmap : cannot create info struct for read png data. */
	final static public int CONVERT_P_RESULT_PNG_CREATE_INFO = 5;
	/** Convert PNG to bitmap : Get helper information from png data failed. */
	final static public int CONVERT_P_RESULT_PNG_GET_IHDR = 6;
	/** Convert PNG to bitmap : Call getInfo() to decoded bitmap failed. */
	final static public int CONVERT_P_RESULT_BMP_GET_INFO = 7;
	/** Convert PNG to bitmap : Destination bitmap format is not native ARGB */
	final static public int CONVERT_P_RESULT_BMP_FORMAT = 8;
	/** Convert PNG to bitmap : Call lockPixels() to decoded bitmap failed. */
	final static public int CONVERT_P_RESULT_BMP_LOCK_PIXELS = 9;
	/** Convert PNG to bitmap : cannot decode png data. */
	final static public int CONVERT_P_RESULT_READ_ERROR = 10;
	
	/**
	 * System.loadLibrary maps this name to libmm_jni.so.
	 */
	private static final String LIBRARY_NAME = "mm_jni";

	/** Load shared library flag: true is loaded. */
	private static boolean libraryLoaded = false;
	
	/**
	 * The flag is static and set only on success, so after a failed load every new instance tries
	 * again. Until then all conversions return CONVERT_RESULT_LIBRARY_ERROR.
	 */
	public ConvertToBitmap() 
	{
		if (libraryLoaded == false) 
		{
			try 
			{
				// If native library can't load , it throws UnsatisfiedLinkError
				System.loadLibrary(LIBRARY_NAME);
				libraryLoaded = true;
			} 
			catch (UnsatisfiedLinkError e) 
			{
				libraryLoaded = false;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the whole stream into memory. An empty stream gives null, which the array methods turn
	 * into CONVERT_RESULT_NULLOBJ_ERROR.
	 */
	private byte[] streamToBytes(InputStream is) throws IOException {
		// buffer grows by half whenever the next chunk would not fit
		byte[] bytes = new byte[2048];
		byte[] readBytes = new byte[1024];
		int readResult = 0;
		int offset = 0;
		while ((readResult = is.read(readBytes)) > 0) {
			// One growth always fits the next chunk, because half of any buffer length here is at
			// least 1024, the largest chunk. With >=, the sizes go 2048 → 3072 → 4608 as offset
			// reaches 1024, 2048, 3072.
			if(readResult + offset >= bytes.length){
				byte[] newBytes = new byte[bytes.length*3/2];
				System.arraycopy(bytes, 0, newBytes, 0, offset);
				bytes = newBytes;
			}
			System.arraycopy(readBytes, 0, bytes, offset, readResult);
			offset += readResult;
		}
		if (offset == 0) {
			return null;
		}

		// Copied to exact length, so pngArray.length or jpegArray.length is the data size passed
		// to native code.
		byte[] result = new byte[offset];
		System.arraycopy(bytes, 0, result, 0, offset);

		return result;
	}
	
	/**
	 * The library check comes first, so the stream is left unread when the library is missing. The
	 * stream is read to its end but not closed here.
	 */
	public int convertPngStreamToBitmap(InputStream pngStream, Bitmap bitmap,
			int width, int height, int xOffset, int yOffset) {
		if (!libraryLoaded) {
			return CONVERT_RESULT_LIBRARY_ERROR;
		}

		if (pngStream != null && bitmap != null) {
			byte[] pngArray;
			try{
				pngArray = streamToBytes(pngStream);
			} catch(IOException e){
				return CONVERT_RESULT_STREAM_ERROR;
			}
			return convertPngArrayToBitmap(pngArray, bitmap, width, height, xOffset,
					yOffset);
		} else {
			return CONVERT_RESULT_NULLOBJ_ERROR;
		}
	}

	public int convertJpegStreamToBitmap(InputStream jpegStream, Bitmap bitmap,
			int width, int height, int xOffset, int yOffset) {
		if (!libraryLoaded) {
			return CONVERT_RESULT_LIBRARY_ERROR;
		}

		if (jpegStream != null && bitmap != null) 
		{
			byte[] jpegArray;
			try{
				jpegArray = streamToBytes(jpegStream);
			} catch(IOException e){
				return CONVERT_RESULT_STREAM_ERROR;
			}
			return convertJpegArrayToBitmap(jpegArray, bitmap, width, height,
					xOffset, yOffset);
		} else {
			return CONVERT_RESULT_NULLOBJ_ERROR;
		}
	}
	
	public int convertPngArrayToBitmap(byte[] pngArray, Bitmap bitmap,
			int width, int height, int xOffset, int yOffset) {
		// returns immediately if use shared library for casting was failed
		if (!libraryLoaded) {
			return CONVERT_RESULT_LIBRARY_ERROR;
		}

		if (pngArray == null || bitmap == null) {
			return CONVERT_RESULT_NULLOBJ_ERROR;
		}
		// check width, height and xOffset, yOffset params are correctly set
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();
		// The target rectangle must lie inside the bitmap. For a 100×80 bitmap, xOffset 20 with
		// width 80 passes, but width 81 returns CONVERT_RESULT_PARAMS_ERROR.
		if ((xOffset < 0) || (yOffset < 0) || (width < 1) || (height < 1)
				|| (xOffset + width > bmpWidth)
				|| (yOffset + height > bmpHeight)) {
			return CONVERT_RESULT_PARAMS_ERROR;
		}

		// The stride assumes 4 bytes per pixel: a 100-pixel-wide bitmap gives 400 bytes per row.
		// The bitmap format is not checked here.
		int bufferStride = bmpWidth * 4;// ARGB
		// call native code to cast Png array to bitmap called bmp which set as
		// input param
		return nativeConvertPngToBmp(pngArray, pngArray.length, bitmap, width, height,
				bufferStride, xOffset, yOffset);
	}

	/**
	 * Same null, rectangle and stride rules as the PNG path.
	 */
	public int convertJpegArrayToBitmap(byte[] jpegArray, Bitmap bitmap,
			int width, int height, int xOffset, int yOffset) {
		// returns immediately if use shared library for casting was failed
		if (!libraryLoaded) {
			return CONVERT_RESULT_LIBRARY_ERROR;
		}

		if (jpegArray == null || bitmap == null) {
			return CONVERT_RESULT_NULLOBJ_ERROR;
		}
		// check width, height and xOffset, yOffset params are correctly set
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();
		if ((xOffset < 0) || (yOffset < 0) || (width < 1) || (height < 1)
				|| (xOffset + width > bmpWidth)
				|| (yOffset + height > bmpHeight)) {
			return CONVERT_RESULT_PARAMS_ERROR;
		}
		int bufferStride = bmpWidth * 4;// ARGB
		// call native code to cast Jpeg array to bitmap called bmp
		return nativeConvertJpegToBmp(jpegArray, jpegArray.length, bitmap, width,
				height, bufferStride, xOffset, yOffset);
	}

	/**
	 * <p>
	 * <b>Description:</b> conversion of a byte array (JPEG format) to bitmap
	 * by the native library.
	 * </p>
	 * 
	 * @param jpegArray
	 *            Input, byte array that store converted image.
	 * @param bmpObj
	 *            Inout, Bitmap that allocated by JAVA.
	 * @param width
	 *            Input, object width in bitmap.
	 * @param height
	 *            Input, object height in bitmap.
	 * @param bufferStride
	 *            Input, row stride of pixels in bitmap.
	 * @param xOffset
	 *            Input, object x position in bitmap.
	 * @param yOffset
	 *            Input, object y position in bitmap.
	 * @return Result that convert bitmap successfully or failure. <t>0: The
	 *         conversion was successfully. <t>others: The conversion was
	 *         failure.
	 */
	private native int nativeConvertJpegToBmp(byte[] jpegArray, int arraySize,
			Bitmap bmpObj, int width, int height, int bufferStride, int xOffset,
			int yOffset);

	/**
	 * <p>
	 * <b>Description:</b> conversion of a byte array (PNG format) to bitmap
	 * by the native library.
	 * 
	 * @param pngArray
	 *            Input, byte array that store converted image.
	 * @param bmpObj
	 *            Inout, Bitmap that allocated by JAVA.
	 * @param width
	 *            Input, object width in bitmap.
	 * @param height
	 *            Input, object height in bitmap.
	 * @param bufferStride
	 *            Input, row stride of pixels in bitmap.
	 * @param xOffset
	 *            Input, object x position in bitmap.
	 * @param yOffset
	 *            Input, object y position in bitmap.
	 * @return Result that convert bitmap successfully or failure. <t>0: The
	 *         conversion was successfully. <t>others: The conversion was
	 *         failure.
	 */
	private native int nativeConvertPngToBmp(byte[] pngArray, int arraySize,
			Bitmap bmpObj, int width, int height, int bufferStride, int xOffset,
			int yOffset);

}
