/*
 * Four plain constants; they carry only their name and declaration-order ordinal.
 */
package br.com.cyrivel.multipontomobile.Enums;

public enum LAST_ACTION
{
    AUTOMATIC_SYNC,
    MANUAL_UPDATE,
    MANUAL_COLLECT,
    ACTIVE_SINCE
}
