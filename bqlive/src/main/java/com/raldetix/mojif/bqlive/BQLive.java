/*
 * Acts as the static entry point of the library. init or thirdPartyInit records the application
 * context and credentials and starts the periodic event upload, the report methods forward gift
 * events to GiftReporter, and unpack extracts an archive. generateConfig reads the encrypted
 * config.txt from a directory, decrypts it, and builds an AnimationConfig tree from the nested
 * SpriteConfig, NicknameConfig, FrameConfig and SubAnimationConfig types. The static context is
 * shared by every caller of getApplicationContext and is null until one of the init methods has
 * run.
 */
package com.raldetix.mojif.bqlive;

import android.content.Context;

import com.raldetix.mojif.bqlive.report.GiftReporter;
import com.raldetix.mojif.bqlive.util.AesDecryptor;
import com.raldetix.mojif.bqlive.util.ZipExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BQLive {

    private static Context appContext;

    public static final int SDK_VERSION = 0;

    public static String decrypt(String cipherText) {
        return AesDecryptor.decrypt(cipherText);
    }

    /**
     * Expects path to be a directory holding config.txt, whose whole content is AES-decrypted into
     * JSON text. A missing required key (height, width, frame, or a required field inside a nested
     * config) raises JSONException. An absent optional key leaves the matching AnimationConfig
     * field at null, 0 or false.
     */
    public static AnimationConfig generateConfig(String path) throws JSONException, IOException {
        InputStream inputStream = new FileInputStream(new File(path, "config.txt"));
        // The buffer size comes from available() and a single read fills it, so the length check
        // below compares against this same value.
        int contentLength = inputStream.available();
        byte[] bytes = new byte[contentLength];
        int readLength;
        try {
            readLength = inputStream.read(bytes);
        } finally {
            inputStream.close();
        }
        // An incomplete read yields no config
        if (readLength != contentLength)
            return null;

        // new String(bytes) decodes the file with the platform default charset before the
        // ciphertext is decrypted.
        JSONObject json = new JSONObject(AesDecryptor.decrypt(new String(bytes)));
        AnimationConfig config = new AnimationConfig();
        // optJSONArray yields null for a missing key and fromJSONArray passes that null through,
        // so an absent frame list stays null rather than becoming empty.
        config.hostAvatarAnimationFrames = FrameConfig.fromJSONArray(json.optJSONArray("hostAvatar"));
        config.senderAvatarAnimationFrames = FrameConfig.fromJSONArray(json.optJSONArray("senderAvatar"));
        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // skips building the config and leaves the field null.
        if (!json.isNull("hostAvatarConfig"))
            config.hostAvatarConfig = new SpriteConfig(json.optJSONObject("hostAvatarConfig"));
        if (!json.isNull("senderAvatarConfig"))
            config.senderAvatarConfig = new SpriteConfig(json.optJSONObject("senderAvatarConfig"));
        config.hostNickName = FrameConfig.fromJSONArray(json.optJSONArray("hostNickName"));
        config.senderNickName = FrameConfig.fromJSONArray(json.optJSONArray("senderNickName"));
        if (!json.isNull("hostNickNameConfig"))
            config.hostNickNameConfig = new NicknameConfig(json.optJSONObject("hostNickNameConfig"));
        if (!json.isNull("senderNickNameConfig"))
            config.senderNickNameConfig = new NicknameConfig(json.optJSONObject("senderNickNameConfig"));
        // These three use getInt, so unlike the keys above they are required and throw
        // JSONException when absent.
        config.height = json.getInt("height");
        config.width = json.getInt("width");
        config.frame = json.getInt("frame");
        // type stays 0 when "static" is absent or null.
        if (!json.isNull("static"))
            config.type = json.getInt("static");

        if (!json.isNull("main")) {
            JSONArray jsonArray = json.getJSONArray("main");
            int[] mainArray = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++)
                mainArray[i] = jsonArray.getInt(i);
            config.frameIndices = mainArray;
        }

        // Each entry in "sub" names an image whose settings live in two sibling top-level keys.
        // For a name "star", the sprite config is read from "starc" and the frames from "starf",
        // and either key missing throws JSONException. A repeated name overwrites its earlier map
        // entry.
        if (!json.isNull("sub")) {
            JSONArray subArray = json.getJSONArray("sub");
            Map<String, SubAnimationConfig> subMap = new HashMap<String, SubAnimationConfig>(subArray.length());
            for (int i = 0; i < subArray.length(); i++) {
                String imageName = subArray.getString(i);
                SubAnimationConfig subConfig = new SubAnimationConfig();
                subConfig.config = new SpriteConfig(json.getJSONObject(imageName + "c"));
                subConfig.frames = FrameConfig.fromJSONArray(json.getJSONArray(imageName + "f"));
                subMap.put(imageName, subConfig);
            }
            config.subAnimations = subMap;
        }
        // Any value other than 1, or an absent key, gives false.
        config.fullScreen = json.optInt("full_screen", 0) == 1;

        return config;
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    /**
     * Stores the application context and the app credentials, then starts the event upload schedule.
     *
     * @param context any context of the application
     * @param appSid  your appSid
     * @param appKey  your appKey
     */
    public static void init(Context context, String appSid, String appKey) {
        // Keeps the application-level context rather than the passed one, and assigns it before
        // Credentials and the reporter run, so getApplicationContext already returns it during
        // those calls.
        appContext = context.getApplicationContext();

        Credentials.getInstance().setAppId(appSid);
        Credentials.getInstance().setAppSecret(appKey);

        // Starts the reporter's self-rescheduling check, so uploads keep happening after init
        // returns.
        GiftReporter.uploadEventsIfDue();
    }

    /**
     * Stores the application context and the third-party credentials, then starts the event upload schedule.
     *
     * @param context any context of the application
     * @param thirdPartyId     the third-party id
     * @param thirdPartySecret the third-party secret
     */
    public static void thirdPartyInit(Context context, String thirdPartyId, String thirdPartySecret) {
        // Sets only the third-party pair; any app id and secret set earlier stay as they were.
        appContext = context.getApplicationContext();

        Credentials.getInstance().setThirdPartyId(thirdPartyId);
        Credentials.getInstance().setThirdPartySecret(thirdPartySecret);

        GiftReporter.uploadEventsIfDue();
    }


    /**
     * All four report methods only forward their arguments; recording and uploading happen in
     * GiftReporter.
     */
    public static void reportGiftUpdated(String userId, String userName, String giftId, String giftName, String price) {
        GiftReporter.reportGiftUpdated(userId, userName, giftId, giftName, price);
    }

    public static void reportGiftDownloaded(String userId, String userName, String giftId, String giftName, String price) {
        GiftReporter.reportGiftDownloaded(userId, userName, giftId, giftName, price);
    }

    public static void reportGiftViewed(String userId, String userName, String hostId, String hostName, String giftId, String giftName, String price) {
        GiftReporter.reportGiftViewed(userId, userName, hostId, hostName, giftId, giftName, price);
    }

    public static void reportGiftSent(String userId, String userName, String hostId, String hostName, String giftId, String giftName, String price) {
        GiftReporter.reportGiftSent(userId, userName, hostId, hostName, giftId, giftName, price);
    }

    /**
     * Returns ZipExtractor's success flag, with the third argument always passed as true.
     */
    public static boolean unpack(String inputPath, String outputPath) {
        return ZipExtractor.unzip(inputPath, outputPath, true);
    }

    /**
     * Adds size and corner radius to the optional drawing style; getInt makes width, height and
     * cornerRadius mandatory.
     */
    public static class SpriteConfig extends DrawingConfig {

        private int width;
        private int height;
        private int cornerRadius;

        public SpriteConfig(JSONObject json) throws JSONException {
            super(json);
            this.width = json.getInt("width");
            this.height = json.getInt("height");
            this.cornerRadius = json.getInt("cornerRadius");
        }

        public int getCornerRadius() {
            return cornerRadius;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * alignment and color are required, and color is kept as the raw string from the JSON.
     */
    public static class NicknameConfig extends DrawingConfig {
        private int alignment;
        private String color;

        public NicknameConfig(JSONObject json) throws JSONException {
            super(json);
            this.alignment = json.getInt("alignment");
            this.color = json.getString("color");
        }

        public int getAlignment() {
            return alignment;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * Shared optional styling read with opt methods, so a missing key gives "" for colors and 0
     * for numbers instead of an exception. Subclasses therefore fail only on their own required
     * keys.
     */
    private static class DrawingConfig {
        private String shadowColor;
        private String borderColor;
        private int shadowX;
        private int shadowY;
        private int shadowBlur;
        private int borderWidth;

        public DrawingConfig(JSONObject json) throws JSONException {
            this.shadowColor = json.optString("shadowColor");
            this.borderColor = json.optString("borderColor");
            this.shadowX = json.optInt("shadowX");
            this.shadowY = json.optInt("shadowY");
            this.shadowBlur = json.optInt("shadowBlur");
            this.borderWidth = json.optInt("borderWidth");
        }

        public String getBorderColor() {
            return borderColor;
        }

        public int getBorderWidth() {
            return borderWidth;
        }

        public int getShadowBlur() {
            return shadowBlur;
        }

        public String getShadowColor() {
            return shadowColor;
        }

        public int getShadowX() {
            return shadowX;
        }

        public int getShadowY() {
            return shadowY;
        }
    }

    /**
     * One keyframe of a drawn element; all seven values are required, read as doubles and narrowed
     * to float.
     */
    public static class FrameConfig {
        private float rotate;
        private float alpha;
        private float x;
        private float y;
        private float height;
        private float width;
        private float scale;

        public FrameConfig(JSONObject json) throws JSONException {
            this.rotate = (float) json.getDouble("rotate");
            this.alpha = (float) json.getDouble("alpha");
            this.x = (float) json.getDouble("x");
            this.y = (float) json.getDouble("y");
            this.height = (float) json.getDouble("height");
            this.width = (float) json.getDouble("width");
            this.scale = (float) json.getDouble("scale");
        }

        /**
         * Returns null for a null array and an empty array for an empty one; an element that is
         * not an object throws JSONException.
         */
        public static FrameConfig[] fromJSONArray(JSONArray jsonArray) throws JSONException {
            if (jsonArray == null)
                return null;
            FrameConfig[] frameConfigs = new FrameConfig[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++)
                frameConfigs[i] = new FrameConfig(jsonArray.getJSONObject(i));
            return frameConfigs;
        }

        public float getAlpha() {
            return alpha;
        }

        public float getHeight() {
            return height;
        }

        public float getRotate() {
            return rotate;
        }

        public float getScale() {
            return scale;
        }

        public float getWidth() {
            return width;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    /**
     * generateConfig assigns these fields directly, which it can do because it sits in the
     * enclosing class; code outside sees only the getters.
     */
    public static class AnimationConfig {

        private FrameConfig[] hostAvatarAnimationFrames;
        private FrameConfig[] senderAvatarAnimationFrames;
        private SpriteConfig hostAvatarConfig;
        private SpriteConfig senderAvatarConfig;
        private FrameConfig[] hostNickName;
        private FrameConfig[] senderNickName;
        private NicknameConfig hostNickNameConfig;
        private NicknameConfig senderNickNameConfig;
        private int height;
        private int width;
        private int frame;
        private int type;
        private int[] frameIndices;
        /**
         * Package-private unlike its siblings, and keyed by the image names listed under "sub";
         * null when the JSON has no "sub".
         */
        Map<String, SubAnimationConfig> subAnimations;
        private boolean fullScreen;

        public int getFrame() {
            return frame;
        }

        /**
         * Null when the JSON has no "main" array.
         */
        public int[] getFrameIndices() {
            return frameIndices;
        }

        public int getHeight() {
            return height;
        }

        public FrameConfig[] getHostAvatarAnimationFrames() {
            return hostAvatarAnimationFrames;
        }

        public SpriteConfig getHostAvatarConfig() {
            return hostAvatarConfig;
        }

        public FrameConfig[] getHostNickName() {
            return hostNickName;
        }

        public NicknameConfig getHostNickNameConfig() {
            return hostNickNameConfig;
        }

        public FrameConfig[] getSenderAvatarAnimationFrames() {
            return senderAvatarAnimationFrames;
        }

        public SpriteConfig getSenderAvatarConfig() {
            return senderAvatarConfig;
        }

        public FrameConfig[] getSenderNickName() {
            return senderNickName;
        }

        public NicknameConfig getSenderNickNameConfig() {
            return senderNickNameConfig;
        }

        public Map<String, SubAnimationConfig> getSubAnimations() {
            return subAnimations;
        }

        public int getType() {
            return type;
        }

        public int getWidth() {
            return width;
        }

        public boolean isFullScreen() {
            return fullScreen;
        }
    }

    /**
     * Pairs the sprite settings read from a sub-image's "c" key with its frame list read from its
     * "f" key.
     */
    public static class SubAnimationConfig {
        private SpriteConfig config;
        private FrameConfig[] frames;

        public SpriteConfig getConfig() {
            return config;
        }

        public FrameConfig[] getFrames() {
            return frames;
        }
    }
}
