/*
 * Maps document type keys to Chinese display labels through one static table, where both spellings
 * of the business-license key give the same label; getLabel looks the key up and returns null for
 * any key not in the table.
 */
package labels;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 文件类型标识翻译库
 */
public abstract class DocumentLabels {

    public static final Map LABELS = new HashMap() {
        {
            put("shop_business_license", "营业执照");
            put("shop_bussiness_license", "营业执照");
            put("account_permit_img", "开户许可证");
            put("legal_representative_card_front", "身份证人像面");
            put("legal_representative_card_backend", "身份证国徽面");
            put("bank_card_front", "银行卡正面");
            put("bank_card_backend", "银行卡反面");
        }
    };

    /**
     * 转换文件类型标识
     */
    public static String getLabel(String label) {
        SentryLogcatAdapter.i("abc", ">" + label + "::" + LABELS.get("type"));
        return (String) LABELS.get(label);
    }
}
