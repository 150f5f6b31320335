/*
 * Plain int and string constants shared across the library: log levels, connection states, port
 * kinds, port event types, return codes, parser selectors and packing modes. Groups reuse the same
 * numbers (port 0 and event type 0 are both zero), so a value means something only in its group.
 */
package com.bixolon.commonlib;

public interface BXLCommonConst 
{
	public static final String COMMON_LIB_VERSION = "V1.0.7";
	
	public static final int _LOG_LEVEL_LOW		= 1;
	public static final int _LOG_LEVEL_MIDDLE	= 2;
	public static final int _LOG_LEVEL_HIGH		= 3;
	public static final int _CONNECTION_STATE_NONE        	= 0;
	public static final int _CONNECTION_STATE_CONNECTING  	= 1;
	public static final int _CONNECTION_STATE_CONNECTED   	= 2;
	public static final int _PORT_BLUETOOTH = 0;
	public static final int _PORT_NETWORK = 1;
	public static final int _PORT_USB = 2;
	public static final int _PORT_BLUETOOTH_LE = 3;
	public static final int _PORT_WIFI_DIRECT = 4;	
	public static final int _PORT_EVENT_TYPE_ASB = 0;
	public static final int _PORT_EVENT_TYPE_DATA = 1;
	
	public static final int _BXL_RC_SUCCESS						=  0;
	public static final int _BXL_RC_FAIL_WRITE_PORT				= 50;
	public static final int _BXL_RC_FAIL_READ_PORT				= 100;
	
	/**
	 * The leading zero makes 01 and 04 octal literals, still equal to 1 and 4; a digit 8 or 9 here
	 * would not compile.
	 */
	public static final int _BXL_RC_DEVICE_ALREADY_CONNECTED	= 01;		
	public static final int _BXL_RC_DEVICE_CONNECTION_LOSS		= 04;
	public static final int _BXL_RC_INVALID_PARAMETER			= 1004;
	public static final int _BXL_RC_DEVICE_NOT_CONNECTED		= 1006;
	public static final int _BXL_RC_CONNECTION_TIMEOUT			= 1011;
	public static final int _BXL_RC_DEVICE_CONNECTION_FAIL		= 1000;
	/**
	 * These hex codes are 202, 1021 and 1022 in decimal, distinct from the other return codes.
	 */
	public static final int _BXL_RC_USB_NOT_AVAILABLE			= 0xCA;
	public static final int _BXL_RC_BT_NOT_AVAILABLE			= 0x3FD;
	public static final int _BXL_RC_BT_NOT_ENABLED				= 0x3FE;
	
	public static final int _BXL_PARSER_PRINTER			= 0x1;
	public static final int _BXL_PARSER_BGATE			= 0x2;
	
	public static final int _PACK_NONE					= 0x00;
	public static final int _PACK_BGATE					= 0x01;		
	public static final int _PACK_BGATE_INTERNAL		= 0x02;
	public static final int _PACK_QUBE_BCD				= 0x03;
}
