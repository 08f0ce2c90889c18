/*
 * Static counterparts of the android Resources getters, each taking the Resources to use as its
 * first argument. Each getter first calls the given Resources; on NotFoundException it asks
 * getActiveResources for the Resources of the plugin whose package id matches the id, and repeats
 * the same call there once. When no plugin matches, the retry runs on the same Resources and
 * normally throws again, so a missing resource still reaches the caller as an exception.
 * Exceptions from the retry are not caught.
 */
package com.calbetra.agileplugin.redirect;

import android.annotation.TargetApi;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Resources.NotFoundException;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import app.plugin.core.PluginManager;
import app.plugin.core.PluginInstaller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Note:
 * each getXXX(id) first uses the given Resources; if the id is not found there, it is retried with
 * the Resources of the plugin whose package id matches the id.
 */

public class Resources {

	/**
	 * Picks the Resources for an id by its package id, the top byte of the id. Example: id
	 * 0x7F010002 masks to 0x7F000000, and reversing its bytes gives 0x0000007F, i.e. 127. Because
	 * the top byte ends up in the lowest byte, the result is 0 to 255 even for ids at or above
	 * 0x80000000, where an arithmetic right shift would give a negative number. Returns the given
	 * Resources when no installed plugin with that package id has a runtime context.
	 */
	public static android.content.res.Resources getActiveResources(android.content.res.Resources resources, int id) {
		android.content.res.Resources targetResources = null;

		// the package id is the high byte of the resource id
		int targetPackageId = Integer.reverseBytes(id & 0xFF000000);
		PluginManager pluginManager = PluginManager.getInstance();
		// throw null raises a NullPointerException, so without a PluginManager there is no
		// fallback to the given Resources.
		if (pluginManager == null) {
			throw null;
		}

		// Iterates over a copy of the installers, not the live values view of the plugins map.
		List<PluginInstaller> installerList = new ArrayList<>(pluginManager.plugins.values());
		for (PluginInstaller installer : installerList) {
			// Several installers may carry the same package id; the first one, in the map's
			// iteration order, whose pluginContext is non-null is used.
			if (targetPackageId != installer.packageId) {
				continue;
			}
			// An installer with the matching id but no pluginContext is skipped. The first one
			// that has a runtime wins.
			if (installer.pluginContext != null) {
				targetResources = installer.pluginContext.resources;
				break;
			}
		}
		// Returning the caller's Resources makes the retry in each getter repeat the lookup that
		// just failed.
		return targetResources == null ? resources : targetResources;
	}

	/**
	 * Catches the same NotFoundException as the other getters, written with its full name.
	 */
	public static XmlResourceParser getAnimation(android.content.res.Resources resources, int id) {
		try {
			return resources.getAnimation(id);
		} catch (android.content.res.Resources.NotFoundException e) {
			return getActiveResources(resources, id).getAnimation(id);
		}
	}

