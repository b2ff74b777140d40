/*
 * ActionCallback declares no methods; it only types the object a helper is handed, such as
 * DownloadCallback.
 */
package common;

/**
 * Base of the helpers that run a startup step in a service. The step's end is reported through an
 * ActionCallback that the controller hands in.
 */
public abstract class BaseServiceHelper {
    public interface ActionCallback {
    }
}
