// Stand-in for skin.support.SkinManager of the modified Android-skin-support fork the project
// was built against (not served). Only the members the project calls: the app runs on its built-in
// skin, so init only makes the application's resources the current skin.
package skin.support;

import android.app.Application;

import skin.support.content.res.SkinCompatResources;

public class SkinManager {
    private final Application mApp;

    public SkinManager(Application app) {
        mApp = app;
    }

    public void init(Application app) {
        SkinCompatResources.init(app != null ? app : mApp);
    }
}
