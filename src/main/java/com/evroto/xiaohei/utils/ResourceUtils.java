/*
 * Looks up resource ids by name at run time through Resources.getIdentifier in the app's own
 * package; each typed getter just fixes the resource type. Two reflection helpers read fields of
 * the package's R$styleable class.
 */
package com.evroto.xiaohei.utils;

import android.content.Context;

import java.lang.reflect.Field;

public class ResourceUtils {

	public static int getResourcesId(Context c, String tag, String name){
		// getIdentifier returns 0 when no resource of that type and name exists.
		return c.getResources().getIdentifier(name, tag, c.getPackageName());
	}

	public static int getId(Context c, String name){
		return getResourcesId(c, "id", name);
	}

	public static int getLayoutId(Context c, String name){
		return getResourcesId(c, "layout", name);
	}

	public static int getStringId(Context c, String name){
		return getResourcesId(c, "string", name);
	}

	public static int getDrawableId(Context c, String name){
		return getResourcesId(c, "drawable", name);
	}

	public static int getStyleId(Context c, String name){
		return getResourcesId(c, "style", name);
	}

	public static int getColorId(Context context,String name) {
		return getResourcesId(context, "color", name);
	}
	public static int getDimenId(Context c, String name){
		return getResourcesId(c, "dimen", name);
	}

	public static int getIntegerId(Context c, String name){
		return getResourcesId(c, "integer", name);
	}

	public static int getArrayId(Context c, String name){
		return getResourcesId(c, "array", name);
	}

	public static int getAttrId(Context c, String name){
		return getResourcesId(c, "attr", name);
	}

	public static int getStyleableIndex(Context c, String name){
		return getResourcesId(c, "styleable", name);
	}

	public static final int[] getStyleableIntArray(Context context,
			String arrayName) {

		int[] styleableArray = null;

		try {
			// The class name is built from the context's package name, so this finds R only when
			// the generated R class lives in that package; otherwise the lookup fails and null is
			// returned.
			Class localClass = Class.forName(context.getPackageName() + ".R$styleable");
			Field[] fields = localClass.getFields();
			for (Field f : fields) {
				if (f.getName().equals(arrayName)) {
					return (int[]) f.get(null);
				}
			}

		} catch (Throwable t) {
		}
		return styleableArray;
	}



	public static final int getStyleableInt(Context context, String arrayName) {
		try {
			Class localClass = Class.forName(context.getPackageName() + ".R$styleable");
			Field[] fields = localClass.getFields();
			for (Field f : fields) {
				if (f.getName().equals(arrayName)) {
					// Unboxes the field's Integer value. A field of another type throws inside the
					// try, as does a missing class, and both fall through to 0.
					return (Integer) f.get(null);
				}
			}
		} catch (Throwable t) {
		}
		return 0;
	}



}
