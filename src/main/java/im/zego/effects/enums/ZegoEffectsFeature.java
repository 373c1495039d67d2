package im.zego.effects.enums;

/**
 * 云端美颜特效功能
 * Cloud Beauty Effects Feature
 */
public enum ZegoEffectsFeature {
    //分割功能 Split function
    PORTRAIT_SEGMENTATION(2010),

    //人脸识别 用于表情、动作识别等功能  人脸点、人脸距离、人脸ID等  Face recognition is used for functions such as expression and action recognition, including face points, face distance, and face ID
    FACE_DETECTION(2086),

    //V脸 V FACE
    FACE_LIFTING(3000),

    //美白 whitening
    WHITEN(3001),

    //磨皮 skin smoothing
    SMOOTH(3002),

    //大眼 big eye
    BIG_EYES(3003),

    //绿幕抠像 greenscreen mattes
    CHROMA_KEY(4011);

    /**
     * These are sparse feature codes, not ordinals. For example, WHITEN is 3001 and CHROMA_KEY is
     * 4011.
     */
    private int value;

    ZegoEffectsFeature(int value) {
        this.value = value;
    }

    /**
     * 返回属性值
     * return attribute value
     */
    public int value() {
        return this.value;
    }

    /**
     * 获取美颜特效功能
     * get Beauty Effects Feature
     * @param value
     * @return ZegoEffectsFeature
     */
    public static ZegoEffectsFeature getZegoEffectsFeature(int value) {
        // Returns null for any code not listed here, such as 3004. Callers must handle null.
        try {
            if (PORTRAIT_SEGMENTATION.value == value) {
                return PORTRAIT_SEGMENTATION;
            } else if (FACE_DETECTION.value == value) {
                return FACE_DETECTION;
            } else if (FACE_LIFTING.value == value) {
                return FACE_LIFTING;
            } else if(WHITEN.value == value) {
                return WHITEN;
            } else if (SMOOTH.value == value) {
                return SMOOTH;
            } else if (BIG_EYES.value == value) {
                return BIG_EYES;
            }else if (CHROMA_KEY.value == value) {
                return CHROMA_KEY;
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException("The enumeration cannot be found");
        }
    }
}
