/*
 * Loads one picture file and prepares a bitmap sized for the screen. setPath must run first: it
 * records the path and, from EXIF tags or a bounds-only decode, works out whether the picture is
 * landscape or square and what its EXIF rotation is. processSelectedPicture then reads the screen
 * size from PhotoFrame and decodes with a power-of-two sample size chosen by the crop mode. It
 * then crops, scales and rotates the result through one Matrix. Crop mode and the no-upscale
 * switch are static, so setting them on any instance changes them for all.
 */
package quameto.android.photoframe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;

import java.io.File;
import java.io.IOException;

public class PhotoFramePicture {
	/**
	 * FIT and FIT_XY are instance fields, but as final ints with constant initialisers they are
	 * still constant expressions, so they work as case labels next to the static crop constants.
	 */
	final int FIT = 1;
	final int FIT_XY = 2;
	static final int CROP = 3;
	static final int CROP_TOP = 4;
	static final int PANA = 5;

	private float W;
	private float H;
	private boolean orientHor;
	private boolean square;
	private String path;
	private String netPath;
	private int exifOrient;
	/**
	 * Shared by all instances; when true, a picture no larger than the screen is decoded as it is,
	 * without scaling.
	 */
	static boolean _noUpscale = true;
	static int _cropMode;

	public void setNetPath(String pathName) {
		netPath = pathName;
	}

