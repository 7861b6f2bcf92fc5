package de.bririfen.flumos.provider;

import android.support.v4.content.FileProvider;

/**
 * Adds no members; everything comes from FileProvider.
 */
public class BririfenExportProvider extends FileProvider {}
