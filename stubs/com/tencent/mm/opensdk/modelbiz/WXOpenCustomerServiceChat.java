// Stand-in for the WeChat OpenSDK's WXOpenCustomerServiceChat (see openapi/WXAPIFactory).
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXOpenCustomerServiceChat {
    public static final class Req extends BaseReq {
        public String corpId;
        public String url;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT;
        }
    }
}