	public String getNetPath() {
		return netPath;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Reads size and orientation metadata for pathName. A width or height of 0 means not known
	 * yet, so any dimension the EXIF tags lack is filled from a bounds-only decode, which reads
	 * only the header.
	 */
	public void setPath(String pathName) {

		int oW = 0, oH = 0;
		path = pathName;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		exifOrient = 0;
		if ((path.toLowerCase().endsWith("jpg"))
				|| (path.toLowerCase().endsWith("jpeg"))) {
			Metadata metadata;
			Directory dir = null;
			try {
				metadata = JpegMetadataReader.readMetadata(new File(path));
				if (metadata != null) {
					dir = metadata.getDirectory(ExifDirectory.class);
				}
			} catch (JpegProcessingException e) {
				e.printStackTrace();
			}

			try {
				if ((dir != null) && (dir.containsTag(ExifDirectory.TAG_EXIF_IMAGE_WIDTH))) {
					oW = dir.getInt(ExifDirectory.TAG_EXIF_IMAGE_WIDTH);
				}
				if ((dir != null) && (dir.containsTag(ExifDirectory.TAG_EXIF_IMAGE_HEIGHT))) {
					oH = dir.getInt(ExifDirectory.TAG_EXIF_IMAGE_HEIGHT);
				}
				if ((dir != null) && (dir.containsTag(ExifDirectory.TAG_ORIENTATION))) {
					exifOrient = dir.getInt(ExifDirectory.TAG_ORIENTATION);
				}

				if (oW == 0 || oH == 0) {
					BitmapFactory.decodeFile(path, opts);
					if (oW == 0) {
						oW = opts.outWidth;
					}
					if (oH == 0) {
						oH = opts.outHeight;
					}
				}

				// Example: EXIF size 4000x3000 with orientation 6 gives oH > oW false and
				// isRotated true, so orientHor is false and the picture counts as portrait. Any
				// other nonzero orientation gives oW >= oH.
				if (exifOrient == 0) {
					orientHor = (oW > oH);
				} else {
					// EXIF orientations 6 and 8 mean the stored image is rotated by 90 degrees
					boolean isRotated = (exifOrient == ExifInterface.ORIENTATION_ROTATE_90) || (exifOrient == ExifInterface.ORIENTATION_ROTATE_270);
					orientHor = (oH > oW == isRotated);
				}
			} catch (MetadataException e) {
				// A failed tag read leaves orientHor at its previous value, and square is computed
				// from whatever sizes were read before the failure.
				e.printStackTrace();
			}
		} else {
			// Non-JPEG files get no EXIF reading, so exifOrient stays 0 and orientation follows
			// the decoded bounds alone.
			BitmapFactory.decodeFile(path, opts);
			if (oW == 0) {
				oW = opts.outWidth;
			}
			if (oH == 0) {
				oH = opts.outHeight;
			}

			if (exifOrient == 0) {
				orientHor = oW > oH;
			}
		}
		// Computed for every file type; a square picture is never rotated in
		// processSelectedPicture.
		square = (oW == oH);
	}

	public void setCropMode(int cropMode) {
		_cropMode = cropMode;
	}

	public void setShowFilter(int i) {
	}

	public boolean getOrientation() {
		return orientHor;
	}

	public void setOrientation(boolean orient) {
		orientHor = orient;
	}

	public boolean getIsSquare() {
		return square;
	}

	public void setIsSquare(boolean s) {
		square = s;
	}

	public void setUpscaleDisable(boolean noUpscale) {
		_noUpscale = noUpscale;
	}

	/**
	 * Returns the screen-ready bitmap, or null when decoding fails, when the app becomes inactive
	 * (errorStatus is then set to busy), or when the crop mode is unknown on the scaling path. Any
	 * Throwable is caught and also yields null.
	 */
	public Bitmap processSelectedPicture() throws IOException {

		Bitmap b = null;
		System.gc();

		H = PhotoFrame.SCREEN_HEIGHT;
		W = PhotoFrame.SCREEN_WIDTH;
		try {
			Matrix matrix = new Matrix();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			if (PhotoFrame._isActive) {
				BitmapFactory.decodeFile(path, opts);
				double f, ratio = 1, ratioW, ratioH, dx, dy;
				int Width, Height;
				Height = opts.outHeight;
				Width = opts.outWidth;

				// With altResolution, target width and height are swapped when orientHor disagrees
				// with the stored pixel layout, matching the rotation applied further down.
				if (PhotoFrame.altResolution && !square && (orientHor != (Width > Height))) {
					f = W;
					W = H;
					H = (float) f;
				}

				ratioH = Height / H;
				ratioW = Width / W;

				// A picture that fits and may not be upscaled is returned at native size, with no
				// crop or rotation.
				if (ratioH <= 1 && ratioW <= 1 && _noUpscale) {
					opts.inJustDecodeBounds = false;

					b = BitmapFactory.decodeFile(path, opts);
				} else {
					// FIT picks the larger ratio, and each other listed mode picks the smaller; an
					// unlisted mode keeps ratio 1. Example: 4000x3000 on 1280x800 gives ratioW
					// 3.125 and ratioH 3.75, so FIT uses 3.75 and CROP uses 3.125.
					switch (_cropMode) {
					case FIT:
						if (ratioH > ratioW)
							ratio = ratioH;
						else
							ratio = ratioW;
						break;
					case FIT_XY:
						if (ratioH > ratioW) {
							ratio = ratioW;
						} else {
							ratio = ratioH;
						}
						break;
					case CROP:
					case CROP_TOP:
					case PANA:
						if (ratioH > ratioW)
							ratio = ratioW;
						else
							ratio = ratioH;
						break;
					}

					opts.inJustDecodeBounds = false;
					if (PhotoFrame.noDither) {
						opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
						opts.inDither = false;
					} else {
						opts.inPreferredConfig = Bitmap.Config.RGB_565;
						opts.inDither = true;
					}

					// Largest power of two not above ratio, capped at 64. Both example ratios give
					// 2, so the 4000x3000 file decodes at 2000x1500; ratios below 2, including the
					// upscaling case, give 1.
					opts.inSampleSize = (ratio >= 64) ? 64 : (ratio >= 32) ? 32 : (ratio >= 16) ? 16 : (ratio >= 8) ? 8 : (ratio >= 4) ? 4 : (ratio >= 2) ? 2 : 1;
					b = null;
					System.gc();
					if (PhotoFrame._isActive) {
						try {
							b = BitmapFactory.decodeFile(path, opts);
						} catch (OutOfMemoryError e) {
							System.gc();
						}
						// Fallbacks after a null or out-of-memory decode: first the 16-bit config
						// with dithering, then twice a doubled sample size, so the last try
						// samples at four times the first size.
						if (b == null) {
							opts.inPreferredConfig = Bitmap.Config.RGB_565;
							opts.inDither = true;
							try {
								b = BitmapFactory.decodeFile(path, opts);
							} catch (OutOfMemoryError e) {
								b = null;
								System.gc();
							}
						}
						if (b == null) {
							opts.inSampleSize *= 2;
							try {
								b = BitmapFactory.decodeFile(path, opts);
							} catch (OutOfMemoryError e) {
								b = null;
								System.gc();
							}
						}
						if (b == null) {
							opts.inSampleSize *= 2;
							try {
								b = BitmapFactory.decodeFile(path, opts);
							} catch (OutOfMemoryError e) {
								b = null;
								System.gc();
							}
						}
						if (b != null) {
							// Ratios are now screen size over bitmap size, i.e. scale factors. FIT
							// takes the smaller so the whole bitmap fits, FIT_XY keeps both and
							// stretches, and the crop modes take the larger so the screen is
							// filled.
							ratioH = H / b.getHeight();
							ratioW = W / b.getWidth();
							switch (_cropMode) {
							case FIT:
								if (ratioH > ratioW)
									ratioH = ratioW;
								else
									ratioW = ratioH;
								break;
							case FIT_XY:
								break;
							case CROP:
							case CROP_TOP:
							case PANA:
								if (ratioH > ratioW)
									ratioW = ratioH;
								else
									ratioH = ratioW;
								break;
							}
							// dx and dy are the source pixels that fall outside the screen after
							// scaling, clamped at 0. Example: a 2000x1500 bitmap on 1280x800 in
							// CROP scales by 0.64, giving dx 0 and dy 1500 - 1250 = 250, so 125
							// rows are cut at top and bottom. In FIT it scales by 0.533 and both
							// are 0.
							dx = b.getWidth() - W / ratioW;
							if (dx < 0) {
								dx = 0;
							}
							dy = b.getHeight() - H / ratioH;
							if (dy < 0) {
								dy = 0;
							}
							matrix.preScale((float)ratioW, (float)ratioH);

							// Rotation is added only when the wanted orientation differs from the
							// stored layout; EXIF values other than 6 and 8 give a 0-degree turn.
							if (!square && (orientHor != (Width > Height))) {
								float rotation = 0.0f;
								if (exifOrient == ExifInterface.ORIENTATION_ROTATE_90) {
									rotation = 90.0f;
								}
								else if (exifOrient == ExifInterface.ORIENTATION_ROTATE_270) {
									rotation = -90.0f;
								}
								matrix.postRotate(rotation, b.getWidth() / 2, b.getHeight() / 2);
							}

							if (PhotoFrame._isActive) {
								switch (_cropMode) {
								case FIT:
								case FIT_XY:
								case CROP:

									b = Bitmap.createBitmap(b, (int) (dx / 2.0 + 0.5),
									(int) (dy / 2.0 + 0.5),
									(int) (b.getWidth() - dx + 0.5),
									(int) (b.getHeight() - dy + 0.5), matrix, true);

									break;
								// Same as CROP, but the source starts at row 0, so the whole
								// vertical cut dy falls on the bottom edge.
								case CROP_TOP:
									b = Bitmap.createBitmap(b, (int) (dx / 2.0 + 0.5),
									0, (int) (b
											.getWidth()
											- dx + 0.5),
											(int) (b.getHeight()
													- dy + 0.5), matrix, true);
									break;
								// PANA keeps the full bitmap at the covering scale, with any
								// overflow past the screen left in the result. On out-of-memory it
								// retries with the top-left region at 1/1.414 of each side (about
								// half the area), then at half of each side.
								case PANA:
									try {
										b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
										b.getHeight(), matrix, true);
									} catch (OutOfMemoryError e) {
										System.gc();
										try {
											b = Bitmap.createBitmap(b, 0, 0,
											(int) (b.getWidth() / 1.414),
											(int) (b.getHeight() / 1.414), matrix, true);
										} catch (OutOfMemoryError e2) {
											System.gc();
											b = Bitmap.createBitmap(b, 0, 0, b.getWidth() / 2,
											b.getHeight() / 2, matrix, true);
										}
									}
									break;
								default:
									b = null;
									break;
								}
								System.gc();
							} else {
								b = null;
								PhotoNavigator.errorStatus = PhotoNavigator.busy;
							}
						}
					} else {
						b = null;
						PhotoNavigator.errorStatus = PhotoNavigator.busy;
					}
				}
			} else {
				PhotoNavigator.errorStatus = PhotoNavigator.busy;
			}
		} catch (Throwable t) {
			b = null;
			System.gc();
			t.printStackTrace();
		}
		return b;
	}
}
