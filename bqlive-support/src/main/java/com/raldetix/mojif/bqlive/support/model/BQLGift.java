/*
 * Holds one gift record parsed from a JSON object and can rebuild a JSON object from it. The
 * constructor reads every field with the org.json opt accessors, so absent keys become empty
 * strings or zero instead of throwing. toJSON writes back exactly the keys the constructor reads,
 * so a gift can be stored and parsed again. The needingUpdate flag has no JSON key and is set only
 * by callers.
 */
package com.raldetix.mojif.bqlive.support.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BQLGift {
    private String guid;
    private String name;
    private String price;
    /**
     * Boxed, but the constructor always stores a number from optLong here, so these are not null
     * after parsing.
     */
    private Long onShelfTime;
    private Long offShelfTime;
    private String extra;
    private String mini;
    private String thumb;
    private String preview;
    private String animatedData;
    private int width;
    private int height;
    private int duration;
    private Long createdTime;
    private Long lastUpdatedTime;
    /**
     * Raw is_animated value; it has no getter and is only carried through to toJSON.
     */
    private int animated;
    private int fullScreen;
    /**
     * Starts false and stays so until setNeedingUpdate is called; parsing never changes it.
     */
    private boolean needingUpdate;

    public BQLGift(JSONObject json) {
        guid = json.optString("guid");
        name = json.optString("name");
        price = json.optString("price");
        // optLong returns 0 when the key is missing, so an absent on_shelf_time gives 0 rather
        // than null.
        onShelfTime = json.optLong("on_shelf_time");
        offShelfTime = json.optLong("off_shelf_time");

        extra = json.optString("extra");
        mini = json.optString("mini");
        thumb = json.optString("thumb");
        preview = json.optString("preview");

        animatedData = json.optString("animated_data");
        width = json.optInt("width");
        height = json.optInt("height");
        duration = json.optInt("duration");
        // The key is createdtime with no underscore, unlike its neighbours; toJSON writes the same
        // spelling, so both sides must change together.
        createdTime = json.optLong("createdtime");
        lastUpdatedTime = json.optLong("last_updated_time");
        animated = json.optInt("is_animated");
        fullScreen = json.optInt("full_screen");
    }

    public String getAnimatedData() {
        return animatedData;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public int getDuration() {
        return duration;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Returns the raw full_screen integer as parsed, or 0 if the key was missing.
     */
    public int getFullScreenType() {
        return fullScreen;
    }

    public String getGuid() {
        return guid;
    }

    public int getHeight() {
        return height;
    }

    public Long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public String getMini() {
        return mini;
    }

    public String getName() {
        return name;
    }

    public Long getOffShelfTime() {
        return offShelfTime;
    }

    public Long getOnShelfTime() {
        return onShelfTime;
    }

    public String getPreview() {
        return preview;
    }

    public String getPrice() {
        return price;
    }

    public String getThumb() {
        return thumb;
    }

    public int getWidth() {
        return width;
    }

    public boolean isNeedingUpdate() {
        return needingUpdate;
    }

    public void setNeedingUpdate(boolean needingUpdate) {
        this.needingUpdate = needingUpdate;
    }

    /**
     * Builds a fresh object on each call, so new BQLGift(gift.toJSON()) reproduces every parsed
     * field but not needingUpdate.
     */
    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("guid", guid);
            json.put("name", name);
            json.put("price", price);
            // put with a null value would drop the key, but after the constructor these boxed
            // fields always hold a number.
            json.put("on_shelf_time", onShelfTime);
            json.put("off_shelf_time", offShelfTime);

            json.put("extra", extra);
            json.put("mini", mini);
            json.put("thumb", thumb);
            json.put("preview", preview);

            json.put("animated_data", animatedData);
            json.put("width", width);
            json.put("height", height);
            json.put("duration", duration);
            json.put("createdtime", createdTime);
            json.put("last_updated_time", lastUpdatedTime);
            json.put("is_animated", animated);
            json.put("full_screen", fullScreen);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
