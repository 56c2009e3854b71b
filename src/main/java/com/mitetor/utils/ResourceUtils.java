/*
 * Looks up resource ids by name at run time through Resources.getIdentifier, in the package of the
 * context stored by setContext. Every lookup returns 0 until a non-null context is set, and
 * getIdentifier itself returns 0 when nothing matches. The two styleable helpers instead read
 * static fields of the package's generated R$styleable class by reflection, returning null or 0 on
 * any failure.
 */
package com.mitetor.utils;

import android.content.Context;

import java.lang.reflect.Field;

public class ResourceUtils {

	private static Context appContext;

	public static void setContext(Context context) {
		// A null argument is ignored, so any context set earlier stays in place.
		if (context != null) {
			appContext = context;
		}
	}

	public static int getLayoutId(String name) {
		if (appContext == null) {
			return 0;
		}

		return appContext.getResources().getIdentifier(name, "layout", appContext.getPackageName());
	}

	public static int getStringId(String name) {
		if (appContext == null) {
			return 0;
		}

		return appContext.getResources().getIdentifier(name, "string", appContext.getPackageName());
	}

	public static int getDrawableId(String name) {
		if (appContext == null) {
			return 0;
		}

		return appContext.getResources().getIdentifier(name, "drawable", appContext.getPackageName());
	}

	public static int getMipmapId(String name) {
		if (appContext == null) {
			return 0;
		}

		return appContext.getResources().getIdentifier(name, "mipmap", appContext.getPackageName());
	}

	public static int getStyleId(String name) {
		if (appContext == null) {
			return 0;
		}

		return appContext.getResources().getIdentifier(name, "style", appContext.getPackageName());
	}

	public static int getViewId(String name) {
		if (appContext == null) {
			return 0;
		}

		return appContext.getResources().getIdentifier(name, "id", appContext.getPackageName());
	}

	public static int getColorId(String name) {
		if (appContext == null) {
			return 0;
		}

		return appContext.getResources().getIdentifier(name, "color", appContext.getPackageName());
	}

    public static int getDimenId(String name) {
        if (appContext == null) {
        	return 0;
        }

        return appContext.getResources().getIdentifier(name, "dimen", appContext.getPackageName());
    }
	
	public static int getAnimId(String name) {
		if (appContext == null) {
			return 0;		
		}
		
		return appContext.getResources().getIdentifier(name, "anim", appContext.getPackageName());
	}

	public static final int[] getStyleableArray(String name) {
		int[] arr = null;
		try {
			if (appContext == null) {
				return arr;
			}

			// Relies on the generated R class sitting under the context's package name; for
			// example, package a.b resolves to a.b.R$styleable.
			Class<?> cl = Class.forName(appContext.getPackageName() + ".R$styleable");
			Field field = cl.getDeclaredField(name);
			arr = (int[]) field.get(null);
		} catch (Throwable e) {
		}
		return arr;
	}

	public static final int getStyleableInt(String name) {
		int value = 0;
		try {
			if (appContext == null) {
				return value;
			}

			Class<?> cl = Class.forName(appContext.getPackageName() + ".R$styleable");
			Field field = cl.getDeclaredField(name);
			// Unboxes the static Integer. An int[] field here fails the cast, and the catch leaves
			// 0.
			value = (Integer) field.get(null);
		} catch (Throwable e) {
		}
		return value;
	}
}
