package cc.dormerex.lib_weight.model;

/**
 * Kinds of scale backend: Bluetooth or the zqebsdk balance.
 */
public enum WeightPlatform {

	/*********** 蓝牙称 ***********/
	BLUETOOTH,

	/*********** 智巧称 ***********/
	ZQEB
}
