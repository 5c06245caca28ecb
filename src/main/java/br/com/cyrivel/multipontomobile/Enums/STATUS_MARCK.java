/*
 * Twenty plain status constants, from CANCEL to REAL_OR_FAKE_UNDEFINED, with no fields or methods.
 */
package br.com.cyrivel.multipontomobile.Enums;

/**
 * Any code that stores or compares ordinal() depends on this declaration order, so new constants
 * belong at the end.
 */
public enum STATUS_MARCK
{
    CANCEL,
    INVALID_TIME,
    NOT_IDENTIFIED,
    COLLABORATOR_FIRED,
    ABSENCE,
    DISABLED,
    INVALID_PASSWORD,
    TIME_BETWEEN_MARCKS,
    KEYBOARD_DISABLED,
    CPF_NOT_FOUNDED,
    UNRECOGNIZED_FACE,
    SUCCESS,
    MORE_THAN_ONE_FACE,
    MORE_THAN_ONE_NAME_SAME_ID,
    FACE_OF_AN_IMAGE,
    QUANTITY_DAILY_MARCK,
    ALL_OK,
    AUTOMATIC_DATE,
    AUTOMATIC_FUSE_TIME,
    REAL_OR_FAKE_UNDEFINED
}
