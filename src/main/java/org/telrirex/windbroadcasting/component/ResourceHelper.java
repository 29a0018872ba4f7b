/*
 * Resolves a color attribute against the application's manifest theme rather than against the
 * theme of the context passed in.
 */
package org.telrirex.windbroadcasting.component;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LogUtil;

public class ResourceHelper {

    /**
     * Returns defValue when the theme leaves the attribute unset. When the package lookup throws
     * NameNotFoundException, it logs the error and returns 0, not defValue.
     */
    public static int getThemeColor(Context context, int attributeColor, int defValue) {
        String package_name = context.getPackageName();
        int color = 0;
        Context package_context;
        try {
            package_context = context.createPackageContext(package_name, 0);
            // Applies the theme id from the app's ApplicationInfo so that obtainStyledAttributes
            // reads that theme.
            package_context.setTheme(context.getPackageManager().getApplicationInfo(package_name, 0).theme);
            TypedArray typedArray = package_context.getTheme().obtainStyledAttributes(new int[]{attributeColor});
            color = typedArray.getColor(0, defValue);
            typedArray.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.warning("ResourceHelper", LogUtil.LogModule.LM_SYS, AppHelper.stackTraceToString(e));
        }
        return color;
    }

}
