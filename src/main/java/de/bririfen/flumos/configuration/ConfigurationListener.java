/*
 * Receives save success, error texts, and measurement pause/resume from the configuration manager.
 */
package de.bririfen.flumos.configuration;

public interface ConfigurationListener {

    void onDataSent();

    void onError(String errorText);

    void onPaused();

    void onResumed();
}
