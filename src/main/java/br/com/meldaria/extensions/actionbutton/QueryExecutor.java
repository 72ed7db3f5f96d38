package br.com.meldaria.extensions.actionbutton;

/**
 * Query access that the host's flow engine implements and hands in through ContextoFlow.
 */
public interface QueryExecutor {

}
