/*
 * Carries only its owning ActivityController; the ActionCallback interface it implements declares
 * no methods.
 */
package app.kinetic.market;

import common.BaseServiceHelper;

/**
 * The download step's end: the controller that owns it starts the engine.
 */
public class DownloadCallback implements BaseServiceHelper.ActionCallback {
    public final ActivityController owner;

    public DownloadCallback(ActivityController owner) {
        this.owner = owner;
    }
}
