/*
 * Callback interface with one method taking a Service and its ServiceResponse.
 */
package jp.bralador.briletor_music.accounts.service;

public interface ServiceListener {
	void onCompleted(Service service, ServiceResponse response);
}
