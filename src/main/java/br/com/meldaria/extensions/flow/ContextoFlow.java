/*
 * Declares the operations every flow context offers to extension code: database reads through a
 * query executor and keyed fetches, reading and writing fields of the current process instance,
 * form-row access and creation, process and instance identifiers, system parameters and e-mail.
 * ContextoEvento, ContextoSLA and ContextoTarefa extend it, so code written against this type runs
 * in any of them. Every lookup, form and e-mail method declares throws Exception, so callers must
 * handle or propagate it.
 */
package br.com.meldaria.extensions.flow;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 *	Usabilidade geral tanto para eventos
 *	quanto para tarefas.
 * 
 */

public interface ContextoFlow {

	public QueryExecutor getQuery();
 
	public Object getParametroSistema(String parametro);

	public void eMail(String email, String assunto, String texto) throws Exception;

	public BigDecimal getUsuarioLogado();

	public Object getCampo(String nomeCampo);

	public Object buscarDado(String table, String parameterName, String keyName, Object keyValue) throws Exception;

	public Map<String, Object> buscarDados(String[] parametros, String table, String keyName, Object value) throws Exception;

	public Collection<Map<String, Object>> buscarLinhas(String[] parametros, String table, String keyName, Object keyValue) throws Exception;

	public Registro[] getLinhasFormulario(String entidade) throws Exception;

	public Registro[] getLinhasFormularioNativo(String entidade) throws Exception;

	public Registro novaLinhaFormulario(String entidade) throws Exception;

	public Registro novaLinhaFormularioNativo(String entidade) throws Exception;
	
	public Registro novaLinha(String entidade) throws Exception;
	
	public Registro carregaLinha(String entidade, Object[] chave) throws Exception;

	public Object getIdInstanceProcesso();

	public Object getIdInstanceTarefa();

	public BigDecimal getCodProcesso();

	public BigDecimal getVersao();

	public BigDecimal getUsuarioInclusao();

	public Object getDhInclusao();

	public Map<String, Object> getIObjectInstanciaProcesso();

	public String[] getCampos();
	
	/**
	 * Takes a String value; ContextoEvento adds an Object-valued overload of the same name.
	 */
	public void setCampo(String nomeCampo, String value);

	public void salvarCamposAlterados();
	
	public void saveAll();
	
}