	public static boolean getBoolean(android.content.res.Resources resources, int id) {
		try {
			return resources.getBoolean(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getBoolean(id);
		}
	}

	/**
	 * This is the overload without a theme; the themed one below is a separate method with its own
	 * fallback.
	 */
	public static int getColor(android.content.res.Resources resources, int id) {
		try {
			return resources.getColor(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getColor(id);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static int getColor(android.content.res.Resources resources, int id, android.content.res.Resources.Theme theme) {
		try {
			return resources.getColor(id, theme);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getColor(id, theme);
		}
	}

	public static ColorStateList getColorStateList(android.content.res.Resources resources, int id) {
		try {
			return resources.getColorStateList(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getColorStateList(id);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static ColorStateList getColorStateList(android.content.res.Resources resources, int id, android.content.res.Resources.Theme theme) {
		try {
			return resources.getColorStateList(id, theme);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getColorStateList(id, theme);
		}
	}

	public static float getDimension(android.content.res.Resources resources, int id) {
		try {
			return resources.getDimension(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getDimension(id);
		}
	}

	public static int getDimensionPixelOffset(android.content.res.Resources resources, int id) {
		try {
			return resources.getDimensionPixelOffset(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getDimensionPixelOffset(id);
		}
	}

	public static int getDimensionPixelSize(android.content.res.Resources resources, int id) {
		try {
			return resources.getDimensionPixelSize(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getDimensionPixelSize(id);
		}
	}

	public static Drawable getDrawable(android.content.res.Resources resources, int id) {
		try {
			return resources.getDrawable(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getDrawable(id);
		}
	}

	/**
	 * Requires API 21 at runtime for the same reason; the annotation does not check the version.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Drawable getDrawable(android.content.res.Resources resources, int id, android.content.res.Resources.Theme theme) {
		try {
			return resources.getDrawable(id, theme);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getDrawable(id, theme);
		}
	}

	public static Drawable getDrawableForDensity(android.content.res.Resources resources, int id, int density) {
		try {
			return resources.getDrawableForDensity(id, density);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getDrawableForDensity(id, density);
		}
	}

	/**
	 * Unlike the other getters, this one retries on any Exception, not only NotFoundException, so
	 * failures other than a missing id also trigger the plugin lookup.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Drawable getDrawableForDensity(android.content.res.Resources resources, int id, int density, android.content.res.Resources.Theme theme) {
		try {
			return resources.getDrawableForDensity(id, density, theme);
		} catch (Exception e) {
			return getActiveResources(resources, id).getDrawableForDensity(id, density, theme);
		}
	}

	public static float getFraction(android.content.res.Resources resources, int id, int base, int pbase) {
		try {
			return resources.getFraction(id, base, pbase);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getFraction(id, base, pbase);
		}
	}

	public static int[] getIntArray(android.content.res.Resources resources, int id) {
		try {
			return resources.getIntArray(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getIntArray(id);
		}
	}

	public static int getInteger(android.content.res.Resources resources, int id) {
		try {
			return resources.getInteger(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getInteger(id);
		}
	}

	public static XmlResourceParser getLayout(android.content.res.Resources resources, int id) {
		try {
			return resources.getLayout(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getLayout(id);
		}
	}

	public static Movie getMovie(android.content.res.Resources resources, int id) {
		try {
			return resources.getMovie(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getMovie(id);
		}
	}

	public static String getQuantityString(android.content.res.Resources resources, int id, int quantity) {
		try {
			return resources.getQuantityString(id, quantity);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getQuantityString(id, quantity);
		}
	}

	/**
	 * The same formatArgs are passed to the retry, so formatting is the same whichever Resources
	 * supplies the string.
	 */
	public static String getQuantityString(android.content.res.Resources resources, int id, int quantity, Object... formatArgs) {
		try {
			return resources.getQuantityString(id, quantity, formatArgs);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getQuantityString(id, quantity, formatArgs);
		}
	}

	public static CharSequence getQuantityText(android.content.res.Resources resources, int id, int quantity) {
		try {
			return resources.getQuantityText(id, quantity);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getQuantityText(id, quantity);
		}
	}

	public static String getResourceEntryName(android.content.res.Resources resources, int id) {
		try {
			return resources.getResourceEntryName(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getResourceEntryName(id);
		}
	}

	/**
	 * The name lookups use the same fallback, so a plugin id unknown to the given Resources is
	 * resolved to the plugin's own name for it.
	 */
	public static String getResourceName(android.content.res.Resources resources, int id) {
		try {
			return resources.getResourceName(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getResourceName(id);
		}
	}

	public static String getResourceTypeName(android.content.res.Resources resources, int id) {
		try {
			return resources.getResourceTypeName(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getResourceTypeName(id);
		}
	}

	public static String getString(android.content.res.Resources resources, int id) {
		try {
			return resources.getString(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getString(id);
		}
	}

	public static String getString(android.content.res.Resources resources, int id, Object... formatArgs) {
		try {
			return resources.getString(id, formatArgs);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getString(id, formatArgs);
		}
	}

	public static String[] getStringArray(android.content.res.Resources resources, int id) {
		try {
			return resources.getStringArray(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getStringArray(id);
		}
	}

	public static CharSequence getText(android.content.res.Resources resources, int id) {
		try {
			return resources.getText(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getText(id);
		}
	}

	public static CharSequence getText(android.content.res.Resources resources, int id, CharSequence def) {
		try {
			return resources.getText(id, def);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getText(id, def);
		}
	}

	public static CharSequence[] getTextArray(android.content.res.Resources resources, int id) {
		try {
			return resources.getTextArray(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getTextArray(id);
		}
	}

	/**
	 * outValue is written by whichever call succeeds; when the first call throws, the retry fills
	 * the same object.
	 */
	public static void getValue(android.content.res.Resources resources, int id, TypedValue outValue, boolean resolveRefs) {
		try {
			resources.getValue(id, outValue, resolveRefs);
		} catch (NotFoundException e) {
			getActiveResources(resources, id).getValue(id, outValue, resolveRefs);
		}
	}

	public static void getValueForDensity(android.content.res.Resources resources, int id, int density, TypedValue outValue, boolean resolveRefs) {
		try {
			resources.getValueForDensity(id, density, outValue, resolveRefs);
		} catch (NotFoundException e) {
			getActiveResources(resources, id).getValueForDensity(id, density, outValue, resolveRefs);
		}
	}

	public static XmlResourceParser getXml(android.content.res.Resources resources, int id) {
		try {
			return resources.getXml(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).getXml(id);
		}
	}

	/**
	 * The returned TypedArray belongs to the caller, who recycles it as with a direct Resources
	 * call.
	 */
	public static TypedArray obtainTypedArray(android.content.res.Resources resources, int id) {
		try {
			return resources.obtainTypedArray(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).obtainTypedArray(id);
		}
	}

	/**
	 * The caller owns the returned stream and must close it, whichever Resources opened it.
	 */
	public static InputStream openRawResource(android.content.res.Resources resources, int id) {
		try {
			return resources.openRawResource(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).openRawResource(id);
		}
	}

	public static InputStream openRawResource(android.content.res.Resources resources, int id, TypedValue value) {
		try {
			return resources.openRawResource(id, value);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).openRawResource(id, value);
		}
	}

	/**
	 * The returned descriptor also belongs to the caller, who must close it.
	 */
	public static AssetFileDescriptor openRawResourceFd(android.content.res.Resources resources, int id) {
		try {
			return resources.openRawResourceFd(id);
		} catch (NotFoundException e) {
			return getActiveResources(resources, id).openRawResourceFd(id);
		}
	}
}
