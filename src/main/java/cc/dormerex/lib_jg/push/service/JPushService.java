/*
 * Subclasses the JPush common service without adding any behaviour.
 */
package cc.dormerex.lib_jg.push.service;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
