/*
 * Four plain layout-state constants with no fields; ordinal follows declaration order.
 */
package br.com.cyrivel.multipontomobile.Enums;

public enum LAYOUTS
{
    ESCONDER_TECLADO_ACOESMARCACAO,
    EXIBIR_TECLADO,
    EXIBIR_BOTOES,
    EXIBIR_CONFIRMACAO_MARCACAO
}
