package cn.torbenia.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide switches and lists shared by the drivers, the pool updater and the logger.
 */
public class TACryptConst {

	/** 1 selects the newer device firmware, whose answers end with a two-byte error code */
	public static int VERSION = 0;

	/** error codes that are reported as they are (VERSION 1), and that ErrorCodes can resolve */
	public static final List<Integer> SF_ERROR_CODE_LIST = new ArrayList<Integer>();
	static {
		for (ErrorCodes ec : ErrorCodes.values()) {
			SF_ERROR_CODE_LIST.add(ec.getCode());
		}
	}

	/** cluster (MASTER/SLAVER) mode: the heartbeat queries the cluster list */
	public static boolean IS_ALI_BASLIB_VERSION = false;
	/** EKMS mode: the device list comes from the EKMS domains */
	public static boolean IS_EKMS_HP_VERSION = false;
	/** the monitor report thread is on */
	public static boolean IS_START_MONITOR = false;
	/** cloud KMS answers carry their own error codes */
	public static boolean IS_TENG_XUN_CLOUD_KMS = false;
	/** 0 own log files, 1 log4j */
	public static int LOG_OUTPUT_TYPE = 0;

	/** the device models, by their canonical names */
	public static enum HsmModelType {
		SJJ1310, SJJ1507, SJJ19151, SRJ1933, KMS, TASKMS, MMPT
	}
}
