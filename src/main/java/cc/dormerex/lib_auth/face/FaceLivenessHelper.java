/*
 * Holds process-wide setup for the face SDK: license initialization, device type and the list of
 * liveness actions. initLicense should run first, because it stores the context that setFaceConfig
 * later hands to the quality manager. setFaceConfig and setDeviceType rebuild the SDK
 * configuration from quality thresholds and a new random action list. setRandomLivenessList
 * replaces only the action list. All state is static, so every FaceLiveness launch sees the same
 * list that launchLiveness inspects to choose its screen.
 */
package cc.dormerex.lib_auth.face;

import android.content.Context;

import androidx.activity.ComponentActivity;

import cc.dormerex.lib_auth.face.config.DeviceType;
import cc.dormerex.lib_auth.face.config.QualityType;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.idl.face.platform.listener.IInitCallback;

import quality.FaceQualityConfig;
import quality.FaceQualityManager;

import androidx.annotation.Keep;

import cc.dormerex.lib_auth.rsa.RsaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaceLivenessHelper {

    public static Context appContext;
    /**
     * Passed to the SDK as its flag for random action order, and nothing here sets it to true.
     */
    public static boolean randomLiveness = false;
    public static final LivenessTypeEnum[] allLivenessTypes = {LivenessTypeEnum.Eye, LivenessTypeEnum.Mouth, LivenessTypeEnum.HeadUp, LivenessTypeEnum.HeadDown, LivenessTypeEnum.HeadLeft, LivenessTypeEnum.HeadRight};
    /**
     * generateLivenessList clears and refills this list in place, so it is never replaced.
     */
    public static List livenessTypes = new ArrayList<>();
    /**
     * The total number of steps, of which count - 1 become random actions, so the default 2 yields
     * one action.
     */
    public static int livenessCount = 2;
    public static DeviceType deviceType = DeviceType.Mobile;


    /**
     * Draws count - 1 distinct actions at random without replacement: each pick moves the last
     * element into the chosen slot and shrinks the copy by one. For count 3, the first pick draws
     * from six actions and the second from the remaining five. Counts of 1 or less leave the list
     * empty. count must not exceed allLivenessTypes.length + 1, since only six actions exist to
     * draw from.
     */
    public static void generateLivenessList(int count) {

        livenessTypes.clear();
        if (count <= 1)
            return;

        LivenessTypeEnum[] arrays = Arrays.copyOf(allLivenessTypes, allLivenessTypes.length);
        while (livenessTypes.size() < count - 1) {
            // Math.random is below 1, so index stays within 0 to arrays.length - 1.
            int index = (int) (Math.random() * arrays.length);
            LivenessTypeEnum liveness = arrays[index];
            if(liveness != null){
                livenessTypes.add(liveness);
                arrays[index] = arrays[arrays.length - 1];
                arrays = Arrays.copyOf(arrays, arrays.length - 1);
            }
        }
    }

    public static List getLivenessTypes(){
        return livenessTypes;
    }

    /**
     * 获取设备类型
     */
    @Keep
    public static DeviceType getDeviceType() {
        return FaceLivenessHelper.deviceType;
    }

    /**
     * 获取人脸识别对象
     */
    @Keep
    public static FaceLiveness getFaceLiveness(ComponentActivity componentActivity) {
        return new FaceLiveness(componentActivity);
    }

    /**
     * 百度SDK授权
     */
    @Keep
    public static void initLicense(Context context, String licenseID, String licenseFileName, InitCallback callback){
        // setFaceConfig reads this context, so calling it before initLicense passes a null context
        // to the quality manager.
        appContext = context;
        RsaUtils.setContext(context);
        // The SDK's result is forwarded unchanged, and FaceLiveness checks getInitFlag before each
        // launch.
        FaceSDKManager.getInstance().initialize(context, licenseID, licenseFileName, new IInitCallback() {
            @Override
            public void initSuccess() {
                callback.initSuccess();
            }

            @Override
            public void initFailure(int errCode, String errMsg) {
                callback.initFailure(errCode, errMsg);
            }
        });
    }
    @Keep
    public interface InitCallback{

        void initSuccess();


        void initFailure(int errCode, String errMsg);
    }

    /**
     * 设置设备类型
     */
    @Keep
    public static void setDeviceType(DeviceType deviceType) {
        FaceLivenessHelper.deviceType = deviceType;
        // Reapplies the full configuration, since the minimum face size, the crop size and the far
        // ratio all depend on the device type.
        setFaceConfig(livenessCount);
    }

    /**
     * 设置人脸识别参数
     */
    @Keep
    public static void setFaceConfig(int livenessCount) {
        FaceLivenessHelper.livenessCount = livenessCount;
        FaceQualityManager qualityManager = FaceQualityManager.getInstance();
        // The low-quality preset is used every time. If no config comes back, the method returns
        // before touching the SDK config, with livenessCount already updated.
        qualityManager.init(appContext, QualityType.QUALITY_LOW);
        FaceQualityConfig config = qualityManager.getConfig();
        if(config == null){
            return;
        }
        FaceConfig faceConfig = FaceSDKManager.getInstance().getFaceConfig();
        // A new random selection is drawn on every call, so repeated calls can change the actions.
        generateLivenessList(livenessCount);
        faceConfig.setLivenessTypeList(livenessTypes); //设置活体动作，通过设置list集合，决定动作的组合
        faceConfig.setLivenessRandom(randomLiveness); //设置是否开启动作顺序随机
        // 质量设置
        faceConfig.setBlurnessValue(config.getBlurness()); // 设置模糊度阈值
        faceConfig.setBrightnessValue(config.getBrightness()); // 设置最小光照阈值
        faceConfig.setBrightnessMaxValue(config.getBrightnessMax()); // 设置最大光照阈值
        faceConfig.setOcclusionLeftEyeValue(config.getOcclusionLeftEye()); // 设置左眼遮挡阈值
        faceConfig.setOcclusionRightEyeValue(config.getOcclusionRightEye()); // 设置右眼遮挡阈值
        faceConfig.setOcclusionNoseValue(config.getOcclusionNose()); // 设置鼻子遮挡阈值
        faceConfig.setOcclusionMouthValue(config.getOcclusionMouth()); // 设置嘴巴遮挡阈值
        faceConfig.setOcclusionLeftContourValue(config.getOcclusionLeftContour()); // 设置左脸颊遮挡阈值
        faceConfig.setOcclusionRightContourValue(config.getOcclusionRightContour()); // 设置右脸颊遮挡阈值
        faceConfig.setOcclusionChinValue(config.getOcclusionChin()); // 设置下颚遮挡阈值
        // 欧拉角判断头部姿态
        faceConfig.setHeadPitchValue(config.getHeadPitch()); //上下
        faceConfig.setHeadYawValue(config.getHeadYaw()); //左右
        faceConfig.setHeadRollValue(config.getHeadRoll()); //侧倾

        // Mobile uses 200 and every other device type uses 50.
        faceConfig.setMinFaceSize( getDeviceType() == DeviceType.Mobile ? 200 : 50 );  // 设置可检测的人脸阈值

        faceConfig.setNotFaceValue(0.6f); // 设置非人脸阈值
        faceConfig.setEyeClosedValue(0.7f); //设置闭眼阈值
        faceConfig.setCacheImageNum(3); // 设置抽帧动作采集张数
        faceConfig.setSound(false); // 设置是否播放活体检测过程中的语音提示
        faceConfig.setScale( 1 ); // 设置预览界面大小
        // Non-mobile devices scale the 640 by 480 crop by 0.8, giving 512 by 384.
        faceConfig.setCropHeight( (int) (640 * (getDeviceType() == DeviceType.Mobile ? 1.0 : 0.8))); // 设置剪切图像的高
        faceConfig.setCropWidth( (int) (480 * (getDeviceType() == DeviceType.Mobile ? 1.0 : 0.8))); // 设置剪切图像的宽
        faceConfig.setEnlargeRatio(1.5f); // 设置人脸框的显示大小
        faceConfig.setSecType(0); //设置加密类型

        faceConfig.setTimeDetectModule(15000); // 设置检测超时时间，单位毫秒
        faceConfig.setTimeDetectModule(30000); // 设置检测超时时间，单位毫秒
        faceConfig.setFaceFarRatio(getDeviceType() == DeviceType.Mobile ? 0.4f : 0.2f); //人脸部分进入检测框比例
        faceConfig.setFaceClosedRatio(1f); //人脸完全进入检测框比例

        FaceSDKManager.getInstance().setFaceConfig(faceConfig);
    }

    /**
     * 按概率随机生成活体动作列表
     */
    @Keep
    public static void setRandomLivenessList(float alpha) {
        FaceConfig faceConfig = FaceSDKManager.getInstance().getFaceConfig();

        // The configured count is kept with probability alpha, and otherwise the count becomes 0
        // and the action list stays empty. For alpha 0.3, about 30 percent of calls get actions.
        int liveCount = livenessCount;
        if(Math.random() >= alpha){
            liveCount = 0;
        }

        // Only the action list is set on the fetched config before it is applied again.
        generateLivenessList(liveCount);
        faceConfig.setLivenessTypeList(livenessTypes); //设置活体动作，通过设置list集合，决定动作的组合
        FaceSDKManager.getInstance().setFaceConfig(faceConfig);
    }
    @Keep
    public static void setRandomLivenessList() {
        // Math.random never reaches 1, so alpha 1.0 always keeps the count and simply redraws the
        // actions.
        setRandomLivenessList(1.0f);
    }
}
