/*
 * Lists three kinds of mark, BIOMETRIA, FACIAL and QR_CODE, as plain constants.
 */
package br.com.cyrivel.multipontomobile.Enums;

public enum KIND_MARCK
{
    BIOMETRIA,
    FACIAL,
    QR_CODE
}
