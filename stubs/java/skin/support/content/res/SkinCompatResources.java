// Stand-in for skin.support.content.res.SkinCompatResources of the modified Android-skin-support
// fork (not served). The built-in skin is the only one, so values come from the app's resources.
package skin.support.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class SkinCompatResources {
    private static Context sAppContext;

    private SkinCompatResources() {
    }

    public static void init(Context context) {
        sAppContext = context.getApplicationContext();
    }

    private static Context resolve(Context context) {
        return context != null ? context : sAppContext;
    }

    public static float getDimen(Context context, int resId) {
        return resolve(context).getResources().getDimension(resId);
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        return ContextCompat.getColorStateList(resolve(context), resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(resolve(context), resId);
    }
}
