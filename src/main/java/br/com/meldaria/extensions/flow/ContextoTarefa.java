/*
 * Task-side flow context; adds nothing beyond the shared ContextoFlow operations.
 */
package br.com.meldaria.extensions.flow;

public interface ContextoTarefa extends ContextoFlow {

}
