/*
 * Produces thumbnail bitmaps and APK icons for files on storage. Image files are decoded in two
 * passes: a bounds-only read through readBitmapOptions, then a subsampled decode. Media files
 * yield a video frame or an embedded picture, which scaleToThumb then shrinks. APK icons come from
 * parsing the package by reflection and building a Resources object over the archive's assets. The
 * shared static thumbSize starts at 0, so initThumbSize must run before the thumbnail methods.
 */
package com.selmevan.foldersnapshotfree.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.util.DisplayMetrics;

import com.selmevan.foldersnapshotfree.model.AppInfo;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class BitmapUtils
{
	/**
	 * Holds a value between 96 and 288 once initThumbSize has run.
	 */
	private static int thumbSize;

	/**
	 * Resources built here use the caller's display metrics and configuration, so lookups resolve
	 * for the current screen; reflection failures propagate to the caller.
	 */
	public static Resources createResourcesWithPath(Resources resources, String resourcePath)
	    throws ClassNotFoundException, IllegalAccessException, InvocationTargetException,
	    InstantiationException, NoSuchMethodException
	{
		final Class<?> clsAssetManager = Class.forName("android.content.res.AssetManager");
		final Object objAssetManager = clsAssetManager.newInstance();
		final Method method = clsAssetManager.getDeclaredMethod("addAssetPath", String.class);
		method.invoke(objAssetManager, resourcePath);

		final Constructor<?> constructor = Resources.class.getConstructor(clsAssetManager, DisplayMetrics.class,
		    Configuration.class);

		return (Resources) constructor.newInstance(objAssetManager, resources.getDisplayMetrics(),
		    resources.getConfiguration());
	}

	/**
	 * Fits the bitmap into a thumbSize square, keeping its aspect ratio and never enlarging it.
	 * Example with thumbSize 192: 1000x500 gives a scale of min(0.192, 0.384) = 0.192, so 192x96.
	 * A 100x80 bitmap scales above 1 and is returned as the same instance.
	 */
	public static Bitmap scaleToThumb(Bitmap bitmap)
	{
		if (bitmap == null)
			return null;

		final float width = bitmap.getWidth();
		if (width == 0f)
			return null;

		final float height = bitmap.getHeight();
		if (height == 0f)
			return null;

		final float imageScale = Math.min(thumbSize / width, thumbSize / height);

		return imageScale < 1 ? Bitmap.createScaledBitmap(bitmap, (int) (width * imageScale), (int) (height * imageScale),
		    true) : bitmap;
	}

	public static Bitmap decodeSampledBitmap(final String filePath)
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(filePath);
			final FileDescriptor fd = fis.getFD();

			final Options options = readBitmapOptions(fd);
			if (options == null)
				return null;

			// The target size is at least 96 px, and the larger of the two ratios wins. Example:
			// 4000x3000 with thumbSize 192 gives max(20, 15) = 20, which the decoder may round
			// down to a power of two. Any Throwable, including running out of memory, returns
			// null.
			int thumbnailMinimizeSize = thumbSize < 96 ? 96 : thumbSize;
			options.inSampleSize = Math.max(options.outWidth / thumbnailMinimizeSize, options.outHeight
			    / thumbnailMinimizeSize);

			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return BitmapFactory.decodeFileDescriptor(fd, null, options);
		}
		catch (Throwable e)
		{
			return null;
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	public static Bitmap getMediaThumbnail(final String filePath, final boolean video)
	{
		Bitmap sourceBitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(filePath);
			// A negative time lets the retriever return any frame it considers representative.
			if (video)
				sourceBitmap = retriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST);
			else
			{
				// getEmbeddedPicture returns null when the file has no picture; the length access
				// then throws and the catch turns the result into null.
				final byte[] imageData = retriever.getEmbeddedPicture();
				sourceBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, null);
			}
		}
		catch (Exception e)
		{
			sourceBitmap = null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (Exception e)
			{
			}
		}

		return sourceBitmap == null ? null : scaleToThumb(sourceBitmap);
	}

	/**
	 * Decodes only the header; a cancel or a width or height left at -1 means the dimensions could
	 * not be read, so null is returned.
	 */
	public static Options readBitmapOptions(FileDescriptor fileDescriptor)
	{
		final Options options = new Options();
		options.inSampleSize = 1;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		if (options.mCancel || options.outWidth == -1 || options.outHeight == -1)
			return null;

		return options;
	}

	/**
	 * Resolves the parsed icon id against Resources built over the APK; any failure, including a
	 * null AppInfo, gives null.
	 */
	public static Drawable getAppIcon(Context context, final String apkPath)
	{
		Drawable drawable = null;
		try
		{
			AppInfo appInfo = parseApkInfo(apkPath);
			Resources resources = createResourcesWithPath(context.getResources(), apkPath);
			drawable = resources.getDrawable(appInfo.icon);
		}
		catch (final Exception ex)
		{
		}
		return drawable;
	}

	/**
	 * Sets thumbSize to 96 dp in pixels, capped at 288. Example: density 1.5 gives 144, and
	 * density 4 gives 384, capped to 288. A density below 1 becomes 2, giving 192; this includes 0
	 * when the metrics could not be filled.
	 */
	public static void initThumbSize(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		UiUtils.getScreenMetrics(context, metrics);
		if (metrics.density < 1f)
			metrics.density = 2f;
		thumbSize = Math.min((int) (metrics.density * 96), 288);
	}

	/**
	 * Parses with flags 0, then reads the package name, icon and label ids from applicationInfo,
	 * and the version name and code from private fields. Returns null when applicationInfo is
	 * null; reflection errors propagate.
	 */
	public static AppInfo parseApkInfo(String path) throws ClassNotFoundException, IllegalAccessException,
	    InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException
	{
		final int parseFlags = 0;
		final Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
		final Object packageParser = packageParserClass.getConstructor().newInstance();
		Method method = packageParserClass.getDeclaredMethod("parsePackage", File.class, int.class);
		final Object parsePackageObject = method.invoke(packageParser, new File(path), parseFlags);
		final Class<?> packageCls = parsePackageObject.getClass();
		
		ApplicationInfo info = ((ApplicationInfo) (packageCls.getDeclaredField("applicationInfo").get(parsePackageObject)));
		if (info == null)
			return null;

		String pkgName = info.packageName;
		Field versionNameField = packageCls.getDeclaredField("mVersionName");
		String versionName = (String) versionNameField.get(parsePackageObject);
		Field versionCodeField = packageCls.getDeclaredField("mVersionCode");
		Integer versionCode = (Integer) versionCodeField.get(parsePackageObject);

		return new AppInfo(pkgName, info.icon, info.labelRes, versionName, versionCode);
	}
}
