package jp.bralador.briletor_music.accounts.service;

/**
 * Outcome category of a service call; declaration order fixes each ordinal.
 */
public enum ResultCode {
	// successed
	Success,
	// failed
	Failed,
	// server error
	ServerError,
	// network error
	NetworkError,
	// unknow error
	Unknown,
}
