/*
 * Shared toggle that flips on each call; the first call returns the fill drawable, and later calls
 * alternate.
 */
package de.bririfen.flumos.configuration;

import de.bririfen.flumos.R;

public enum CellFillToggle {
    INSTANCE;

    private boolean filled = true;

    public int nextCellDrawable() {
		filled = !filled;
        return filled ? R.drawable.configuration_cell_nofill : R.drawable.configuration_cell_fill;
    }
}
