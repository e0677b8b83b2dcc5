package jp.bralador.briletor_music.accounts.service;

/**
 * Result of a Service call: the action it answers, its parsed data and how it ended.
 */
public class ServiceResponse {
	private ServiceAction _action;
	private Object _data;
	private ResultCode _code;

	public ServiceResponse(ServiceAction action, Object data) {
		this(action, data, ResultCode.Success);
	}

	public ServiceResponse(ServiceAction action, Object data, ResultCode code) {
		_action = action;
		_data = data;
		_code = code;
	}

	public ServiceAction getAction() {
		return _action;
	}

	public Object getData() {
		return _data;
	}

	public ResultCode getCode() {
		return _code;
	}

	public boolean isSuccess() {
		return _code == ResultCode.Success;
	}
}
