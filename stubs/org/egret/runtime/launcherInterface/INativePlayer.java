/*
 * Stand-in for the Egret native runtime's player interface (a game engine, not served):
 * only the bridge callback type that the app registers.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
