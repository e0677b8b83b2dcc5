package jp.bralador.briletor_music.accounts.signin;

/**
 * Callback for service results. Both action and data are untyped, so receivers must cast them.
 */
public interface BriletorLoginListener {
	
	// GET DATA FROM SERVICE
	public void putData(Object action, Object data);

}
