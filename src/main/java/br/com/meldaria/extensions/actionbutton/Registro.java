package br.com.meldaria.extensions.actionbutton;

/**
 * A form row that the host's flow engine implements and hands in through ContextoFlow.
 */
public interface Registro {

}
