/*
 * Declares one method, setSoundValue, taking each level as a float.
 */
package com.talrolio.engine.library;

// Receives each sound level reading from SamplingSoundMeter
public interface SoundLevelUpdateable {
    void setSoundValue(float value);
}
