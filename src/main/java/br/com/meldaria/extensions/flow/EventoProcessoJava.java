/*
 * Contract for Java event handlers: executar receives the event context and may throw.
 */
package br.com.meldaria.extensions.flow;

public interface EventoProcessoJava {

	public void executar(ContextoEvento ctx) throws Exception;
}
