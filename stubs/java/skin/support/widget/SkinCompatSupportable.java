// Stand-in for skin.support.widget.SkinCompatSupportable of the modified Android-skin-support fork
// (not served): a view or helper that re-applies its skinned attributes.
package skin.support.widget;

public interface SkinCompatSupportable {
    void applySkin();

    void applySkinWidth();
}
