// Stand-in for skin.support.widget.SkinCompatHelper of the modified Android-skin-support fork
// (not served). A skin never replaces framework resources, so their ids count as not skinned (0).
package skin.support.widget;

public abstract class SkinCompatHelper {
    protected static final int INVALID_ID = 0;

    public static int checkResourceId(int resId) {
        return (resId >>> 24) == 0x01 ? INVALID_ID : resId;
    }

    public abstract void applySkin();
}
