package de.bririfen.flumos.provider;

import a.b.c.a.b_2;

/**
 * Adds no members; everything comes from b_2.
 */
public class BririfenExportProvider extends b_2 {}
