package de.bririfen.flumos.element;

import de.bririfen.flumos.configuration.ConfigElement;

/**
 * Size is exactly getInfo() bytes, with no message size from super added. For example, info 8
 * reserves 8 bytes.
 */
public class ReservedSpaceElement extends ConfigElement {

    @Override
    public int getTotalSize() {
        return getInfo(); // reserved size is in info
    }
}
