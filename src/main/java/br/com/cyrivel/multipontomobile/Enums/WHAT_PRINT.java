/*
 * Three plain constants, TEST, MARCK and OUTROS, with no fields or behavior.
 */
package br.com.cyrivel.multipontomobile.Enums;

public enum WHAT_PRINT
{
    TEST,
    MARCK,
    OUTROS
}
