/*
 * Declares a single callback that receives a message string when an execution finishes.
 */
package br.com.jaldazo.msitef.model;

public interface IResultCallback {

	public void onExecFinished(String message);
}
