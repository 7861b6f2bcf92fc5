/*
 * Reserves no bytes at all in the serialized data.
 */
package de.bririfen.flumos.element;

import de.bririfen.flumos.configuration.ConfigElement;

public class EmptyElement extends ConfigElement {

    @Override
    public int getTotalSize() {
        return 0;
    }
}
