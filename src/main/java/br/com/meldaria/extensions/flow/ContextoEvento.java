/*
 * Event-side flow context: adds location, action, timing and owner-change getters plus an
 * Object-valued field setter.
 */
package br.com.meldaria.extensions.flow;

import java.math.BigDecimal;

public interface ContextoEvento extends ContextoFlow {

	String getOnde();

	String getAcao();

	String getQuando();

	BigDecimal getNovoDono();

	BigDecimal getDonoAnterior();

	void setCampo(String nomeCampo, Object value);
}
