/*
 * Declares two layout variants as plain constants with no fields or behavior.
 */
package br.com.cyrivel.multipontomobile.Enums;

public enum KINDS_OF_LAYOUTS
{
    LAYOUT_ONE,
    LAYOUT_TWO
}
