/*
 * Carries the outcome of an operation as an immutable value: a domain string, an integer code, and
 * an optional description and detail object. Callers build instances only through the static
 * getResult overloads, which all funnel into the four-argument one, then test the result with
 * isSuccess or read the fields back through getters. The nested class gathers the integer codes,
 * grouped by their leading hex digit.
 */
package com.ixlalix;

public final class IdError {
	public class IdErrorCode {
		public static final int ERR_UNKNOWN = -1; // 알 수 없는 에러. 개발자가 처리할 수 없음
		public static final int ERR_SUCCESS = 0x00000000;

		// ... type: IdCoreErrCode
		public static final int ERR_AUTH_FAILURE = 0x10000001; 		// WPE 인증 실패
		public static final int ERR_INVALID_PARAMETER = 0x10000002; // WPE 파라미터 오류
		public static final int ERR_NOT_SUPPORTED = 0x10000003;
		public static final int ERR_NETWORK_FAILURE = 0x10000004;
		public static final int ERR_CONNECTION_FAILURE = 0x10000006;
		public static final int ERR_PARSING_FAILURE = 0x10000007;
		public static final int ERR_INVALID_VERSION = 0x10000008;
		public static final int ERR_UNDER_MAINTENANCE = 0x10000009;
		public static final int ERR_USER_CANCELED = 0x1000000A; 	// 사용자가 취소함.
		public static final int ERR_SERVICE_CLOSED = 0x1000000B;
		public static final int ERR_IO_ERROR = 0x1000000C;
		public static final int ERR_INVALID_SERVER_RESPONSE = 0x1000000D;
		public static final int ERR_NOT_INITIALIZED = 0x1000000E; 	// NIVE가 초기화 되지 않음.
		public static final int ERR_OPERATION_IN_PROGRESS = 0x1000000F; // NIVE가 이전 명령 처리 중임.
		public static final int ERR_RESTRICTED_PLAYER = 0x10000011; // 사용 제한 유저

		public static final int ERR_TIMEOUT = 0x10000005;

		// ... type: IdPollingErrCode
		public static final int ERR_INVALID_PROMOTION = 0x20000001; //  유효하지 않은 프로모션 코드
		public static final int ERR_NOT_VALID_PROMOTION =0x20000002; // 유효 하나 아직 썼지 못한 프로모션 코드
	}

	private final String domain;
	private final int code;
	private final String description;

	/**
	 * - 부가 결과 데이터.
	 */
	private final Object detail;

	private IdError( String domain, int code, String description, Object detail) {
		this.domain = domain;
		this.code = code;
		this.description = description;
		this.detail = detail;
	}

	public static IdError getSuccessResult( String domain) {
		return getResult( domain, IdErrorCode.ERR_SUCCESS );
	}

	public static IdError getResult( String domain, int code )
	{
		// The cast selects the String overload; a bare null would match both the String and Object
		// overloads and fail to compile.
		return getResult( domain, code, (String)null );
	}

	public static IdError getResult( String domain, int code, String description )
	{
		return getResult( domain, code, description, null );
	}

	public static IdError getResult( String domain, int code, Object detail )
	{
		return getResult( domain, code, null, detail );
	}

	public static IdError getResult( String domain, int code, String description, Object detail) {
		return new IdError( domain, code, description, detail );
	}

	public int getCode() {
		return code;
	}

	public String getDomain() {
		return domain;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Only ERR_SUCCESS, zero, counts as success; every other code, including ERR_UNKNOWN, is a
	 * failure.
	 */
	public boolean isSuccess() {
		return ( code == IdErrorCode.ERR_SUCCESS );
	}

	public Object getDetail(){
		return detail;
	}

	@Override
	public String toString() {
		// Integer.toHexString prints the code as unsigned, so ERR_USER_CANCELED shows as
		// 0x1000000a and ERR_UNKNOWN (-1) as 0xffffffff; a null description or detail prints as
		// "null".
		return "[domain=" + domain + ",code=0x" + Integer.toHexString(code) +",desc=" + description + ",detail=" + detail + "]";
	}
}
