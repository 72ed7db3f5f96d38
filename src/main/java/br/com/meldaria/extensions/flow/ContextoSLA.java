/*
 * SLA-side flow context: adds the execution moment and owner-change getters.
 */
package br.com.meldaria.extensions.flow;

import java.math.BigDecimal;

public interface ContextoSLA extends ContextoFlow {

	String getMomentoExecucao();

	BigDecimal getNovoDono();

	BigDecimal getDonoAnterior();
}
